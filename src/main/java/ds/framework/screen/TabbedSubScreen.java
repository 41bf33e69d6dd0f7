/*
 * Shows a tab bar and one page per tab inside its container screen's layout. A private TabGroup
 * holds the tab screens under the ids "0", "1" and so on, in the order they were added, and a
 * TabButtonContainer's button positions map to those ids. Pressing a button sets the active index
 * and switches the TabGroup. Lifecycle, refresh, transport and activity-result calls are forwarded
 * to the TabGroup. Tabs are created by addTabs the first time they are needed, and a tab chosen
 * while the screen is hidden stays pending until fill applies it.
 */
package ds.framework.screen;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.widget.TabButtonContainer;
import ds.framework.widget.TabbedView;

public abstract class TabbedSubScreen extends SubScreen implements TabButtonContainer.OnButtonSelectListener {
    
    protected TabButtonContainer mTabButtonContainer;
    
    private int mTabButtonContainerResId;
    
    TabGroup mTabGroup;
    
    /**
     * Tab chosen while the screen was not shown; fill moves it into mActiveTabId. -1 means none.
     */
    private int mNextActiveTabId = -1;
    
    /**
     * Index of the active tab, or -1; mPreviousTabId holds the index that selectPreviousTab
     * returns to.
     */
    int mActiveTabId = -1;
    int mPreviousTabId = -1;
    
    public TabbedSubScreen(FramedScreen container, int tabButtonContainerResId, int tabViewResId) {
        // The layout id is -1 because createRoot reuses the container's root instead of inflating
        // a layout.
        super(container, -1, tabViewResId);
        mTabButtonContainerResId = tabButtonContainerResId;
        mTabGroup = new TabGroup();
        mActiveTabId = -1;
    }
    
    public abstract void addTabs();
    
    public void addTab(AbsScreen tab) {
        // Only the two nested tab types are accepted; any other type throws.
        if (!(tab instanceof TabScreen) && !(tab instanceof TabScreenGroup)) {
            throw new ClassCastException("SubScreen must be instance of TabScreen or TabScreenGroup!");
        }
        mTabGroup.addScreen(tab);
    }
    
    public AbsScreen getTab(int index) {
        // Tabs are built on first use; the index is also the id that TabGroup.addScreen assigned.
        if (mTabGroup.getScreenCount() == 0) {
            addTabs();
        }
        return mTabGroup.getScreenById(String.valueOf(index));
    }
    
    @Override
    public boolean onTransport(String from, Object data) {
        if (mTabGroup.getScreenCount() == 0) {
            addTabs();
        }
        return mTabGroup.onTransport(from, data);
    }
    
    @Override
    public void enter() {
        if (mTabGroup.getScreenCount() == 0) {
            addTabs();
        }
        super.enter();
        mTabGroup.enter();
    }
    
    @Override
    public void leave() {
        mTabGroup.leave();
        super.leave();
    }
    
    @Override
    public boolean onGoBack() {
        final AbsScreen activeTab = getActiveTab();
        // A tab that is a group goes back in its own history, and the press counts as consumed
        // when it could; a plain tab decides through its own onGoBack; anything else falls back to
        // SubScreen.
        if (!(activeTab instanceof NavigationInterface)) {
            return super.onGoBack();
        } else {
            if (activeTab instanceof TabScreenGroup) {
                return !((TabScreenGroup)activeTab).goBack();
            } else {
                return ((NavigationInterface)activeTab).onGoBack();
            }
        }
    }
    
    @Override
    public void createRoot() {
        // Uses the container's root as its own, so the tab frame and button bar are found in the
        // container's layout; TabGroup receives the frame as its container here.
        mRoot = mContainerScreen.getRoot();
        assert mRoot != null;
        
        mContainerView = (TabbedView)mRoot.findViewById(mContainerViewResId);
        mTabGroup.setContainer(mContainerView);
        
        mTabButtonContainer = (TabButtonContainer)mRoot.findViewById(mTabButtonContainerResId);
        assert mTabButtonContainer != null;
        mTabButtonContainer.setOnButtonSelectListener(this);
        
        // Marks the content unfilled so fill runs and applies any pending tab.
        mFilled = false;
    }
    
