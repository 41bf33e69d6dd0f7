/*
 * Shows one useful-info entry with its title, HTML content and an optional photo. onTransport
 * takes only the id of the chosen list entry, and setData makes sure the shared info cache is
 * loaded before the entry loads. fill fetches the photo and sizes its view before the template is
 * filled.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.UsefulInfoListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.datatypes.Datatype;
import ds.framework.io.ImageLoader;

public class UsefulInfoEntryScreen extends AbsEntryScreenWPhoto {

	final UsefulInfoListLoader.CursorUsefulInfoEntry mEntry = new UsefulInfoListLoader.CursorUsefulInfoEntry();
	private Datatype<BitmapDrawable> mTheBitmap = new Datatype<BitmapDrawable>();

	public UsefulInfoEntryScreen(InterfaceScreenActivity in) {
		super(in, R.layout.usefulinfo_entry);
		
        mForcedClearOnLeave = true;
        setTransportAnimation(ANIMATION_TYPE_ENTER, R.anim.slide_left);
        setTransportAnimationOther(ANIMATION_TYPE_LEAVE, R.anim.slide_left_out);
        setTransportAnimation(ANIMATION_TYPE_LEAVE_BACK, R.anim.slide_right_out);
        setTransportAnimationOther(ANIMATION_TYPE_ENTER_BACK, R.anim.slide_right);
        mGAName = "android/usefulinfo/entry";
	}

	@Override
	public boolean onTransport(String from, Object data) {
		// Copies only the id of the tapped entry into this screen's own entry object, then asks
		// for a refresh.
		mEntry.id.copy(((UsefulInfoListLoader.CursorUsefulInfoEntry) data).id);
		requestRefresh();
		return super.onTransport(from, data);
	}

	@Override
	protected Template.TItem[] defineTemplate() {
		return new Template.TItem[] {
				new Template.TItem(R.id.tv_header, true, Template.FONT_TYPEWRITER_SERIAL_BOLD),
				new Template.TItem(R.id.tv_header, mEntry.title),
				new Template.TItem(R.id.iv_image,  mTheBitmap,  Template.IMAGE_DRAWABLE),
				new Template.TItem(R.id.tv_title,  mEntry.title),
				new Template.TItem(R.id.tv_content,  mEntry.content,  Template.HTML)
		};
	}

	@Override 
	public void setData() {
		// The shared cache may have been cleared, for example by a manual sync, so it is reloaded
		// first if empty.
		UsefulInfoListScreen.ensureInfos();
		mEntry.load();
		super.setData();
	}
	
	public void fill() {
		// load image
		Bitmap bitmap = null;
		try {
			// An empty picture name, a null bitmap or any exception leaves the drawable reset, and
			// the sizing below then hides the image.
			if (!mEntry.picture.isEmpty())
				bitmap = ImageLoader.getImage(Global.settings.imagesUrl+mEntry.picture.get());
			if (bitmap != null) 
				mTheBitmap.set(new BitmapDrawable(getContext().getResources(), bitmap));
			else
				mTheBitmap.reset();
		} catch (Exception e) {
			mTheBitmap.reset();
		}
		// calculate height of image
		View image = findViewById(R.id.iv_image);
		ViewGroup.LayoutParams lp = image.getLayoutParams();
		// Width is the screen width less a fixed margin scaled by the dip multiplier. Height is
		// IMAGE_RATIO times that width, or 0 when no bitmap loaded, which collapses the view.
		lp.width = (int) ((Global.getScreenWidth())-(SCREEN_WIDTH_MINUS_IMAGE*Global.getDipMultiplier()));
		if (mTheBitmap.get() != null)
			lp.height = (int) (IMAGE_RATIO*lp.width);
		else 
			lp.height = 0;
		image.setLayoutParams(lp);
		super.fill();
	}

}
