/*
 * Hosts a set of child screens keyed by string id, of which at most one, mCurrent, is active
 * inside the container ViewGroup mRoot. Lifecycle, key, menu and connection events go to the
 * current child, while refresh, refill, update and recycle go to every registered child. Switching
 * leaves the current child, keeps it in mOld and enters the next, and enterCurrent falls back to
 * mOld so a group that was left resumes its last screen. A Replacement child can temporarily cover
 * the current screen. The container is either supplied, built from mLayoutId, or a default
 * container placed into the parent group.
 */
package ds.framework.screen;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import ds.framework.R;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;

import java.util.HashMap;

public abstract class AbsScreenGroup extends AbsScreen {

    /**
     * The active child; null after the group has been left or when an id passed to setCurrent or
     * switchTo is not registered.
     */
    protected AbsScreen mCurrent;
    /**
     * The last child left by leaveCurrent, kept so enterCurrent can restore it and so intents and
     * activity results still reach it while nothing is current.
     */
    protected AbsScreen mOld;
    protected final HashMap<String, AbsScreen> mScreens = new HashMap<String, AbsScreen>();
    /**
     * Target of the switch in progress, set before the old child is left so getNextScreen can
     * report it during that leave.
     */
    AbsScreen mNext;
    protected String mStartScreen;
    /**
     * Replacement currently covering mCurrent, or null when none is shown.
     */
    protected Replacement mReplacement;

    public AbsScreenGroup(final InterfaceScreenActivity in, final int containerResId) {
        super(in);
        mLayoutId = containerResId;
    }

    public AbsScreenGroup(final InterfaceScreenActivity in, final ViewGroup container) {
        super(in);
        mRoot = container;
    }

    /**
     * With a null container mRoot stays null, so ensureContainer later supplies one.
     */
    public AbsScreenGroup(final InterfaceScreenActivity in) {
        this(in, null);
    }

    @Override
    public InterfaceScreenActivity getIn() {
        return mIn;
    }
    
    @Override
    public Context getContext() {
        return mIn.getContext();
    }

    /**
     * Ids are resolved only within the current child's views, so this returns null whenever no
     * child is current.
     */
    @Override
    public View findViewById(final int id) {
        return mCurrent == null ? null : mCurrent.findViewById(id);
    }

    public ViewGroup getContainer() {
        return mRoot;
    }

    /**
     * The id is looked up through findViewById, i.e. inside the current child's views.
     */
    public void setContainer(final int containerId) {
        setContainer((ViewGroup) findViewById(containerId));
    }