    @Override
    public void fill() {
        super.fill();
        if (mNextActiveTabId != -1) {
            mActiveTabId = mNextActiveTabId;
            mNextActiveTabId = -1;
        }
        selectActiveTab();
    }
    
    public void selectTab(int position) {
        if (mActiveTabId != position) {
            // While no tab is active yet, the pending choice becomes the previous one unless it is
            // the same position. With active -1 and pending 2, selectTab(1) sets previous to 2.
            if (mActiveTabId == -1 && mNextActiveTabId != position) {
                mPreviousTabId = mNextActiveTabId;
            } else {
                mPreviousTabId = mActiveTabId;
            }
            // When hidden, the choice is only remembered; when shown, it is applied and its button
            // selected at once.
            if (!isShown()) {
                mNextActiveTabId = position;
            } else {
                mActiveTabId = position;
                selectActiveTab();
            }
        }
    }
    
    public void selectPreviousTab() {
        if (mPreviousTabId != -1) {
            selectTab(mPreviousTabId);
            // Cleared after use, so returning to the previous tab works once.
            mPreviousTabId = -1;
        }
    }
    
    public AbsScreen getActiveTab() {
        return mActiveTabId == -1 ? null : mTabGroup.getScreenById(String.valueOf(mActiveTabId));
    }
    
    public int getActiveTabId() {
        return mActiveTabId;
    }
    
    public void selectActiveTab() {
        // A -1 or out-of-range index falls back to the first button.
        if (mActiveTabId >= 0 && mActiveTabId < mTabButtonContainer.getButtonCount()) {
            mTabButtonContainer.selectButton(mActiveTabId);
        } else {
            mTabButtonContainer.selectButton(0);
        }
    }
    
    @Override
    public void requestRefill() {
        mTabGroup.requestRefill();
        super.requestRefill();
    }
    
    @Override
    public void requestRefresh() {
        mTabGroup.requestRefresh();
        super.requestRefresh();
    }
    
