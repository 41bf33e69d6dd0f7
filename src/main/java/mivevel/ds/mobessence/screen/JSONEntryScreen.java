/*
 * Shows one JSON entry that mEntryData loads in the background, with a loader view while it loads.
 * onTransport sets the entry id and asks for a refresh, setData resets both flags and starts the
 * load with this screen as listener, and onEntryLoaded or onEnter, whichever runs last, calls
 * onDataSet, which hides the loader. The two flags are shared between the load callbacks and the
 * screen lifecycle, and leave interrupts a load still running.
 */
package mivevel.ds.mobessence.screen;

import mivevel.ds.mobessence.R;
import mivevel.ds.mobessence.data.JSONEntryLoader;
import mivevel.ds.mobessence.data.interfaces.JSONEntryDataInterface;
import mivevel.ds.mobessence.io.Communication;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntry;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WInteger;
import ds.framework.template.Template;

public abstract class JSONEntryScreen extends FramedScreen implements JSONEntryLoader.JSONEntryLoaderListener {

    /**
     * Drives the content_loader view's visibility through the "loader" template item.
     */
    protected final WBoolean mContentLoaderVisible = new WBoolean();
    /**
     * Set only in onEntryLoaded, so onEnter can tell whether the entry arrived before the screen
     * was entered.
     */
    protected final WBoolean mJSONEntryLoaded = new WBoolean(false);

    JSONEntryDataInterface mEntryData;
    
    public JSONEntryScreen(InterfaceScreenActivity in, int layoutId, JSONEntryDataInterface entryData) {
        super(in, layoutId);
        mForcedClearOnLeave = true;
        mEntryData = entryData;
    }

    @Override
    public void addToTemplate() {
        addTemplateItem(new Template.TItem(R.id.content_loader, mContentLoaderVisible, Template.VISIBLE_IF, "loader"));
        addTemplateItem(new Template.TItem(R.id.content_loader, new WInteger(R.drawable.x_loading_animation), Template.BACKGROUND_ANIMATION, "loader_animation"));
    }

    @Override
    public boolean onTransport(String from, Object data) {
        onEntryTransport(from, data);
        requestRefresh();
        return super.onTransport(from, data);
    }

    @Override
    public void setData() {
        mContentLoaderVisible.set(false);
        mJSONEntryLoaded.set(false);
        // The result comes back through onEntryLoaded or onFailure on this screen.
        mEntryData.loadJSONEntry(this);
        super.setData();
    }
    
    @Override
    protected void onDataSet() {
        mContentLoaderVisible.set(false);
        super.onDataSet();
    }
    
    @Override
    public void onEnter() {
        super.onEnter();
        // A load that finished before entering skipped onDataSet, so it runs here; otherwise the
        // loader is shown and both template items are refilled so the view picks up the flag.
        if (mJSONEntryLoaded.get() == true) {
            onDataSet();
        }
        else {
            mContentLoaderVisible.set(true);
            refillItem("loader");
            refillItem("loader_animation");
        }
    }
    
    protected boolean isEntryVisible() {
        return true;
    }
    
    protected void onEntryLoadFailure() {
    }
    
    @Override
    public void onEntryLoaded() {
        // With isEntryVisible false the entry counts as not loaded, so a later onEnter keeps
        // showing the loader.
        mJSONEntryLoaded.set(isEntryVisible());
        // Before entering, onDataSet is left to onEnter.
        if (mEntered) {
            onDataSet();
        }
    }
    
    @Override
    public void onFailure(int code) {
        // Every failure code reaches onEntryLoadFailure; only NO_CONNECTION also runs the
        // no-connection handling.
        if (code == Communication.NO_CONNECTION) {
            onNoConnection();
        }
        onEntryLoadFailure();
    }
    
    @Override
    public void leave() {
        mEntryData.interruptIfLoading();
        super.leave();
    }
    
    protected void onEntryTransport(String from, Object data) {
        // A CursorEntry's id is copied; any other data is cast to Integer, so another type fails
        // the cast.
        if (data instanceof CursorEntry) {
            mEntryData.getId().copy(((CursorEntry)data).id);
        }
        else {
            mEntryData.getId().set((Integer)data);
        }
    }
    
}
