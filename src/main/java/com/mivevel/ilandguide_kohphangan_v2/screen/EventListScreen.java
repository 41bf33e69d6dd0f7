/*
 * Lists dated events, grouped under date headers. setData loads events with the current category
 * filter and wraps each dated one in an EventWrapper. A wrapper is marked as a header when its
 * date differs from the previous kept row. setData also collects the distinct categories, then the
 * superclass computes the search state. fill adds a decor header once, then sets the empty-state
 * image and the container header. Row clicks go through a Transport named event_entry built on the
 * adapter.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.data.AbsEventOrPromotionListLoader;
import com.mivevel.ilandguide_kohphangan_v2.data.EventListLoader;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.Global;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.FramedScreen;
import ds.framework.widget.LaizyImage;
import ds.framework.widget.TemplateListAdapter;

public class EventListScreen extends AbsSubScreenWList
{	
	/**
	 * The loader refills this one list on each setData.
	 */
	private CursorEntryList mEventList = new CursorEntryList();	
	private final EventListAdapter mAdapter = new EventListAdapter( this );	
	
	public EventListScreen( FramedScreen container, int containerFrameLayoutResId )
	{
		super( container, R.layout.event_list, containerFrameLayoutResId );

		mForcedClearOnLeave = true;
		
		mGAName = "android/event/list";
	}
	
	@Override 
	protected Template.TItem[] defineTemplate() //specifies basic template to be used with adapter
	{
		return new Template.TItem[]
		{
			//list adapter
			new Template.TItem( R.id.lv_list, mAdapter ),
				
			//specifies transport for click
			new Template.TItem( R.id.lv_list, new Transport( "event_entry", mAdapter ),  Template.LIST_TRANSPORT ),

			//fixed strings
			new Template.TItem( R.id.tv_title, true, Template.FONT_TYPEWRITER_MEDIUM ),
			new Template.TItem( R.id.tv_subtitle, true, Template.FONT_TYPEWRITER_MEDIUM ),

			new Template.TItem( R.id.tv_title, R.string.s_events_on, Template.TEXT_RES ),
			new Template.TItem( R.id.tv_subtitle, R.string.s_on_place, Template.TEXT_RES )
		};
	}
		
	@Override
	public void setData()
	{
		EventListLoader loader = new EventListLoader();
		loader.setCategoryFilter(mFilteredCategory);
		loader.loadList( mEventList );
		
		// Headers compare only with the previous kept row. Dates A, A, B, A therefore get headers
		// on rows 1, 3 and 4, so grouping depends on the loader's order.
		String lastHeader = null;
		EventWrapper eventWrapper;

		// Clearing both first keeps repeated setData calls from doubling rows or categories.
		mAdapter.reset();
		mCategories.clear();
		
		for ( CursorEntry cursorEntry : mEventList )
		{
			EventListLoader.CursorEventEntry event = (EventListLoader.CursorEventEntry)cursorEntry;
			// Events with a null or empty date are left out of both the rows and the categories.
			if(event.eventDate != null && event.eventDate.length() != 0 ) {			
				eventWrapper = new EventWrapper();
				eventWrapper.event = event;
	
				if ( !event.eventDate.equals( lastHeader ) )
				{
					eventWrapper.isHeader = true;
					lastHeader = event.eventDate;
				}
	
				mAdapter.addItem( eventWrapper );
				
				// Categories keep first-seen order, without duplicates.
				if( !mCategories.contains(event.category.get())) {
					mCategories.add(event.category.get());
				}
			}
		}

		// Called last, because the superclass sets the search state from mFilteredCategory.
		super.setData();
	}
	
	@Override
	public void fill() {
		ListView lv = (ListView)findViewById( R.id.lv_list );
		
		if ( null != lv )
		{
			if  ( lv.getHeaderViewsCount() == 0)
			{
				ViewGroup gr = (ViewGroup)inflate( R.layout.decor_image_and_title, lv );

				lv.addHeaderView(gr);

				Template template = new Template(this, -1, gr);

				template.setItems(new Template.TItem[]
				{
					new Template.TItem( R.id.decor_image, R.drawable.decor_events, Template.IMAGE_RES)
				});

				template.fill();
			}
			
			super.fill();
			
			// The image shows only when an empty resource is set and no rows were added.
			findViewById( R.id.iv_no_favorite ).setVisibility(mEmptyBgRes != 0 && mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			if ( mEmptyBgRes > 0) {
				// A non-empty filter with no rows shows no_result instead of the screen's own
				// empty image.
				if(mFilteredCategory != null && !"".equals(mFilteredCategory)){
					((ImageView)findViewById( R.id.iv_no_favorite )).setImageResource(R.drawable.no_result);
				} else {
					((ImageView)findViewById( R.id.iv_no_favorite )).setImageResource(mEmptyBgRes);
				}
			}
			
			((EventListContainerScreen)mContainerScreen).setHeader(getContext().getString(R.string.menu_events));
		}
	}
		
	@Override
	public CursorEntryList getMapPoiList()
	{
		// Events supply no list for a map.
		return null;
	}
	
	//row wrapper
	class EventWrapper
	{
		/**
		 * Row model: isHeader is true only on the first row of each date run.
		 */
		AbsEventOrPromotionListLoader.CursorEventOrPromotionEntry event;
		boolean isHeader;
	}


	//list adapter
	class EventListAdapter extends TemplateListAdapter<EventWrapper>
	{
		public EventListAdapter( AbsScreen in )
		{
			super( in, R.layout.event_list_row );
		}

		@Override 
		protected Template.TItem[] defineRowTemplate( EventWrapper row, int position ) //specifies template to be used with each row of data
		{
			// Every row binds its date to tv_header, but the header container shows, and its
			// placeholder hides, only when isHeader is true.
			return new Template.TItem[]
			{
				//show row image with bitmap from network or local default one
				new Template.TItem( R.id.iv_image, new LaizyImage( Global.settings.imagesUrl + row.event.picture.get(), R.drawable.default_event ), Template.IMAGE_LAZY ),
					
				//configure row header visibility - depends on row isHeader flag
				new Template.TItem( R.id.container_row_header, row.isHeader, Template.VISIBLE_IF ),
				new Template.TItem( R.id.instead_of_row_header, row.isHeader, Template.GONE_IF ),
				
				new Template.TItem( R.id.tv_header, true, Template.BACKGROUND_REPEAT ),
				
				new Template.TItem( R.id.tv_header, row.event.eventDate ),
				new Template.TItem( R.id.tv_header, true, Template.FONT_TYPEWRITER_MEDIUM ),
				
				//row fields
				new Template.TItem( R.id.tv_name, row.event.name ),
				new Template.TItem( R.id.tv_name, true, Template.FONT_TYPEWRITER_MEDIUM ),
				new Template.TItem( R.id.tv_date, row.event.finalDate ),
				new Template.TItem( R.id.tv_date, true, Template.FONT_TYPEWRITER_MEDIUM )
			};
		}
	}
	 
}
