/*
 * A ScreenGroup whose container view can come from another screen's layout. Given a FramedScreen,
 * ensureContainer looks up mLayoutId in that screen's root and uses the view as this group's
 * mRoot; without one, it falls back to createRoot from the base class.
 */
package ds.framework.screen;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import ds.framework.app.InterfaceScreenActivity;

public class SubScreenGroup extends ScreenGroup {
    
    protected FramedScreen mContainerScreen;
    
    /**
     * Constructor of SubScreenGroup.
     * 
     * @param in Interface.
     */
    public SubScreenGroup(InterfaceScreenActivity in) {
        super(in);
    }

    public SubScreenGroup(InterfaceScreenActivity in, int containerResId) {
        super(in, containerResId);
    }
    
    public SubScreenGroup(InterfaceScreenActivity in, ViewGroup container) {
        super(in, container);
    }
    
    public SubScreenGroup(FramedScreen container, int containerFrameLayoutResId) {
        super(container.getIn(), containerFrameLayoutResId);
        mContainerScreen = container;
    }
    
    @Override
    public void ensureContainer() {
        if (mContainerScreen == null) {
            super.createRoot();
        } else {
            final ViewGroup containerRoot = mContainerScreen.getRoot();
            // If the container's root is not built yet, mRoot is left unchanged.
            if (containerRoot != null) {
                mRoot = (FrameLayout)containerRoot.findViewById(mLayoutId);
                assert mRoot != null;
            }
        }
    }
    
    /**
     * Unlike SubScreen, there is no lookup through a parent group; this may return null.
     */
    public Screen getContainerScreen() {
        return mContainerScreen;
    }
}
