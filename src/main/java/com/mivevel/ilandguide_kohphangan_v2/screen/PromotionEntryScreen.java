/*
 * Promotion detail screen that reuses the event entry screen and changes only the entry type it
 * creates and the fallback image.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.AbsEventOrPromotionListLoader;
import com.mivevel.ilandguide_kohphangan_v2.data.PromotionEntry;

import ds.framework.app.InterfaceScreenActivity;

public class PromotionEntryScreen extends EventEntryScreen {

	public PromotionEntryScreen(InterfaceScreenActivity in) {
		super(in);
        mGAName = "android/promotion/entry";
	}
	
	@Override
	protected AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry getEventEntry() {
		// A fresh PromotionEntry, so the inherited loading fills a promotion and not an event.
		return new PromotionEntry();
	}
	
	@Override
	protected int getDefaultImageResource() {
		return R.drawable.default_promotion;
	}
}
