/*
 * Container for the activities list, using the poi_list_container layout. A search category pane
 * goes in container_search and an ActivityListScreen goes in container_left. Each assignment
 * inside addSubScreen both stores the sub-screen in the inherited field and registers it.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.SubScreen;

public class ActivityListContainerScreen extends AbsSearchPaneledContainer
{
	public ActivityListContainerScreen( InterfaceScreenActivity in )
	{
		super( in, R.layout.poi_list_container );
		
		// The search pane is registered before the list.
		addSubScreen( (SubScreen) (mSearchScreen = new SearchCategoryScreen(this, R.id.container_search )) );
		addSubScreen( (SubScreen) (mLeftScreen = new ActivityListScreen( this, R.id.container_left )) );
	}
	
	@Override
	protected Template.TItem[] defineTemplate()
	{
		// Every item is GONE_IF with true, so the right pane and the abc, km, my-location and both
		// top buttons are always hidden.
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
