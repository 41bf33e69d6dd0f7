/*
 * Checks how Template and Form move values between ds.framework datatypes and plain Android views,
 * with no activity involved. Views are added under numeric ids to one LinearLayout. fill builds a
 * Template on that root with the given items, so each call applies every item's value again. Form
 * items carry their views directly; show copies values into them and save copies them back.
 */
package com.mivevel.ilandguide_kohphangan_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.template.Form;
import ds.framework.template.Template;
import ds.framework.template.Template.TItem;

/** How template items act on their views: by the value's class, the 30/32 visibility rules, and forms (61/71). */
@RunWith(RobolectricTestRunner.class)
public class TemplateRulesTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Holds every view a test adds, under the ids its TItems name.
	 */
	private final LinearLayout mRoot = new LinearLayout(mContext);

	private <V extends View> V add(V view, int id) {
		view.setId(id);
		mRoot.addView(view);
		return view;
	}

	private void fill(TItem... items) {
		// A new Template is built on each call, so filling twice with the same items shows values
		// are read again, not kept.
		Template template = new Template(null, 0);
		template.setRoot(mRoot);
		template.setItems(items);
		template.fill();
	}

	@Test
	public void anItemWithoutATypeActsByItsValuesClassAndReadsADatatypeEachTimeItIsShown() {
		TextView text = add(new TextView(mContext), 1);
		Button button = add(new Button(mContext), 2);
		ListView list = add(new ListView(mContext), 3);
		TextView cleared = add(new TextView(mContext), 4);
		cleared.setText("old");
		boolean[] clicked = new boolean[1];
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, List.of("x"));
		WString name = new WString("Alpha");

		// Without a type, the value's class picks the action. A WString sets text, a click
		// listener is attached, the adapter goes to the ListView, and null empties view 4's "old"
		// text.
		TItem[] items = { new TItem(1, name), new TItem(2, (View.OnClickListener) v -> clicked[0] = true),
				new TItem(3, adapter), new TItem(4, null) };
		fill(items);
		assertEquals("Alpha", text.getText().toString());
		button.performClick();
		assertTrue(clicked[0]);
		assertSame(adapter, list.getAdapter());
		assertEquals("", cleared.getText().toString());

		// Filling again after changing the WString shows the datatype is read on every fill.
		name.set("Beta");
		fill(items);
		assertEquals("Beta", text.getText().toString());
	}

	@Test
	public void visibleIfAndGoneIfFollowTheTruthOfTheValue() {
		View[] views = new View[7];
		for (int i = 0; i < views.length; i++) {
			views[i] = add(new View(mContext), i + 1);
		}
		WInteger count = new WInteger(2);
		fill(new TItem(1, "", 30), new TItem(2, "x", 30), new TItem(3, 0, 30), new TItem(4, count, 30),
				new TItem(5, null, 32), new TItem(6, Boolean.TRUE, 32), new TItem(7, new WString(), 30));
		// Traced per view: type 30 shows the view for "x" and WInteger 2 and hides it for "", 0
		// and an empty WString. Type 32 hides it for TRUE and shows it for null.
		int[] expected = { View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE };
		for (int i = 0; i < views.length; i++) {
			assertEquals("view " + (i + 1), expected[i], views[i].getVisibility());
		}
	}

	@Test
	public void aFormShowsItsValuesAndTakesTheUsersInputOnlyOnSave() {
		EditText note = new EditText(mContext);
		CheckBox wifi = new CheckBox(mContext);
		WString noteValue = new WString("first note");
		WBoolean wifiValue = new WBoolean(true);
		Form form = new Form(null);
		form.registerItem(new TItem(note, noteValue, 61));
		form.registerItem(new TItem(wifi, wifiValue, 71));

		form.show();
		assertEquals("first note", note.getText().toString());
		assertTrue(wifi.isChecked());

		note.setText("changed");
		wifi.setChecked(false);
		// Editing the views changes nothing in the datatypes until save.
		assertEquals("first note", noteValue.get());
		assertEquals(Boolean.TRUE, wifiValue.get());
		form.save();
		assertEquals("changed", noteValue.get());
		assertEquals(Boolean.FALSE, wifiValue.get());
	}
}
