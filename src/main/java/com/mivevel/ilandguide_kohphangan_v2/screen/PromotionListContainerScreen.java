/*
 * Container for promotions that reuses the poi_list_container layout with a category search pane
 * and a promotion list as sub-screens. Its template hides the right-hand pane and the ordering,
 * location and top buttons, which this screen does not use.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.SubScreen;

public class PromotionListContainerScreen extends AbsSearchPaneledContainer {
    public PromotionListContainerScreen(InterfaceScreenActivity in) {
        super(in, R.layout.poi_list_container);

        mSearchScreen = new SearchCategoryScreen(this, R.id.container_search);
        addSubScreen((SubScreen) mSearchScreen);

        // Set after the list is created, so an empty list with no category filter shows the
        // no-promotion picture.
        mLeftScreen = new PromotionListScreen( this, R.id.container_left);
        addSubScreen((SubScreen) mLeftScreen);
        ((PromotionListScreen)mLeftScreen).setEmptyBgRes(R.drawable.no_promotion);
    }

    @Override
    protected Template.TItem[] defineTemplate() {
        return new Template.TItem[] {
            new Template.TItem(R.id.container_right, true, Template.GONE_IF), 
            new Template.TItem(R.id.btn_abc, true, Template.GONE_IF), 
            new Template.TItem(R.id.btn_km, true, Template.GONE_IF), 
            new Template.TItem(R.id.btn_myloc, true, Template.GONE_IF),
            new Template.TItem(R.id.btn_top_left, true, Template.GONE_IF),
            new Template.TItem(R.id.btn_top_right, true, Template.GONE_IF),
        };
    }
}
