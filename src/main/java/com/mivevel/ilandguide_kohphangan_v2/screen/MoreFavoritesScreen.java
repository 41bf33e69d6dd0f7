/*
 * Reuses the point-of-interest list and map container as a favorites view. Both the list and the
 * map are switched to favorites, and the list gets its own empty background. The search screen and
 * search button are dropped, and both sort buttons are cleared after each setData.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.app.InterfaceScreenActivity;

public class MoreFavoritesScreen extends PoiListContainerScreen {

	public MoreFavoritesScreen(InterfaceScreenActivity in) {
		super(in);
		((PoiListScreen)mLeftScreen).setOnFavorites(true);
		((PoiListScreen)mLeftScreen).setEmptyBgRes(R.drawable.no_favorite);
		mMapScreen.setOnFavorites(true);
		setTransportAnimation(ANIMATION_TYPE_ENTER, R.anim.slide_left);
		setTransportAnimationOther(ANIMATION_TYPE_LEAVE, R.anim.slide_left_out);
		setTransportAnimation(ANIMATION_TYPE_LEAVE_BACK, R.anim.slide_right_out);
		setTransportAnimationOther(ANIMATION_TYPE_ENTER_BACK, R.anim.slide_right);
		mGAName = "android/favorite/list";
	}
	
	@Override
	protected void createSearchScreen() {
	}

	@Override
	public void addToTemplate() {
		super.addToTemplate();
		addTemplateItem(new Template.TItem(R.id.btn_search, true, Template.GONE_IF));
	}

	protected void refreshButtons() {
	}
	
	@Override
	public void setData() {
		super.setData();
		// Runs after super.setData so both sort buttons end up off.
		mBtnByABC.set(false);
		mBtnByLocation.set(false);
	}
	
}
