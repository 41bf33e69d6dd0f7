/*
 * Adds page tracking to the framework's subscreen and a loader listener for lost connections.
 * After the base enter runs, a page view is reported when both a tracking id setting and a page
 * name are set.
 */
package mivevel.ds.mobessence.screen;

import mivevel.ds.mobessence.GATracker;
import mivevel.ds.mobessence.Settings;
import mivevel.ds.mobessence.io.SequenceLoader;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.AbsScreen;

public class SubScreen extends ds.framework.screen.SubScreen {

    /**
     * Page name appended to "/android/" when tracking; while null, nothing is tracked.
     */
    public String mGAName;
	
    public SubScreen(ds.framework.screen.FramedScreen container, int layoutId, int containerFrameLayoutResId) {
        super(container, layoutId, containerFrameLayoutResId);
    }

    public SubScreen(InterfaceScreenActivity in, int layoutId) {
        super(in, layoutId);
    }

    @Override
    public void enter() {
        super.enter();
        if (((Settings) Global.settings).GAId != null && mGAName != null) {
            GATracker.track(getContext(), "/android/" + mGAName, ((Settings) Global.settings).GAId);        	
        }
    }

    public abstract class OnSubScreenSequenceLoadedListener implements SequenceLoader.OnSequenceLoadedListener {
        
        public void onNoConnection() {
            // A lost connection goes to the container screen when there is one, and otherwise to
            // this subscreen itself.
            AbsScreen parent = SubScreen.this.getContainerScreen();
            if (parent != null) {
                parent.onNoConnection();
            }
            else {
                SubScreen.this.onNoConnection();
            }
        }
    }
}
