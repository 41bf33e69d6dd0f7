/*
 * Lists activity places in alphabetical order, narrowed by the current category filter. fill adds
 * a decorative header once and lets the superclass fill the list. It then picks the empty-state
 * image and sets the container's header text. loadList asks PoiListLoader for activities only.
 * defineRowTemplateForAdapter swaps one item of the inherited row template.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.PoiListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.data.CursorEntryList;
import ds.framework.screen.FramedScreen;

public class ActivityListScreen extends AbsPoiListScreen
{	
	public ActivityListScreen( FramedScreen container, int containerFrameLayoutResId )
	{
		super( container, R.layout.event_list, containerFrameLayoutResId );
		
		// A nonzero value turns on the empty-state image in fill.
		mEmptyBgRes = R.drawable.no_activities;
		mGAName = "android/activity/list";
	}
	
	@Override
	protected Template.TItem[] defineTemplate()
	{
		// The same two title views appear with two different modes, first FONT_TYPEWRITER_MEDIUM
		// and then TEXT_RES, so both entries are kept in this order.
		return new Template.TItem[] {
				new Template.TItem( R.id.tv_title, true, Template.FONT_TYPEWRITER_MEDIUM ),
				new Template.TItem( R.id.tv_subtitle, true, Template.FONT_TYPEWRITER_MEDIUM ),

				new Template.TItem( R.id.tv_title, R.string.s_recommended, Template.TEXT_RES ),
				new Template.TItem( R.id.tv_subtitle, R.string.s_activities, Template.TEXT_RES )
			};
	}
	
	@Override
	public void fill()
	{
		ListView lv = (ListView)findViewById( R.id.lv_list );
		
		// With no list view in the layout, nothing is filled.
		if ( null != lv )
		{
			// The header check keeps the decor header from being added on each fill.
			if  ( lv.getHeaderViewsCount() == 0)
			{
				ViewGroup gr = (ViewGroup)inflate( R.layout.decor_image_and_title, lv );

				lv.addHeaderView(gr);

				Template template = new Template(this, -1, gr);

				template.setItems(new Template.TItem[]
				{
					new Template.TItem( R.id.decor_image, R.drawable.decor_activities, Template.IMAGE_RES)
				});

				template.fill();
			}
			
			super.fill();
			
			// The image shows only when an empty resource is set and the adapter has no rows.
			findViewById( R.id.iv_no_favorite ).setVisibility(mEmptyBgRes != 0 && mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			if ( mEmptyBgRes > 0) {
				// With a non-empty filter, an empty result shows no_result; with no filter it
				// shows no_activities.
				if(mFilteredCategory != null && !"".equals(mFilteredCategory)){
					((ImageView)findViewById( R.id.iv_no_favorite )).setImageResource(R.drawable.no_result);
				} else {
					((ImageView)findViewById( R.id.iv_no_favorite )).setImageResource(mEmptyBgRes);
				}
			}
			
			((ActivityListContainerScreen)mContainerScreen).setHeader(getContext().getString(R.string.menu_activities));
		}
	}
	
	@Override 
	protected boolean loadList(CursorEntryList poiList)
	{
		PoiListLoader loader = new PoiListLoader();
		loader.setActivityFilter(true);
		loader.setCategoryFilter(mFilteredCategory);
		// It returns true whatever the loader found.
		loader.loadList(poiList, PoiListLoader.BY_ABC);
		
		return true;
	}
	
	@Override
	protected Template.TItem[] defineRowTemplateForAdapter( PoiWrapper row, int position )
	{
		Template.TItem[] items = super.defineRowTemplateForAdapter( row, position );
		
		// This replaces the second item of the parent's row template, so the parent array needs at
		// least two entries; VISIBLE_IF with false hides above_first_header.
		items[1] = new Template.TItem( R.id.above_first_header, false, Template.VISIBLE_IF );
		
		return items;
	}
}
