/*
 * Shows one full-size picture from GalleryListScreen.IMAGES with a numbered title, and steps
 * through the pictures by buttons or horizontal swipes. onTransport takes the start index, and
 * setData turns mPos into the image and the title. The step methods move mPos with wrap-around
 * before refresh redraws. Touches on the image go through a GestureDetector back to onFling here.
 * Orientation follows the sensor while the screen is shown and returns to portrait on leave.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.R;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.template.Template;

public class GalleryImageScreen extends Screen implements GestureDetector.OnGestureListener {

	private int mPos;
	
	private final WString mTitle = new WString();
	private final WInteger mImage = new WInteger();
	private final GestureDetector mGd;
	
	public GalleryImageScreen(InterfaceScreenActivity in) {
		super(in, R.layout.gallery_image);
		mGd = new GestureDetector(this);
		mForcedClearOnLeave = true;
		mGAName = "android/gallery/image";
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		((Activity)mIn).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	@Override
	public void onLeave() {
		((Activity)mIn).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onLeave();
	}
	
	@Override
	protected Template.TItem[] defineTemplate() {
		return new Template.TItem[] { 
			new Template.TItem(R.id.tv_title, mTitle),
			new Template.TItem(R.id.iv_image, mImage, Template.IMAGE_RES),
			new Template.TItem(R.id.btn_back, null, Template.BACK),
			new Template.TItem(R.id.btn_left, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					previousImage();
				}
			}, Template.CLICK),
			new Template.TItem(R.id.btn_right, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nextImage();
				}
			}, Template.CLICK)
		};
	}

	protected void nextImage() {
		mPos ++;
		// Wraps forward: with 11 images, index 10 becomes 0.
		if (mPos == GalleryListScreen.IMAGES.length) {
			mPos = 0;
		}
		refresh();
	}

	protected void previousImage() {	
		mPos --;
		if (mPos < 0) {
			mPos = GalleryListScreen.IMAGES.length - 1;
		}
		refresh();
	}

	@Override
	public boolean onTransport(String from, Object data) {
		// The data is the Integer index sent by a GalleryListScreen thumbnail.
		mPos = (Integer)data;
		requestRefresh();
		return super.onTransport(from, data);
	}
	
	@Override
	public void setData() {
		mImage.set(GalleryListScreen.IMAGES[mPos]);
		
		// Pads the 1-based position to three digits: mPos 4 gives "5", then "005", so the title
		// reads "image 005".
		String posS = String.valueOf(mPos + 1);
		for (int i = posS.length(); i < 3; i ++) {
			posS = "0" + posS;
		}
		mTitle.set("image " + posS);
		
		super.setData();
	}
	
	@Override
	public void fill() {
		super.fill();
		findViewById(R.id.iv_image).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGd.onTouchEvent(event);
			}
		});
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture so GestureDetector goes on to report the fling.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// Horizontal travel of 150 pixels or less is not a swipe.
		if (Math.abs(e1.getX() - e2.getX()) <= 150) return false;
		try {
			// Horizontal distance must be at least three times the vertical; with no vertical
			// movement the float division gives infinity, which passes.
			float deg = Math.abs(e1.getX() - e2.getX()) / Math.abs(e1.getY() - e2.getY());
			if (deg < 3) return false;
		} catch (Exception e) {
		}
		// A finger moving right goes back; moving left, e.g. from x 400 to 100, goes forward.
		if ((e1.getX() - e2.getX()) <= 0) {
			previousImage();
		} else {
			nextImage();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
}
