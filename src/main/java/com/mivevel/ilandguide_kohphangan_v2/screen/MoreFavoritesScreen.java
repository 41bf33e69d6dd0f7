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
		setTransportAnimation(4, R.anim.slide_left);
		setTransportAnimationOther(1, R.anim.slide_left_out);
		setTransportAnimation(2, R.anim.slide_right_out);
		setTransportAnimationOther(8, R.anim.slide_right);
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
		// Clears both sort-button states after the parent sets them, since favorites offer no
		// ordering.
		mBtnByABC.set(false);
		mBtnByLocation.set(false);
	}
	
}
