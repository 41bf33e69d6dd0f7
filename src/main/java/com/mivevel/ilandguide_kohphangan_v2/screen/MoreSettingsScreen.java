/*
 * Shows sync, mobile-data and image-download switches plus the last sync date, and saves the
 * switches to the app settings. setData copies the settings into three booleans bound to check
 * boxes and builds the last sync text. saveForm runs the base form save and then passes the
 * booleans to saveSettings. The mobile switch is the inverse of the stored onlyWifi flag in both
 * directions.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.Main;
import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.TheSettings;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.IDate;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WString;

public class MoreSettingsScreen extends Screen {
	
	/**
	 * Bound to the sync box and also kept current by the listener set in fill.
	 */
	private final WBoolean mSync = new WBoolean();
	private final WBoolean mMobile = new WBoolean();
	private final WBoolean mImageDl = new WBoolean();
	private final WString mLastSync = new WString();
	
	public MoreSettingsScreen(InterfaceScreenActivity in) {
		super(in, R.layout.settings);
		mForcedClearOnLeave = true;
		mGAName = "android/settings";
	}

	@Override
	protected Template.TItem[] defineTemplate() {
		return new Template.TItem[] { 
			new Template.TItem(R.id.tv_header, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_0, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_last_sync, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_last_sync, mLastSync),
			new Template.TItem(R.id.btn_manual, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_1, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_2, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_3, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_4, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_5, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_6, true, Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.chk_sync, mSync, Template.FORM_CHECK, "sync"),
			new Template.TItem(R.id.chk_mobile, mMobile, Template.FORM_CHECK, "mobile"),
			new Template.TItem(R.id.chk_img_dl, mImageDl, Template.FORM_CHECK, "image_download"),
			new Template.TItem(R.id.container_manual, false, Template.GONE_IF, "manual"),
			new Template.TItem(R.id.btn_manual, new Transport("ManualSync")),
			new Template.TItem(R.id.sep_0, true, Template.BACKGROUND_REPEAT),
			new Template.TItem(R.id.sep_1, true, Template.BACKGROUND_REPEAT),
			new Template.TItem(R.id.sep_2, true, Template.BACKGROUND_REPEAT),
			new Template.TItem(R.id.sep_3, true, Template.BACKGROUND_REPEAT),
			new Template.TItem(R.id.sep_4, true, Template.BACKGROUND_REPEAT),
			new Template.TItem(R.id.sep_5, true, Template.BACKGROUND_REPEAT)
		};
	}
	
	@Override
	public void setData() {
		mSync.set(((TheSettings)Global.settings).sync);
		// onlyWifi true shows the mobile box unchecked; saveForm inverts it back, so an unchecked
		// box saves onlyWifi as true.
		mMobile.set(! ((TheSettings)Global.settings).onlyWifi);
		mImageDl.set(((TheSettings)Global.settings).imgDownload);
		
		final String lastSyncStr;
		// The cast means this screen has to run inside the Main activity to read the last update.
		final int lu = ((Main)mIn).getLastUpdate();
		// A last update value below 3 shows the no-sync text; otherwise the timestamp is formatted
		// as year-month-day after the last sync label.
		if (lu < 3) {
			lastSyncStr = getContext().getString(R.string.s_no_sync_yet);
		} else {
			lastSyncStr = getContext().getString(R.string.s_last_sync) + IDate.timestampToString(lu, "yyyy-MM-dd");
		}
		mLastSync.set(lastSyncStr);
	}
	
	@Override
	public void fill() {
		super.fill();
		
		((CheckBox)findViewById(R.id.chk_sync)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSync.set(isChecked);
			}
		});
	}
	
	@Override
	public void saveForm() {
		super.saveForm();
		// A NullPointerException during saving is ignored, so saveForm still returns normally.
		try {
			((TheSettings)Global.settings).saveSettings(mSync.get(), ! mMobile.get(), mImageDl.get());
		} catch (NullPointerException e) {}
	}
	
}
