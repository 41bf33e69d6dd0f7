/*
 * A screen that shows several sub screens at once inside its own layout and passes lifecycle,
 * refresh, orientation, connection and activity-result events on to each of them. mActOnChildren
 * is switched off while enter, leave, onLeave and navigation run, so a show or hide reached
 * through the base class does not cascade to the children, which are then handled explicitly by
 * those methods. Navigation asks every sub screen that implements NavigationInterface and goes
 * ahead only if all of them agree.
 */
package ds.framework.screen;

import android.content.Intent;

import ds.framework.app.InterfaceScreenActivity;

import java.util.ArrayList;

public class FramedScreen extends Screen {
    final ArrayList<AbsScreen> mSubScreens = new ArrayList<AbsScreen>();
    /**
     * True while show and hide should also reach the sub screens; it is false only for the
     * duration of the methods that handle the children themselves.
     */
    private boolean mActOnChildren = true;

    public FramedScreen(final InterfaceScreenActivity in, final int layoutId) {
        super(in, layoutId);
    }

    /**
     * Only SubScreen and AbsScreenGroup instances are accepted; anything else raises
     * ClassCastException.
     */
    public void addSubScreen(final AbsScreen subScreen) {
        if (!(subScreen instanceof SubScreen) && !(subScreen instanceof AbsScreenGroup)) {
            throw new ClassCastException("SubScreen must be instance of SubScreen or AbsScreenGroup!");
        }
        mSubScreens.add(subScreen);
    }

    @Override
    public boolean onTransport(final String from, final Object data) {
        // Every navigating child is asked even after one refuses, because &= does not
        // short-circuit; for answers true and false the result is false and super.onTransport is
        // skipped.
        mActOnChildren = false;
        boolean result = true;
        for (final AbsScreen subScreen : mSubScreens) {
            if (subScreen instanceof NavigationInterface) {
                result &= ((NavigationInterface)subScreen).onTransport(from, data);
            }
        }
        mActOnChildren = true;
        return result ? super.onTransport(from, data) : false;
    }

    /**
     * Unlike onTransport, the screen's own onGoBack is always asked, and the result is true only
     * if it and every navigating child agree.
     */
    @Override
    public boolean onGoBack() {
        mActOnChildren = false;
        boolean result = true;
        for (final AbsScreen subScreen : mSubScreens) {
            if (subScreen instanceof NavigationInterface) {
                result &= ((NavigationInterface)subScreen).onGoBack();
            }
        }
        result &= super.onGoBack();
        mActOnChildren = true;
        return result;
    }

    /**
     * The flag is off so a show reached through super.enter does not also show the children; each
     * child is entered by the loop instead.
     */
    @Override
    public void enter() {
        mActOnChildren = false;
        super.enter();
        for (final AbsScreen subScreen : mSubScreens) {
            subScreen.enter();
        }
        mActOnChildren = true;
    }

    /**
     * Children are shown only when show is called directly, not while enter is running.
     */
    @Override
    public void show() {
        super.show();
        if (mActOnChildren) {
            for (final AbsScreen subScreen : mSubScreens) {
                subScreen.show();
            }
        }
    }

    /**
     * Children are not hidden through the base leave; onLeave leaves them instead.
     */
    @Override
    public void leave() {
        mActOnChildren = false;
        super.leave();
        mActOnChildren = true;
    }

    /**
     * Sub screens are left before the screen's own onLeave runs.
     */
    @Override
    public void onLeave() {
        mActOnChildren = false;
        for (final AbsScreen subScreen : mSubScreens) {
            subScreen.leave();
        }
        super.onLeave();
        mActOnChildren = true;
    }

    @Override
    public void hide() {
        super.hide();
        if (mActOnChildren) {
            for (final AbsScreen subScreen : mSubScreens) {
                subScreen.hide();
            }
        }
    }

    @Override
    public void requestRefill() {
        for (final AbsScreen subScreen : mSubScreens) {
            subScreen.requestRefill();
        }
        super.requestRefill();
    }

    @Override
    public void requestRefresh() {
        for (final AbsScreen subScreen : mSubScreens) {
            subScreen.requestRefresh();
        }
        super.requestRefresh();
    }

    @Override
    public void refresh() {
        for (final AbsScreen subScreen : mSubScreens) {
            subScreen.refresh();
        }
        super.refresh();
    }

    @Override
    public void onOrientationChanged() {
        for (final AbsScreen subScreen : mSubScreens) {
            subScreen.onOrientationChanged();
        }
        super.onOrientationChanged();
    }

    @Override
    public void onConnectionValidated() {
        for (final AbsScreen subScreen : mSubScreens) {
            subScreen.onConnectionValidated();
        }
        super.onConnectionValidated();
    }

    @Override
    public void forcedClearViews() {
        for (final AbsScreen subScreen : mSubScreens) {
            subScreen.forcedClearViews();
        }
        super.forcedClearViews();
    }

    @Override
    public void recycle() {
        for (final AbsScreen subScreen : mSubScreens) {
            subScreen.recycle();
        }
        super.recycle();
    }

    /**
     * Children are invalidated before the screen itself, the reverse of invalidateShow.
     */
    @Override
    void invalidateRemove() {
        for(final AbsScreen subScreen : mSubScreens) {
            subScreen.invalidateRemove();
        }
        super.invalidateRemove();
    }

    @Override
    void invalidateShow() {
        super.invalidateShow();
        for(final AbsScreen subScreen : mSubScreens) {
            subScreen.invalidateShow();
        }
    }

    /**
     * Lets callers stop show and hide from cascading to the children; each of the flag-switching
     * methods above sets it back to true when it finishes.
     */
    public void actOnChildren(boolean on) {
        mActOnChildren = on;
    }

    /**
     * Results go only to the sub screens; the base handler is not called.
     */
    @Override
    public void onActivityResult(final int requestCode, final int        resultCode, final Intent data) {
        for(final AbsScreen subScreen : mSubScreens) {
            subScreen.onActivityResult(requestCode, resultCode, data);
        }
    }
    
}
