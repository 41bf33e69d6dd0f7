/*
 * Full-screen gallery of featured ads, with a row of dots marking the current image. setData loads
 * entries from FeaturedAdLoader into the GalleryAdapter. The template attaches the adapter to the
 * gallery. fill sets a selection listener that rebuilds the dots whenever the selected image
 * changes.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mivevel.ds.mobessence.screen.Screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.FeaturedAdLoader;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntry;
import ds.framework.screen.AbsScreen;
import ds.framework.template.Template;
import ds.framework.widget.LaizyImage;
import ds.framework.widget.TemplateListAdapter;

public class FeaturedAdScreen extends Screen {
	
	GalleryAdapter mAdapter;
	
	public FeaturedAdScreen(InterfaceScreenActivity in){
		super(in, R.layout.featured_ads);
		
		// The adapter is created in the constructor, so defineTemplate can hand it to the gallery.
		mForcedClearOnLeave = true;
		mAdapter = new GalleryAdapter(this);
		mGAName = "android/featuredAd";
	}

	@Override
	protected Template.TItem[] defineTemplate() 
	{
		return new Template.TItem[]
		{
			new Template.TItem( R.id.tv_header, true, com.mivevel.ilandguide_kohphangan_v2.template.Template.FONT_TYPEWRITER_MEDIUM ),
			new Template.TItem(R.id.gallery, mAdapter, Template.ADAPTER)
		};
	}
	
	@Override
	public void setData() {
		super.setData();
		// Loaded after the superclass call; each setData replaces the adapter's items with a new
		// load.
		mAdapter.setItems(new FeaturedAdLoader().loadList());
	}
	
	@Override
	public void fill() {
		super.fill();
		Gallery gallery = (Gallery)findViewById( R.id.gallery );
		// Each fill sets a new listener in place of the last one.
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
						
			@Override
			public void onItemSelected(AdapterView<?> gallery, View v, int position, long id) {
				//set points count!
				try {
					ViewGroup cont = (ViewGroup)findViewById(R.id.image_points);
					// Old dots are removed first, so each selection draws a full new set.
					cont.removeAllViewsInLayout();
					
					// With one ad or none, the cleared container stays empty. With 3 ads and
					// position 1 selected, the dots are plain, selected, plain.
					if ( gallery.getCount() > 1)
					{
						for (int i = 0; i < gallery.getCount(); ++i )
						{
							ImageView iv = new ImageView(getContext());
							iv.setImageResource(i == position ? R.drawable.image_point_selected : R.drawable.image_point );
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							// The margin is 3 dp on each side; with a multiplier of 2 that gives 6
							// pixels.
							int m = (int) (3.0f * Global.getDipMultiplier());
							lp.setMargins(m, 0, m, 0);
							iv.setLayoutParams(lp);
							cont.addView(iv);
						}
					}
				} catch ( Exception e) {
					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
	}
	
	class GalleryAdapter extends TemplateListAdapter<CursorEntry> {
		
		public GalleryAdapter(AbsScreen in) {
			super(in, R.layout.gallery_fullscreen_item );
		}
		
		@Override 
		protected Template.TItem[] defineRowTemplate( CursorEntry _row, int position ) //specifies template to be used with each row of data
		{
			// The cast needs every item to be a FeaturedAdEntry, as FeaturedAdLoader supplies
			// them.
			FeaturedAdLoader.FeaturedAdEntry row = (FeaturedAdLoader.FeaturedAdEntry) _row;
			return new Template.TItem[]
			{
				//show row image with bitmap from network or local default one
				new Template.TItem( R.id.iv_image, new LaizyImage( Global.settings.imagesUrl + row.image, R.drawable.x_empty ), Template.IMAGE_LAZY )
			};
		}	
	}
}
