/*
 * Base for screens that show one point of interest held in mEntry. Subclasses pass their own items
 * to defineTemplate, which places them ahead of the shared header, more-info, contact and map
 * items. Each contact row, its separator and the whole contact block are shown or hidden by
 * whether the mEntry fields are empty. setData recomputes those flags and the icon URL before
 * handing off to the superclass. Taps on the email, phone and website rows start the matching
 * action, while the address row and the map button both send mEntry to the "map" target.
 */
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
	/**
	 * Final, so the items built once in defineTemplate keep pointing at the same entry whose
	 * fields setData later reads.
	 */
	final PoiEntry mEntry = new PoiEntry();
	/**
	 * Each separator flag is true only when its own row is shown and some row after it is shown
	 * too, in the order phone, website, email, address.
	 */
	protected final WBoolean mHasPhoneSeparator = new WBoolean();
	protected final WBoolean mHasWebsiteSeparator = new WBoolean();
	protected final WBoolean mHasEmailSeparator = new WBoolean();
	protected final WBoolean mHasContactInfo = new WBoolean();
	
	public AbsPoiEntryScreen(InterfaceScreenActivity in, int resId) {
		super(in, resId);
		mForcedClearOnLeave = true;
	}
	
	/**
	 * Holds the full icon URL for the lazily loaded category image, or a null or empty value when
	 * the entry has no icon at all.
	 */
	private final WString mCategoryIcon = new WString();
	
	// builds this screen's items and appends them after the given ones
	protected Template.TItem[] defineTemplate(Template.TItem[] additional) {
		final Boolean SET = true;
		final Template.TItem[] shared = new Template.TItem[] {
			// header
			new Template.TItem(R.id.tv_header,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_name,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_subcategory,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_about,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_yesno,SET,Template.FONT_TYPEWRITER_MEDIUM),
			// more info
			new Template.TItem(R.id.container_moreinfo, mEntry.moreinfo, Template.VISIBLE_IF),
			new Template.TItem(R.id.tv_moreinfo, mEntry.moreinfo, Template.HTML),
			new Template.TItem(R.id.tv_moreinfo,SET,Template.FONT_TYPEWRITER_MEDIUM),
			// contact info
			new Template.TItem(R.id.container_contact, mHasContactInfo, Template.VISIBLE_IF),
			// phone
			new Template.TItem(R.id.container_contact_phone, mEntry.phone, Template.VISIBLE_IF),
			new Template.TItem(R.id.sep_contact_phone, mHasPhoneSeparator, Template.VISIBLE_IF),
			new Template.TItem(R.id.sep_contact_phone, SET, Template.BACKGROUND_REPEAT),
			// website
			new Template.TItem(R.id.container_contact_website, mEntry.web, Template.VISIBLE_IF),
			new Template.TItem(R.id.sep_contact_website, mHasWebsiteSeparator, Template.VISIBLE_IF),
			new Template.TItem(R.id.sep_contact_website, SET, Template.BACKGROUND_REPEAT),
			// email
			new Template.TItem(R.id.container_contact_email, mEntry.email, Template.VISIBLE_IF),
			new Template.TItem(R.id.sep_contact_email, mHasEmailSeparator, Template.VISIBLE_IF),
			new Template.TItem(R.id.sep_contact_email, SET, Template.BACKGROUND_REPEAT),
			// address
			new Template.TItem(R.id.container_contact_address, mEntry.address, Template.VISIBLE_IF),
			new Template.TItem(R.id.title_contact_phone,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_contact_phone,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.title_contact_email,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_contact_email,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.title_contact_address,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_contact_address,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.title_contact_website,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_contact_website,SET,Template.FONT_TYPEWRITER_MEDIUM),
			new Template.TItem(R.id.tv_contact_phone, mEntry.phone),
			new Template.TItem(R.id.tv_contact_website, mEntry.web),
			new Template.TItem(R.id.tv_contact_email, mEntry.email),
			new Template.TItem(R.id.tv_contact_address, mEntry.address),
			// on click
			new Template.TItem(R.id.container_contact_email, new View.OnClickListener() {                
				@Override
				public void onClick(View v) {
					// Each handler re-checks its field at tap time, so an empty value never starts
					// an email, call or browser action.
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
			new Template.TItem(R.id.category_icon, new LaizyImage(mCategoryIcon, R.drawable.icon_default), Template.IMAGE_LAZY),
		};
		
		// Example: 3 subclass items give an array of 3 + shared.length, with the subclass items at
		// indexes 0 to 2 and the shared items after them.
		Template.TItem[] ret = new Template.TItem[additional.length + shared.length];
		System.arraycopy(additional, 0, ret, 0, additional.length);
		System.arraycopy(shared, 0, ret, additional.length, shared.length);
		return ret;
	}
	
	@Override
    public void setData() {
		// Example: phone and address set, email and web empty. Contact info is true and the phone
		// separator is true, while the website and email separators are false. Only the line under
		// the phone row shows.
		mHasContactInfo.set(!mEntry.phone.isEmpty() || !mEntry.email.isEmpty() || !mEntry.address.isEmpty() || !mEntry.web.isEmpty());
		mHasPhoneSeparator.set(!mEntry.phone.isEmpty() && (!mEntry.email.isEmpty() || !mEntry.address.isEmpty() || !mEntry.web.isEmpty()));
		mHasWebsiteSeparator.set(!mEntry.web.isEmpty() && (!mEntry.email.isEmpty() || !mEntry.address.isEmpty()));
		mHasEmailSeparator.set(!mEntry.email.isEmpty() && (!mEntry.address.isEmpty()));
		
		// The icon falls back from the entry's own icon to its type icon, then to its category
		// icon. Example: icon empty and typeIcon "bar.png" gives imagesUrl + "bar.png". If all
		// three are empty, the null or empty value is stored without the prefix.
		String icon = mEntry.icon.get();
		if (icon == null || icon.length() == 0) {
			icon = mEntry.typeIcon.get();
		}
		if (icon == null || icon.length() == 0) {
			icon = mEntry.catIcon.get();
		}
		if (icon != null && icon.length() != 0) {
			icon = Global.settings.imagesUrl + icon;
		}
		mCategoryIcon.set(icon);
		// Runs only after the flags and the icon are updated, so the superclass works with the
		// current values.
		super.setData();
    }
}
