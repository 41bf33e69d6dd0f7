/*
 * A single screen that belongs to a parent group and passes navigation, transports, back steps and
 * history changes to it, casting the parent to ScreenGroup, so these calls need such a parent.
 * Entering forces the configured locale and resumes the image loader, and leaving interrupts the
 * loader. A no-connection dialog is shown at most once while the screen is visible and is cleared
 * when the connection is validated. A screen hosted in a ScreenDialog without a parent group sends
 * its transports to the opener's group and dismisses the dialog.
 */
package ds.framework.screen;

import android.view.View;

import ds.framework.Global;
import ds.framework.app.AbsScreenActivity;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.app.NoConnectionDialog;
import ds.framework.app.ScreenDialog;
import ds.framework.datatypes.Transport;

public class Screen extends AbsScreen implements NavigationInterface {

    protected Screen mParent;
    /**
     * The no-connection dialog on display, or null; keeping it here stops a second dialog from
     * being opened.
     */
    private NoConnectionDialog mNoConnectionDialog;

    public Screen(final InterfaceScreenActivity in, final int layoutId) {
        super(in, layoutId);
    }

    public void setParent(final Screen screen) {
        mParent = screen;
    }

    public Screen getParent() {
        return mParent;
    }

    @Override
    public void setParentGroup(final AbsScreenGroup parentGroup) {
        mParentGroup = parentGroup;
    }

    /**
     * Sets the parent group and the id under which it registered this screen.
     */
    @Override
    public void setParentGroup(final AbsScreenGroup parentGroup, final String id) {
        setParentGroup(parentGroup);
        setId(id);
    }

    @Override
    public ScreenGroup getParentGroup() {
        return (ScreenGroup) mParentGroup;
    }

    @Override
    public void enter() {
        Global.settings.forceLocale(getContext());
        if (mImageLoader != null) {
            mImageLoader.resume();
        }
        super.enter();
    }

    @Override
    public void leave() {
        if (mImageLoader != null) {
            mImageLoader.requestInterrupt();
        }
        super.leave();
    }

    @Override
    public void switchTo(final String screenId, final Object data) {
        ((ScreenGroup) mParentGroup).switchTo(screenId, data);
    }

    public void transport(final String where, final Object data) {
        transport(new Transport(where, data));
    }

    public void transport(final Transport transport) {
        useTransport(this, transport);
    }

    @Override
    public void forward(final Transport transport) {
        ((ScreenGroup) mParentGroup).forward(transport);
    }

    @Override
    public void useTransport(AbsScreen from, final Transport transport) {
        // A screen inside a dialog has no parent group, so the transport goes to the group of the
        // screen that opened the dialog, and the dialog is then dismissed.
        if (mParentGroup == null && mIn instanceof ScreenDialog) {
            ((ScreenGroup) ((ScreenDialog) mIn).getOpener().getParentGroup()).useTransport(from, transport);
            ((ScreenDialog) mIn).dismissBy(transport);
        } else {
            ((ScreenGroup) mParentGroup).useTransport(from, transport);
        }
    }

    /**
     * Defaults accept every transport and back step; subclasses return false to block them.
     */
    @Override
    public boolean onTransport(final String from, final Object data) {
        return true;
    }

    @Override
    public boolean onGoBack() {
        return true;
    }

    @Override
    public boolean goBack() {
        return goBack(1);
    }

    /**
     * If onGoBack refuses, the screen has handled the step itself and true is returned; otherwise
     * the parent group goes back, and without a parent group false reports it as unhandled.
     */
    public boolean goBack(int steps) {
        return !onGoBack() ? true :
            mParentGroup != null ? ((ScreenGroup) mParentGroup).goBack(steps) : false;
    }

    @Override
    public boolean isGoingBack() {
        return ((ScreenGroup) mParentGroup).isGoingBack();
    }

    /**
     * The dialog is closed before refreshing so the refreshed screen is not covered.
     */
    @Override
    public void onConnectionValidated() {
        resetConnectionDialog();
        refresh();
    }

    @Override
    public void onNoConnection() {
        // Shown only when the root view exists, is visible and no dialog is already open.
        if (mRoot != null && mRoot.getVisibility() == View.VISIBLE && mNoConnectionDialog == null) {
            mNoConnectionDialog = new NoConnectionDialog((AbsScreenActivity) mIn);
            mNoConnectionDialog.show();
        }
    }

    /**
     * Clearing the field lets the next connection loss open a new dialog.
     */
    public void resetConnectionDialog() {
        if (mNoConnectionDialog != null) {
            if (mNoConnectionDialog.isShowing()) {
                mNoConnectionDialog.dismiss();
            }
            mNoConnectionDialog = null;
        }
    }
    
    @Override
    public ScreenGroup.HistoryEntry removeLastFromHistory() {
        return ((ScreenGroup) mParentGroup).removeLastFromHistory();
    }

    @Override
    public void clearHistory() {
        ((ScreenGroup) mParentGroup).clearHistory();
    }
    
    @Override
    public void addToHistory(ScreenGroup.HistoryEntry entry) {
        ((ScreenGroup) mParentGroup).addToHistory(entry);
    }
    
    @Override
    public void changeLastHistoryData(Object data) {
        ((ScreenGroup) mParentGroup).changeLastHistoryData(data);
    }

    @Override
    public void changeCurrentTransportData(final Object data) {
        ((ScreenGroup) mParentGroup).changeCurrentTransportData(data);
    }
}
