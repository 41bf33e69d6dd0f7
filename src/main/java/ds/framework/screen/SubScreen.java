/*
 * Shows a screen inside a FrameLayout of another screen's layout. When built with a FramedScreen
 * container, createRoot finds the frame by id in the container's root and inflates or reattaches
 * its own root there. Image loading and visibility are then taken from the container; without a
 * container, the Screen behavior applies. When the screen has no parent group, transports and back
 * state are routed to the container screen.
 */
package ds.framework.screen;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.datatypes.Transport;
import ds.framework.io.ImageLoader;

public abstract class SubScreen extends Screen {
    
    protected FramedScreen mContainerScreen;
    
    protected int mContainerViewResId;
    
    protected FrameLayout mContainerView;
    
    /**
     * Constructor of SubScreen.
     * 
     * @param in Interface.
     */
    public SubScreen(InterfaceScreenActivity in, int layoutId) {
        super(in, layoutId);
    }
    
    /**
     * Uses the container's activity interface; the frame id is looked up only in createRoot, so
     * the container's root must exist by then.
     */
    public SubScreen(FramedScreen container, int layoutId, int containerFrameLayoutResId) {
        super(container.getIn(), layoutId);
        mContainerScreen = container;
        mContainerViewResId = containerFrameLayoutResId;
    }
    
    public Screen getContainerScreen() {
        // Without its own container, the screen asks the enclosing group; the cast expects any
        // parent group to be a SubScreenGroup.
        if (mContainerScreen == null && getParentGroup() != null) {
            return ((SubScreenGroup)getParentGroup()).getContainerScreen();
        }
        return mContainerScreen;
    }
    
	public FrameLayout getContainerFrameLayout() {
		return mContainerView;
	}
    
    @Override
    public void createRoot() {
        if (mContainerScreen == null) {
            super.createRoot();
        } else {
            final ViewGroup containerRoot = mContainerScreen.getRoot();
            assert containerRoot != null;
            mContainerView = (FrameLayout)containerRoot.findViewById(mContainerViewResId);
            assert mContainerView != null;
    
            // An existing root already in the frame is left alone; a root attached elsewhere is
            // moved into the frame.
            if (mRoot != null) {
                final ViewGroup rootParent = (ViewGroup)mRoot.getParent();
                if (rootParent != null) {
                    if (rootParent == mContainerView) {
                        return;
                    }
                    rootParent.removeView(mRoot);
                }
                mContainerView.addView(mRoot);
            } else {
                if (mParentGroup != null) {
                    assert mParentGroup.getContainer() == mContainerView;
                }
                // A new root is inflated against the frame and added to it; mFilled is reset so
                // the new view is filled.
                mRoot = (ViewGroup)inflate(mLayoutId, mContainerView);
                mContainerView.addView(mRoot);
                mFilled = false;
            }
        }
    }
    
    @Override
    public ImageLoader getImageLoaderInstance() {
        if (mContainerScreen == null) {
            return super.getImageLoaderInstance();
        }
        return mContainerScreen.getImageLoaderInstance();
    }
    
    @Override
    public boolean isShown() {
        if (mContainerScreen == null) {
            return super.isShown();
        } else {
            // Shown only when both the container and this screen report shown.
            return mContainerScreen.isShown() && super.isShown();
        }
    }
    
    @Override
    public void useTransport(AbsScreen from, Transport transport) {
        // With no parent group to navigate in, the container screen handles the transport, which
        // needs mContainerScreen to be set.
        if (getParentGroup() == null) {
            mContainerScreen.useTransport(from, transport);
        } else {
            super.useTransport(from, transport);
        }
    }
    
    @Override
    public boolean isGoingBack() {
        if (getParentGroup() == null) {
            return mContainerScreen.isGoingBack();
        } else {
            return super.isGoingBack();
        }
    }
    
    @Override
    public void recycle() {
        // mRoot is read before super.recycle runs so the same view can be detached afterwards;
        // only a screen outside any group removes its root from the frame itself.
        final ViewGroup root = mRoot;
        super.recycle();
        if (mParentGroup == null && mContainerView != null && root != null) {
            mContainerView.removeView(root);
        }
    }
    
}
