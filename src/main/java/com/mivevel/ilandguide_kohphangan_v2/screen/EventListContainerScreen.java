/*
 * Container for the events list, with the same layout and hidden controls as the activities
 * container. A search category pane goes in container_search and an EventListScreen goes in
 * container_left. The list's empty-state image is set here, because EventListScreen does not set
 * one itself.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.SubScreen;

public class EventListContainerScreen extends AbsSearchPaneledContainer
{
	public EventListContainerScreen( InterfaceScreenActivity in )
	{
		super( in, R.layout.poi_list_container );
		
		addSubScreen( (SubScreen) (mSearchScreen = new SearchCategoryScreen(this, R.id.container_search )) );
		// Once registered, the list gets no_event as its empty image; without it mEmptyBgRes stays
		// 0 and no empty image shows.
		addSubScreen( (SubScreen) (mLeftScreen = new EventListScreen( this, R.id.container_left )) );
		((EventListScreen)mLeftScreen).setEmptyBgRes(R.drawable.no_event);
	}


	@Override
	protected Template.TItem[] defineTemplate()
	{
		// Every item is GONE_IF with true, so the right pane and all listed buttons stay hidden.
		return new Template.TItem[]
		{
			new Template.TItem( R.id.container_right, true, Template.GONE_IF ),
			new Template.TItem( R.id.btn_abc, true, Template.GONE_IF ),
			new Template.TItem( R.id.btn_km, true, Template.GONE_IF ),
			new Template.TItem( R.id.btn_myloc, true, Template.GONE_IF ),
			new Template.TItem( R.id.btn_top_left, true, Template.GONE_IF ),
			new Template.TItem( R.id.btn_top_right, true, Template.GONE_IF )
		};
	}
}
