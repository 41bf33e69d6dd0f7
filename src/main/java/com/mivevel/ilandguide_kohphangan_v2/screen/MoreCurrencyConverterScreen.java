/*
 * Lists currencies with each rate multiplied by the amount typed in the baht field, and keeps
 * user-chosen currencies pinned to the top. The pinned names live in mToTop, which the constructor
 * restores from preferences and toggleToTop saves back. setData moves those currencies to the
 * front before giving the list to CurrencyListAdapter. A watcher refreshes only when the typed
 * text has stayed the same for half a second.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.Main;
import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;
import com.mivevel.ilandguide_kohphangan_v2.vos.Currencies;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Base64;
import ds.framework.common.Common;
import ds.framework.datatypes.WString;
import ds.framework.screen.AbsScreen;
import ds.framework.widget.TemplateListAdapter;

import java.util.ArrayList;

public class MoreCurrencyConverterScreen extends Screen {

	/**
	 * Amount typed in the baht field; it starts at "1" so the first list shows each rate for one
	 * unit.
	 */
	final WString mSearch = new WString("1");
	ArrayList<String> mToTop = new ArrayList<String>();
	private final CurrencyListAdapter mAdapter;
	private boolean mNoHighlights;
	private TextWatcher mAmountWatcher;
	
	public MoreCurrencyConverterScreen(InterfaceScreenActivity in) {
		super(in, R.layout.currency_list);
		mAdapter = new CurrencyListAdapter(this);
		// The pinned list is stored as Base64 of the serialized ArrayList, the same format
		// toggleToTop writes.
		final String saved = Global.settings.getPreferences().getString("currency-top", null);
		if (saved != null) {
			mToTop = (ArrayList<String>)Common.deserializeObject(Base64.decode(saved.getBytes(), 0));
		}
		mGAName = "android/currency";
	}
	
	@Override
	protected Template.TItem[] defineTemplate() {
		return new Template.TItem[] { 
			new Template.TItem(R.id.tv_header, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.et_thai_baht, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.lv_list, mAdapter),
			new Template.TItem(R.id.et_thai_baht, mSearch, Template.FORM_TEXT)
		};
	}
	
	@Override
	public void setData() {
		final Currencies curs = new Currencies();
		curs.addAll(((Main)mIn).getCurrencies());
		// An empty list gets one placeholder with a null name, which the adapter shows as the
		// no-currencies message.
		if (curs.isEmpty()) {
			curs.add(new Currencies.Currency(null, 0.0));
		}
		
		int i = 0;
		mNoHighlights = mToTop.isEmpty();
		// Pinned names move to the front in mToTop order: with mToTop [EUR, USD] and list [USD,
		// GBP, EUR], EUR moves to 0 giving [EUR, USD, GBP], then USD is found at 1; a name not in
		// the list leaves i unchanged.
		for (String name : mToTop) {
			for (int j = i; j < curs.size(); j ++) {
				final Currencies.Currency curr = curs.get(j);
				if (name.equals(curr.name)) {
					curs.remove(curr);
					curs.add(i ++, curr);
					break;
				}
			}
		}
		
		mAdapter.setItems(curs);
		super.setData();
	}
	
	@Override
	public void fill() {
		super.fill();
		
		// fill runs again on every refresh, so the watcher of the last fill is removed first
		((EditText)findViewById(R.id.et_thai_baht)).removeTextChangedListener(mAmountWatcher);
		((EditText)findViewById(R.id.et_thai_baht)).addTextChangedListener(mAmountWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable e) {
				if (! mSearch.equals(e.toString())) {
					final String searchText = e.toString();
					if (mRoot != null) {
						// Each change schedules a check 500 ms later that applies only if the
						// field still holds the same text, so typing "12" quickly refreshes once,
						// for "12".
						mRoot.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mRoot != null && mSearch != null && searchText.equals(((EditText)findViewById(R.id.et_thai_baht)).getText().toString())) {
									saveForm();
									refresh();
									((EditText)findViewById(R.id.et_thai_baht)).setSelection(mSearch.length());
								}
							}
						}, 500);
					}
				}
			}
		});
	}
	
	class CurrencyListAdapter extends TemplateListAdapter<Currencies.Currency> {

		public CurrencyListAdapter(AbsScreen in) {
			super(in, R.layout.currency_list_row);
		}

		@Override
		protected ds.framework.template.Template.TItem[] defineRowTemplate(Currencies.Currency row, int position) {
			String rate = "";
			final String name;
			
			if (row.name != null) {
				name = row.name;
				String val = mSearch.get();
				// An empty amount, or one that is no number yet such as "." or "-", counts as 0, so
				// every rate shows as zero instead of failing to parse.
				if (val.length() == 0) val = "0";
				double amount = 0;
				try { amount = Double.parseDouble(val); } catch (NumberFormatException e) {}
				// The product is formatted with two decimals, e.g. rate 0.5 and amount 100 give
				// 50.
				rate = Common.formatNumberByCurrency(row.rate * amount, "THB", 2);
			} else {
				name = getContext().getString(R.string.error_no_currencies);
			}
			
			return new Template.TItem[] {
				new Template.TItem(R.id.iv_favorite, mToTop.contains(row.name)? R.drawable.favorite_currency : R.drawable.favorite_not_currency, Template.BACKGROUND_RES),
				new Template.TItem(R.id.tv_name, true, Template.FONT_TYPEWRITER_MEDIUM),
				new Template.TItem(R.id.tv_rate, true, Template.FONT_TYPEWRITER_MEDIUM),
				new Template.TItem(R.id.tv_name, name),
				new Template.TItem(R.id.tv_rate, rate),
				new Template.TItem(R.id.separator, position != mAdapter.getCount() - 1, Template.VISIBLE_IF),
				new Template.TItem(0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleToTop(name);
					}
				})
			};
		}

	}
	
	/**
	 * New pins are added at the end, so they follow older pins at the top; the list is saved at
	 * once and refresh reorders the rows.
	 */
	void toggleToTop(String name) {
		if (mToTop.contains(name)) {
			mToTop.remove(name);
		} else {
			mToTop.add(name);
		}
		
		final SharedPreferences.Editor edit = Global.settings.getPreferencesEditor();
		edit.putString("currency-top", new String(Base64.encode(Common.serializeObject(mToTop), 0)));
		edit.commit();
		
		refresh();
	}
	
}
