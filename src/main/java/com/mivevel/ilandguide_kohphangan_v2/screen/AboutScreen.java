/*
 * Builds the about screen from R.layout.about and sets mGAName to "android/about". Its template
 * gives the top text view the bold serial typewriter font and the body text view the medium
 * typewriter font.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.app.InterfaceScreenActivity;

public class AboutScreen extends Screen {

	public AboutScreen(InterfaceScreenActivity in) {
		super(in, R.layout.about);
		mGAName = "android/about";
	}
	
	@Override 
	protected Template.TItem[] defineTemplate() {
		final Boolean SET = true;
		return new Template.TItem[] {
			new Template.TItem(R.id.tv_about_top,SET,Template.FONT_TYPEWRITER_SERIAL_BOLD),
			new Template.TItem(R.id.tv_about,SET,Template.FONT_TYPEWRITER_MEDIUM),
		};
	}
}
