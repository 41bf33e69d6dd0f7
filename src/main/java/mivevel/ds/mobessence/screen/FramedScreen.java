/*
 * Adds page tracking and connection hooks to the framework's framed screen. After the base enter
 * runs, it reports a page view when both a tracking id setting and a page name are set, and on
 * connection validation it tells the hosting activity's updater before the base handling runs.
 */
package mivevel.ds.mobessence.screen;

import mivevel.ds.mobessence.GATracker;
import mivevel.ds.mobessence.Settings;
import mivevel.ds.mobessence.app.MobileEssenceActivity;
import mivevel.ds.mobessence.io.SequenceLoader;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;

public class FramedScreen extends ds.framework.screen.FramedScreen {

    /**
     * Page name sent as "/android/" plus this value, so "news" is tracked as "/android/news";
     * while null, no page view is sent.
     */
    public String mGAName;
	
    public FramedScreen(InterfaceScreenActivity in, int layoutId) {
        super(in, layoutId);
    }

    @Override
    public void enter() {
        super.enter();
        if (((Settings) Global.settings).GAId != null && mGAName != null) {
            GATracker.track(getContext(), "/android/" + mGAName, ((Settings) Global.settings).GAId);        	
        }
    }

    /**
     * Loader listeners made from this class send a lost connection to the enclosing screen's own
     * handler.
     */
    public abstract class OnScreenSequenceLoadedListener implements SequenceLoader.OnSequenceLoadedListener {
        
        public void onNoConnection() {
            FramedScreen.this.onNoConnection();
        }
    }

    @Override
    public void onConnectionValidated() {
        if (mIn instanceof MobileEssenceActivity) {
            ((MobileEssenceActivity)mIn).getUpdater().onConnectionValidated();
        }
        super.onConnectionValidated();
    }
}
