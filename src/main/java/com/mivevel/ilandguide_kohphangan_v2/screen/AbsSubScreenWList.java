/*
 * Base for sub-screens built around a ListView with id lv_list. It keeps a category filter and the
 * list of categories offered to a search pane, and it keeps the list's scroll position between
 * visits. leave() saves the first visible row and its top offset. fill() adds a footer once and
 * then scrolls back to the saved place. requestRefresh() sends the list back to the top.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.widget.ListView;

import mivevel.ds.mobessence.screen.SubScreen;

import com.mivevel.ilandguide_kohphangan_v2.R;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.FramedScreen;

import java.util.ArrayList;

public abstract class AbsSubScreenWList extends SubScreen implements FilterableListScreenInterface
{
	/**
	 * Label that means no filter: newCategoryFilter turns it into a null mFilteredCategory.
	 */
	public static String sAllPlaces = "All Places";
	final ArrayList<String> mCategories = new ArrayList<String>();
	
	protected boolean			mIsSearching;
	protected String			mFilteredCategory;	
	private int mLastPosition;
	private int mLastOffset;
		
	
	public AbsSubScreenWList(	InterfaceScreenActivity in, int layoutId )
	{
		super( in, layoutId );
		
	}
	
	public AbsSubScreenWList( FramedScreen container, int layoutId, int containerFrameLayoutResId )
	{
		super( container, layoutId, containerFrameLayoutResId );
	}
	
	protected int mEmptyBgRes;
	public void setEmptyBgRes( int res )
	{
		mEmptyBgRes = res;
	}
	
	public void setData()
	{
		super.setData();	
		// The search state comes only from whether a filter was set before this call.
		mIsSearching = mFilteredCategory != null;
	}
	
	public void fill()
	{
		ListView list = (ListView) findViewById(R.id.lv_list);
		// The count check keeps a footer from being added again on each fill.
		if ( list.getFooterViewsCount() == 0)
			list.addFooterView(inflate(R.layout.list_footer, list));
		
		super.fill();
		
		try {
			// Any failure here leaves the list at its default scroll place.
			list.setSelectionFromTop(mLastPosition, mLastOffset);
		} catch (Exception ex) {
			
		}
	}
	
	public void leave()
	{
		// Only forward leaves save a new place; going back keeps the values held before.
		if(!isGoingBack()) {
			try {
				ListView list = (ListView) findViewById(R.id.lv_list);
				mLastPosition = list.getFirstVisiblePosition();
				// An empty list has no child 0, so the exception path resets the saved place to
				// the top.
				mLastOffset = list.getChildAt(0).getTop();
			} catch (Exception e) {
				mLastPosition = 0;
				mLastOffset = 0;
			}			
		}

		super.leave();
	}

	@Override
	public void requestRefresh() {
		mLastPosition = 0;
		mLastOffset = 0;
		super.requestRefresh();
	}
	
	public boolean isSearching()
	{
		return mIsSearching;
	}
	
	public ArrayList<String> getCategories()
	{
		return mCategories;
	}
	
	
	public void newCategoryFilter( String category )
	{
		// For example, "All Places" clears the filter, while any other label, such as "Beach",
		// becomes the filter.
		if( sAllPlaces.equals(category) )
			mFilteredCategory = null;
		else
			mFilteredCategory = category;
	}
}