    @Override
    public void refresh() {
        mTabGroup.refresh();
        super.refresh();
    }
    
    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
        mTabGroup.onOrientationChanged();
    }
    
    @Override
    public void onConnectionValidated() {
        mTabGroup.onConnectionValidated();
        super.onConnectionValidated();
    }
    
    @Override
    public void recycle() {
        mTabGroup.recycle();
        super.recycle();
        // selectTab follows the same hidden-or-shown rule, so after recycle the first tab may only
        // be stored as pending.
        selectTab(0);
    }
    
    @Override
    void invalidateRemove() {
        mTabGroup.invalidateRemove();
        super.invalidateRemove();
    }
    
    @Override
    void invalidateShow() {
        super.invalidateShow();
        mTabGroup.invalidateShow();
    }
    
    @Override
    public void onButtonSelect(int position) {
        // Updates the tab indices first, then shows the tab screen whose id is this position.
        selectTab(position);
        mTabGroup.switchTo(String.valueOf(position));
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mTabGroup.onActivityResult(requestCode, resultCode, data);
    }
    
    class TabGroup extends ScreenGroup {
        
        public TabGroup() {
            // Built in the TabbedSubScreen constructor; its container is set later through
            // setContainer in createRoot.
            super((InterfaceScreenActivity)TabbedSubScreen.this.getContext(), TabbedSubScreen.this.mContainerView);
        }
        
        public TabbedSubScreen getTabbedContainerScreen() {
            return TabbedSubScreen.this;
        }
        
        @Override
        public void leave() {
            // With no current tab, every child view of the frame is hidden before leaving.
            if (mCurrent == null && TabbedSubScreen.this.mContainerView != null) {
                for (int i = TabbedSubScreen.this.mContainerView.getChildCount(); --i >= 0;) {
                    TabbedSubScreen.this.mContainerView.getChildAt(i).setVisibility(View.GONE);
                }
            }
            super.leave();
        }
        
        public void addScreen(AbsScreen screen) {
            // The id is the count before insertion, so tabs get 0, 1, 2 in the order added,
            // matching the button positions onButtonSelect passes.
            final String id = String.valueOf(TabbedSubScreen.this.mTabGroup.getScreenCount());
            mScreens.put(id, screen);
            // Each tab's parent group is the container screen's parent group, not this TabGroup.
            screen.setParentGroup(TabbedSubScreen.this.mContainerScreen.getParentGroup(), id);
            // A TabScreen keeps a tabbed container it already has; a TabScreenGroup is always
            // pointed at this one.
            if (screen instanceof TabScreen && ((TabScreen)screen).getTabbedContainerScreen() == null) {
                ((TabScreen)screen).setTabbedContainerScreen(TabbedSubScreen.this);
            } else if (screen instanceof TabScreenGroup) {
                ((TabScreenGroup)screen).setTabbedContainerScreen(TabbedSubScreen.this);
            }
        }
    }
    
    /**
     * A tab page shown only when the tabbed screen is shown and has this tab active.
     */
    public static class TabScreen extends SubScreen {
        
        protected TabbedSubScreen mTabbedContainerScreen;
        
        public TabScreen(InterfaceScreenActivity in, int layoutId) {
            super(in, layoutId);
            mTabbedContainerScreen = null;
        }
        
        public TabScreen(TabbedSubScreen tabbedContainerScreen, int layoutId) {
            super(tabbedContainerScreen.mContainerScreen, layoutId, tabbedContainerScreen.mContainerViewResId);
            mTabbedContainerScreen = tabbedContainerScreen;
        }
        
        public TabbedSubScreen getTabbedContainerScreen() {
            return mTabbedContainerScreen;
        }
        
        public void setTabbedContainerScreen(TabbedSubScreen tabbedContainerScreen) {
            mTabbedContainerScreen = tabbedContainerScreen;
        }
        
        @Override
        public boolean isShown() {
            // With no tabbed container, the tab condition holds. With both a parent group and a
            // container, the container's visibility replaces the Screen check.
            final boolean tabContainerShow = (mTabbedContainerScreen == null)
                    || (mTabbedContainerScreen.isShown() && mTabbedContainerScreen.getActiveTab() == TabScreen.this);
            if (mParentGroup != null && mContainerScreen != null) {
                return tabContainerShow && mContainerScreen.isShown();
            } else {
                return tabContainerShow && super.isShown();
            }
        }
    }
    
    /**
     * Group form of a tab; its visibility follows the same rules as TabScreen.
     */
    public static class TabScreenGroup extends SubScreenGroup {
        
        protected TabbedSubScreen mTabbedContainerScreen;
        
        /**
         * Constructor of TabScreenGroup.
         * 
         * @param in Interface.
         */
        public TabScreenGroup(InterfaceScreenActivity in) {
            super(in);
        }
        
        public TabScreenGroup(InterfaceScreenActivity in, int containerResId) {
            super(in, containerResId);
        }
        
        public TabScreenGroup(InterfaceScreenActivity in, ViewGroup container) {
            super(in, container);
        }
        
        public TabScreenGroup(TabbedSubScreen tabbedContainerScreen) {
            // Placed in the same frame as the tabbed screen; the link to the tabbed screen is set
            // when TabGroup.addScreen adds it.
            super(tabbedContainerScreen.mContainerScreen, tabbedContainerScreen.mContainerViewResId);
        }
        
        public TabbedSubScreen getTabbedContainerScreen() {
            return mTabbedContainerScreen;
        }
        
        public void setTabbedContainerScreen(TabbedSubScreen tabbedContainerScreen) {
            mTabbedContainerScreen = tabbedContainerScreen;
        }
        
        @Override
        public boolean isShown() {
            final boolean tabContainerShow = (mTabbedContainerScreen == null)
                    || (mTabbedContainerScreen.isShown() && mTabbedContainerScreen.getActiveTab() == TabScreenGroup.this);
            if (mParentGroup != null && mContainerScreen != null) {
                return tabContainerShow && mContainerScreen.isShown();
            } else {
                return tabContainerShow && super.isShown();
            }
        }
    }
}
