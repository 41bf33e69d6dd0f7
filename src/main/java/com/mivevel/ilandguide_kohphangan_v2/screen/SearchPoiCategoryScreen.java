/*
 * Category list of the POI search: the all-places entry clears every detailed filter and closes
 * with default search values, while any other category opens the detailed filter screen with that
 * category.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import com.mivevel.ilandguide_kohphangan_v2.data.PoiListLoader;

import ds.framework.app.InterfaceScreenActivity;

public class SearchPoiCategoryScreen extends SearchCategoryScreen {

    public SearchPoiCategoryScreen(InterfaceScreenActivity in) {
        super(in);
    }

    @Override
    public void selectCategory(String category) {
        // "all places" resets the search, any other category opens the detailed filter
        if (AbsSubScreenWList.sAllPlaces.equals(category)) {
            ((SearchDetailedScreen) getParentGroup().findScreen("filter_detailed")).resetPanelValues();
            ((PoiListContainerScreen) getContainerScreen()).setSearchValues(PoiListLoader.DISTANCES[0],
                    PoiListLoader.QUALITIES[0], 0,
                    PoiListLoader.QUALITIES[0], 0,
                    PoiListLoader.QUALITIES[0], 0,
                    null, "");

            // The parent closes through the container with the all-places name.
            // searchApproved(false) follows, so no filter counts as approved.
            super.selectCategory(category);
            ((SearchPoiScreenGroup) getParentGroup()).searchApproved(false);
        } else {
            transport("filter_detailed", category);
        }

    }
}
