/*
 * Builds a tap-to-open list of gallery thumbnails and sends the tapped index to the image screen.
 * THUMBNAILS and IMAGES are parallel: the index taken from THUMBNAILS here is used by
 * GalleryImageScreen to read IMAGES, so both arrays must keep the same length and order.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.R;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.datatypes.Transport;
import ds.framework.template.Template;

public class GalleryListScreen extends Screen {

	static final int[] THUMBNAILS = {
		R.drawable.gallery01thumb,
		R.drawable.gallery02thumb,
		R.drawable.gallery03thumb,
		R.drawable.gallery04thumb,
		R.drawable.gallery05thumb,
		R.drawable.gallery06thumb,
		R.drawable.gallery07thumb,
		R.drawable.gallery08thumb,
		R.drawable.gallery09thumb,
		R.drawable.gallery10thumb,
		R.drawable.gallery11thumb
	};
	
	static final int[] IMAGES = {
		R.drawable.gallery01,
		R.drawable.gallery02,
		R.drawable.gallery03,
		R.drawable.gallery04,
		R.drawable.gallery05,
		R.drawable.gallery06,
		R.drawable.gallery07,
		R.drawable.gallery08,
		R.drawable.gallery09,
		R.drawable.gallery10,
		R.drawable.gallery11
	};
	
	public GalleryListScreen(InterfaceScreenActivity in) {
		super(in, R.layout.gallery_list);
		mGAName = "/android/gallery/list";
	}

	
	@Override
	protected Template.TItem[] defineTemplate() {
		return new Template.TItem[] { 
			new Template.TItem(R.id.btn_back, null, Template.BACK)
		};
	}
	
	@Override
	public void fill() {
		super.fill();
		
		ViewGroup vg = (ViewGroup)findViewById(R.id.gallery_list);
		// fill can run more than once; rows are only added while the container is empty, so
		// thumbnails are not duplicated.
		if (vg.getChildCount() <= 0) {
			for (int i = 0; i < THUMBNAILS.length; i ++) {
				// A final copy of the loop index lets each click listener send its own position.
				final int pos = i;
				final ViewGroup gr = (ViewGroup)inflate(R.layout.gallery_list_item, vg);
				final ImageView iv = (ImageView)gr.getChildAt(0);
				iv.setImageResource(THUMBNAILS[i]);
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// "gallery_image" carries the Integer position that
						// GalleryImageScreen.onTransport reads into mPos.
						transport(new Transport("gallery_image", pos));
					}
				});
				vg.addView(gr);
			}
		}
	}
}