    /**
     * Moves every child of the old container into the new one before switching; passing the same
     * container returns early so views are not moved onto themselves.
     */
    public void setContainer(final ViewGroup container) {
        if (mRoot != null) {
            if (mRoot.equals(container)) {
                return;
            }
            final int childCount = mRoot.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                // Index 0 is read each time because removing the first child shifts the rest down;
                // with 3 children, each of the 3 passes moves the one at index 0.
                final View child = mRoot.getChildAt(0);
                mRoot.removeViewAt(0);
                container.addView(child);
            }
            mRoot.removeAllViews();
        }
        mRoot = container;
    }

    /**
     * Detaches the container from its parent and forgets it, so the next ensureContainer builds or
     * requests a new one.
     */
    public void removeContainer() {
        if (mRoot.getParent() != null) {
            ((ViewGroup) mRoot.getParent()).removeView(mRoot);
        }
        mRoot = null;
    }

    /**
     * Also tells the child its parent group and id; reusing an id replaces the earlier child in
     * the map.
     */
    public void addScreen(final String id, final AbsScreen screen) {
        screen.setParentGroup(this, id);
        mScreens.put(id, screen);
    }

    public boolean hasScreen(final String id) {
        return mScreens.containsKey(id);
    }

    public boolean hasScreen(final AbsScreen screen) {
        return mScreens.containsValue(screen);
    }

    public AbsScreen findScreen(final String id) {
        return mScreens.get(id);
    }

    /**
     * Only unregisters the child; it is not left and mCurrent is not changed.
     */
    public AbsScreen removeScreen(final String id) {
        return mScreens.remove(id);
    }

    public int getScreenCount() {
        return mScreens.size();
    }

    public AbsScreen getScreenById(final String id) {
        return mScreens.get(id);
    }

    /**
     * Selects the child without entering it; an unknown id leaves mCurrent null.
     */
    protected void setStartScreen(final String starter) {
        mStartScreen = starter;
        setCurrent(starter);
    }

    /**
     * Only reselects the start child; the present child is not left and the start child is not
     * entered.
     */
    public void resetToStartScreen() {
        setStartScreen(mStartScreen);
    }

    public AbsScreen getCurrent() {
        return mCurrent;
    }
    
    public AbsScreen getCurrentScreen() {
        return mCurrent;
    }

    protected void setCurrent(final String screenId) {
        mCurrent = mScreens.get(screenId);
    }

    protected void setCurrent(final Screen screen) {
        mCurrent = screen;
    }

    /**
     * The container must exist before the child is entered so the child has a place for its view;
     * the child enters before the group's own enter runs.
     */
    @Override
    public void enter() {
        ensureContainer();
        enterCurrent();
        super.enter();
    }

    @Override
    public void onLeave() {
        leaveCurrent();
        super.onLeave();
    }

    public void enterCurrent() {
        if (mCurrent != null) {
            mCurrent.enter();
        } else if (mOld != null) {
            // restore the last left screen
            mCurrent = mOld;
            mCurrent.enter();
        }
    }

    /**
     * Does nothing if no child is current, so calling it twice does not overwrite mOld with null.
     */
    public void leaveCurrent() {
        if (mCurrent != null) {
            mCurrent.leave();
            mOld = mCurrent;
            mCurrent = null;
        }
    }

    public void onLeave(AbsScreen from) {
    }

    public void onEnter(AbsScreen to) {
    }

    /**
     * Without a layout id the default container is inflated and attached to the parent group's
     * root; with no parent group either, mRoot stays null.
     */
    public void ensureContainer() {
        if (mRoot != null) {
            return;
        }
        if (mLayoutId == 0) {
            if (mParentGroup != null) {
                mParentGroup.setScreenView(mRoot = (ViewGroup) inflate(R.layout.x_screengroup_container));
            }
        } else {
            createRoot();
        }
    }

    @Override
    public void show() {
        ensureContainer();
        if (mCurrent != null) {
            mCurrent.show();
        }
    }

    @Override
    public void hide() {
        if (mCurrent != null) {
            mCurrent.hide();
        }
    }

    /**
     * For an unregistered id mNext is null, so after leaving child A enterCurrent finds mCurrent
     * null and re-enters A from mOld.
     */
    @Override
    public void switchTo(final String screenId) {
        mNext = mScreens.get(screenId);
        leaveCurrent();
        mCurrent = mNext;
        enterCurrent();
    }

    public AbsScreen getNextScreen() {
        return mNext;
    }
    
    /**
     * A view already in this container is left as it is; a view with another parent is detached
     * first, since an Android view can have only one parent.
     */
    protected void setScreenView(final ViewGroup view) {
        if (view.getParent() != null) {
            if (view.getParent() == mRoot) { 
                return;
            }
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mRoot.addView(view);
    }

    /**
     * Recurses into nested groups and destroys the drawing cache only of leaf views.
     */
    protected void removeChildrenDrawingCacheRec(final ViewGroup container) {
        final int cnt = container.getChildCount();
        for (int i = 0; i < cnt; i++) {
            final View child = container.getChildAt(i);
            if (child instanceof ViewGroup) {
                removeChildrenDrawingCacheRec((ViewGroup) child);
            } else {
                child.destroyDrawingCache();
            }
        }
    }

    /**
     * The screen's subtree is emptied before it is detached from the container.
     */
    protected void removeScreenView(final View screenView) {
        if (screenView instanceof ViewGroup) {
            Common.removeAllViewsRec((ViewGroup) screenView);
        }
        if (mRoot != null) {
            mRoot.removeView(screenView);
        }
    }

    /**
     * Expects a current child and an id registered to a Replacement; the current child is only
     * hidden, not left, so it keeps its state.
     */
    @Override
    public void showReplacement(final String id) {
        mReplacement = (Replacement) mScreens.get(id);
        mCurrent.hide();
        mReplacement.enter();
    }

    @Override
    public void hideReplacement() {
        if (mReplacement != null) {
            mReplacement.leave();
            // after the group left its current screen there is none to show again
            if (mCurrent != null) mCurrent.show();
            mReplacement = null;
        }
    }

    /**
     * Unlike hideReplacement, the current child is not shown again.
     */
    @Override
    public void forgetReplacement() {
        if (mReplacement != null) {
            mReplacement.leave();
            mReplacement = null;
        }
    }

    /**
     * Falls back to the last left child when the group has no current one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (mCurrent != null) {
            mCurrent.onNewIntent(intent);
        } else if (mOld != null) {
            mOld.onNewIntent(intent);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return mCurrent == null ? false : mCurrent.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return mCurrent == null ? false : mCurrent.onKeyUp(keyCode, event);
    }

    public Replacement getReplacement() {
        return mReplacement;
    }

    @Override
    public void requestRefresh() {
        for (AbsScreen screen : mScreens.values()) {
            screen.requestRefresh();
        }
    }

    @Override
    public void refresh() {
        for (AbsScreen screen : mScreens.values()) {
            screen.refresh();
        }
    }

    @Override
    void invalidateRemove() {
        for(AbsScreen si : mScreens.values()) {
            si.invalidateRemove();
        }
        super.invalidateRemove();
    }

    @Override
    void invalidateShow() {
        // The container is ensured before the group and its children rebuild their views; here the
        // group goes first, whereas invalidateRemove handles children first.
        ensureContainer();
        super.invalidateShow();
        for(AbsScreen si : mScreens.values()) {
            si.invalidateShow();
        }
    }

    @Override
    public void requestRefill() {
        for (AbsScreen screen : mScreens.values()) {
            screen.requestRefill();
        }
    }

    /**
     * Marks every child for refill, but only the current child refills now.
     */
    @Override
    public void refill() {
        requestRefill();
        if (mCurrent != null) {
            mCurrent.refill();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return mCurrent == null ? false : mCurrent.onPrepareOptionsMenu(menu);
    }

    /**
     * Results are delivered only to mOld, the child last left, and nothing happens before any
     * child has been left.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mOld != null) {
            mOld.onActivityResult(requestCode, resultCode, data);
            // An open replacement is closed and the child refreshed so it reflects the returned
            // result.
            if (mReplacement != null) {
                mOld.requestRefresh();
                hideReplacement();
            }
        }
    }
    
    /**
     * Each child is told whether it is the current one, so inactive children can still react to
     * updates.
     */
    @Override
    public void onUpdate() {
        for (AbsScreen screen : mScreens.values()) {
            screen.onUpdate(screen == mCurrent);
        }
    }

    @Override
    public void onConnectionValidated() {
        if (mCurrent != null) {
            mCurrent.onConnectionValidated();
        }
    }

    @Override
    public void onNoConnection() {
        if (mCurrent != null) {
            mCurrent.onNoConnection();
        }
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
        if (mCurrent != null) {
            mCurrent.onOrientationChanged();
        }
    }

    /**
     * Children are recycled first, then the container's views are emptied recursively.
     */
    @Override
    public void recycle() {
        for (AbsScreen screen : mScreens.values()) {
            screen.recycle();
        }
        if (mRoot != null) {
            Common.removeAllViewsRec(mRoot);
        }
        // The base recycle runs only when the group builds its container from its own layout id.
        if (mLayoutId != 0) {
            super.recycle();
        }
    }

    @Override
    public void forcedClearViews() {
        for (AbsScreen screen : mScreens.values()) {
            screen.forcedClearViews();
        }
        super.forcedClearViews();
    }
}
