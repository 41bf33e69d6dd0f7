/*
 * Hosts two search sub-screens, a category filter and a detailed filter, inside a frame of the
 * containing screen. Each time the group opens, it picks which of the two shows from the flag that
 * searchApproved sets. The frame is made visible on open and invisible on close.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.widget.FrameLayout;

import ds.framework.screen.FramedScreen;
import ds.framework.screen.Screen;
import ds.framework.screen.SubScreenGroup;

public class SearchPoiScreenGroup extends SubScreenGroup implements SearchScreenInterface {

    private boolean mSearchApproved;

    public SearchPoiScreenGroup(FramedScreen container, int containerFrameLayoutResId) {
        super(container, containerFrameLayoutResId);
        addScreen("filter_category", new SearchPoiCategoryScreen(mIn));
        addScreen("filter_detailed", new SearchDetailedScreen(mIn));

        setStartScreen("filter_category");
    }

    @Override
    public void beforeOpen() {
        getContainer().setVisibility(FrameLayout.VISIBLE);
        // When the search is approved, the group moves from the category screen to the detailed
        // one. When it is not approved, it steps back from the detailed screen. Whichever screen
        // is then current gets its own beforeOpen call, so it must implement
        // SearchScreenInterface.
        if (mSearchApproved && "filter_category".equals(mCurrent.getId())) {
            switchTo("filter_detailed");
        } else if (!mSearchApproved && "filter_detailed".equals(mCurrent.getId())) {
            ((Screen) mCurrent).goBack();
        }
        ((SearchScreenInterface) mCurrent).beforeOpen();
    }

    @Override
    public void onClosed() {
        getContainer().setVisibility(FrameLayout.INVISIBLE);
    }

    public void searchApproved(boolean val) {
        mSearchApproved = val;
    }

}
