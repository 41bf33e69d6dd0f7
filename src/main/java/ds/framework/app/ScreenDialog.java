/*
 * Wraps an Android Dialog around one AbsScreen, and takes inflation and orientation from the
 * AbsScreenActivity it was built with. A screen must be set before the dialog starts, because
 * onStart enters it. While started, the dialog is registered as the activity's current screen
 * dialog, and onStop clears that registration.
 */
package ds.framework.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import ds.framework.R;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.AbsScreenGroup;
import ds.framework.screen.ScreenGroup;

public abstract class ScreenDialog extends Dialog implements InterfaceScreenActivity{
	
	private AbsScreen mScreen;
	private ViewGroup mContainer;
	private AbsScreen mOpener;
	AbsScreenActivity mIn;
	
	public ScreenDialog(AbsScreenActivity context) {
		super(context);
		mIn = context;
	}
	
	protected ScreenDialog(AbsScreenActivity context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mIn = context;
	}
	
	public ScreenDialog(AbsScreenActivity context, int theme) {
		super(context, theme);
		mIn = context;
	}
	
	public AbsScreenActivity getIn(){
		return mIn;
	}

	public void setScreen(AbsScreen screen) {
		mScreen = screen;
	}
	
	public void setScreen(AbsScreenGroup screen) {
		mScreen = screen;
		// The container is inflated and made the content view only for the first group screen;
		// later group screens reuse it.
		if(mContainer == null){
			mContainer = (ViewGroup) inflate(R.layout.x_screengroup_container);
			setContentView(mContainer);
		}
	
		((ScreenGroup)mScreen).setContainer(mContainer);
	}
	
	public AbsScreen getScreen(){
		return mScreen;
	}

	@Override
	public void onStart() {
	    mIn.setCurrentScreenDialog(this);
		super.onStart();
		// The dialog is registered before the super call and the screen is entered after it, so
		// mScreen must be non-null by now.
		mScreen.enter();
	}
	
	public void dismissBy(Object by) {
		if(isShowing()){
			dismiss();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The screen is left here only when it still reports being shown.
		if(mScreen.isShown()){
		    mScreen.leave();
		}
		mIn.setCurrentScreenDialog(null);

	}

	@Override
	public int getOrientation() {
		return mIn.getOrientation();
	}

	@Override
	public View inflate(int resId) {
		return mIn.inflate(resId);
	}

	@Override
	public View inflate(int resId, ViewGroup root) {
		return mIn.inflate(resId, root);
	}
	
	public void setOpener(AbsScreen opener){
		mOpener = opener;
	}
	
	public AbsScreen getOpener(){
		return mOpener;
	}

	@Override
	public void dismiss() {
		// The screen is left before the dialog is taken down, ahead of onStop.
		mScreen.leave();
		super.dismiss();
	}
}
