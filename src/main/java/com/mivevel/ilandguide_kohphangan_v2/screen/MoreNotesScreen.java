/*
 * Keeps one free-text note in its own private preferences file under the key "notes": setData
 * loads it into mNotes and saveForm writes mNotes back. A start-typing image stands over the
 * editor; when tapped, it hides itself, focuses the editor and opens the keyboard.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.datatypes.WString;

public class MoreNotesScreen extends Screen {

	private final WString mNotes = new WString();
	
	public MoreNotesScreen(InterfaceScreenActivity in) {
		super(in, R.layout.more_notes);
		mForcedClearOnLeave = true;
		mGAName = "android/notes";
	}
	
	@Override
	protected Template.TItem[] defineTemplate() {
		return new Template.TItem[] { 
			new Template.TItem(R.id.iv_start_typing, mNotes, Template.GONE_IF),
			new Template.TItem(R.id.iv_start_typing, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					final View note = findViewById(R.id.et_note);
					note.requestFocusFromTouch();
					Common.openKeyboard(getContext(), note);
				}
			}),
			new Template.TItem(R.id.et_note, mNotes, Template.FORM_TEXT)
		};
	}
	
	@Override
	public void setData() {
		final SharedPreferences prefs = getPreferences();
		mNotes.set(prefs.getString("notes", ""));
		
		super.setData();
	}
	
	@Override
	public void saveForm() {
		// The write follows super.saveForm, so what that call stores into mNotes from the form is
		// what gets committed.
		super.saveForm();
		
		final SharedPreferences prefs = getPreferences();
		final SharedPreferences.Editor e = prefs.edit();
		e.putString("notes", mNotes.get());
		e.commit();
	}

	private SharedPreferences getPreferences() {
		return getContext().getSharedPreferences("notes", Context.MODE_PRIVATE);
	}
	
}
