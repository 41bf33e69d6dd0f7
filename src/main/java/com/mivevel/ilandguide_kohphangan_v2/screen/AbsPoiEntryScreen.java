package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.view.View;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.PoiEntry;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WString;
import ds.framework.widget.LaizyImage;

public abstract class AbsPoiEntryScreen extends AbsEntryScreenWPhoto {
	final PoiEntry mEntry = new PoiEntry();
	protected final WBoolean mHasPhoneSeparator = new WBoolean();
	protected final WBoolean mHasWebsiteSeparator = new WBoolean();
	protected final WBoolean mHasEmailSeparator = new WBoolean();
	protected final WBoolean mHasContactInfo = new WBoolean();
	
	public AbsPoiEntryScreen(InterfaceScreenActivity in, int resId) {
		super(in, resId);
		// The entry is reloaded for every visit, so the screen is cleared whenever it is left.
		mForcedClearOnLeave = true;
	}
	
	private final WString mCategoryIcon = new WString();
	
	// builds this screen's items and appends them after the given ones
	protected Template.TItem[] defineTemplate(Template.TItem[] additional) {
		final Boolean SET = true;
		final Template.TItem[] temp = new Template.TItem[] {
			// header
			new Template.TItem(R.id.tv_header,SET,4534535),
			new Template.TItem(R.id.tv_name,SET,4534535),
			new Template.TItem(R.id.tv_subcategory,SET,4534535),
			new Template.TItem(R.id.tv_about,SET,4534535),
			new Template.TItem(R.id.tv_yesno,SET,4534535),
			// more info
			new Template.TItem(R.id.container_moreinfo, mEntry.moreinfo, 30),
			new Template.TItem(R.id.tv_moreinfo, mEntry.moreinfo, 4),
			new Template.TItem(R.id.tv_moreinfo,SET,4534535),
			// contact info
			new Template.TItem(R.id.container_contact, mHasContactInfo, 30),
			// phone
			new Template.TItem(R.id.container_contact_phone, mEntry.phone, 30),
			new Template.TItem(R.id.sep_contact_phone, mHasPhoneSeparator, 30),
			new Template.TItem(R.id.sep_contact_phone, SET, 10000),
			// website
			new Template.TItem(R.id.container_contact_website, mEntry.web, 30),
			new Template.TItem(R.id.sep_contact_website, mHasWebsiteSeparator, 30),
			new Template.TItem(R.id.sep_contact_website, SET, 10000),
			// email
			new Template.TItem(R.id.container_contact_email, mEntry.email, 30),
			new Template.TItem(R.id.sep_contact_email, mHasEmailSeparator, 30),
			new Template.TItem(R.id.sep_contact_email, SET, 10000),
			// address
			new Template.TItem(R.id.container_contact_address, mEntry.address, 30),
			new Template.TItem(R.id.title_contact_phone,SET,4534535),
			new Template.TItem(R.id.tv_contact_phone,SET,4534535),
			new Template.TItem(R.id.title_contact_email,SET,4534535),
			new Template.TItem(R.id.tv_contact_email,SET,4534535),
			new Template.TItem(R.id.title_contact_address,SET,4534535),
			new Template.TItem(R.id.tv_contact_address,SET,4534535),
			new Template.TItem(R.id.title_contact_website,SET,4534535),
			new Template.TItem(R.id.tv_contact_website,SET,4534535),
			new Template.TItem(R.id.tv_contact_phone, mEntry.phone),
			new Template.TItem(R.id.tv_contact_website, mEntry.web),
			new Template.TItem(R.id.tv_contact_email, mEntry.email),
			new Template.TItem(R.id.tv_contact_address, mEntry.address),
			// on click
			new Template.TItem(R.id.container_contact_email, new View.OnClickListener() {                
				@Override
				public void onClick(View v) {
					if (!mEntry.email.isEmpty())
						Common.startSendingEmail(getContext(), new String[] {mEntry.email.get()}, null, "");
				}
			}),
			new Template.TItem(R.id.container_contact_phone, new View.OnClickListener() {                
				@Override
				public void onClick(View v) {
					if (!mEntry.phone.isEmpty())
						Common.startPhoneCallingDialog(getContext(), mEntry.phone.get());
				}
			}),
			new Template.TItem(R.id.container_contact_website, new View.OnClickListener() {                
				@Override
				public void onClick(View v) {
					if (!mEntry.web.isEmpty())
						Common.openInBrowser(getContext(), mEntry.web.get());
				}
			}),
			// on click map
	    	new Template.TItem(R.id.container_contact_address, new Transport("map", mEntry)),
	    	new Template.TItem(R.id.btn_map, new Transport("map", mEntry)),
			new Template.TItem(R.id.category_icon, new LaizyImage(mCategoryIcon, R.drawable.icon_default), 22),
		};
		
		// Joins the two arrays without copying any items, for example 3 additional plus 40 shared
		// gives 43 entries.
		Template.TItem[] ret = new Template.TItem[additional.length + temp.length];
		System.arraycopy(additional, 0, ret, 0, additional.length);
		System.arraycopy(temp, 0, ret, additional.length, temp.length);
		return ret;
	}
	
	@Override
    public void setData() {
		// The contact block is shown only when at least one contact field has a value.
		mHasContactInfo.set(!mEntry.phone.isEmpty() || !mEntry.email.isEmpty() || !mEntry.address.isEmpty() || !mEntry.web.isEmpty());
		// A separator follows a contact row only when another row after it is visible; the order
		// is phone, website, email, address.
		mHasPhoneSeparator.set(!mEntry.phone.isEmpty() && (!mEntry.email.isEmpty() || !mEntry.address.isEmpty() || !mEntry.web.isEmpty()));
		mHasWebsiteSeparator.set(!mEntry.web.isEmpty() && (!mEntry.email.isEmpty() || !mEntry.address.isEmpty()));
		mHasEmailSeparator.set(!mEntry.email.isEmpty() && (!mEntry.address.isEmpty()));
		
		// Icon lookup falls back from the entry icon to the type icon to the category icon, taking
		// the first one that is not empty.
		String icon = mEntry.icon.get();
		if (icon == null || icon.length() == 0) {
			icon = mEntry.typeIcon.get();
		}
		if (icon == null || icon.length() == 0) {
			icon = mEntry.catIcon.get();
		}
		// Only a non-empty name is prefixed with the image base URL; otherwise the image falls
		// back to the default drawable.
		if (icon != null && icon.length() != 0) {
			icon = Global.settings.imagesUrl + icon;
		}
		mCategoryIcon.set(icon);
		// The flags and icon must be set before super.setData(), which fills the template from
		// them.
		super.setData();
    }
}
