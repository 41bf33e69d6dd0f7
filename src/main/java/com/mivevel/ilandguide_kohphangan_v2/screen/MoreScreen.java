/*
 * Builds the More menu: each row either moves to another screen through a named Transport or opens
 * a web page in the browser. All titles use the typewriter font. The featured offers entry is
 * shown only when the featured ad list is non-empty, which setData checks each time it runs.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.view.View;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.FeaturedAdLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WBoolean;

public class MoreScreen extends Screen {

	private WBoolean mHasFeatured = new WBoolean();
	
	public MoreScreen(InterfaceScreenActivity in) {
		super(in, R.layout.more);
		mForcedClearOnLeave = true;
		mGAName = "android/more";
	}
	
	@Override
	protected Template.TItem[] defineTemplate() {
		return new Template.TItem[] { 
			new Template.TItem(R.id.tv_header, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.title_favorites, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.title_notes, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.title_currency, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.title_settings, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.title_about, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.title_facebook, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.title_more_apps, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.title_featured_offers, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.container_favorites, new Transport("more_favorites")),
			new Template.TItem(R.id.container_notes, new Transport("more_notes")),
			new Template.TItem(R.id.container_settings, new Transport("settings")),
			new Template.TItem(R.id.container_currency, new Transport("currency_converter")),
			new Template.TItem(R.id.container_about, new Transport("about")),
			new Template.TItem(R.id.container_featured_offers, new Transport("featured_ads")),
			new Template.TItem(R.id.container_facebook, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Common.openInBrowser(getContext(), "m.facebook.com/TravelApp");
				}
			}),
			new Template.TItem(R.id.container_more_apps, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Common.openInBrowser(getContext(), "www.travelapp.example/mobile/download.html");
				}
			}),
			new Template.TItem(R.id.more_featured_offers, mHasFeatured, Template.VISIBLE_IF)
		};
	}

	@Override
	public void setData() {
		// Loads the whole featured list only to test whether it has entries; an empty list hides
		// the offers block.
		mHasFeatured.set(new FeaturedAdLoader().loadList().size() > 0);
	}
	
}
