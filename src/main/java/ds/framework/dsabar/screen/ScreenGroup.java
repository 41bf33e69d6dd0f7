package ds.framework.dsabar.screen;

import android.view.ViewGroup;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.dsabar.AbsDSABar;
import ds.framework.dsabar.DSABar;
import ds.framework.dsabar.DSABarScreenActivity;
import ds.framework.dsabar.DSATopBar;
import ds.framework.screen.AbsScreen;

/**
 * Screen group with dsa bar behavior: passes bar clicks on to its current
 * screen and keeps the up button of the top bar in line with its history.
 * */
public abstract class ScreenGroup extends
	ds.framework.screen.ScreenGroup implements DSABar.OnDSABarItemClickListener {

	public ScreenGroup(InterfaceScreenActivity in) {
		super(in);
	}

	public ScreenGroup(InterfaceScreenActivity in, int containerResId) {
		super(in, containerResId);
	}

	public ScreenGroup(InterfaceScreenActivity in, ViewGroup container) {
		super(in, container);
	}

	@Override
	public void onEnter(AbsScreen from) {
		super.onEnter(from);
		final DSABarScreenActivity ac = (DSABarScreenActivity)mIn;
		DSATopBar topBar = ac.getDSABar().getTopBar();

		/* set bar up button according to number of screens in screen group */
		if (getParentGroup() == null && topBar != null) {
			topBar.setUpEnabled(getHistory().size() > 1);
		}
	}

	@Override
	public boolean onDSABarMenuItemClick(AbsDSABar.BarItem item) {
		AbsScreen currentScreen = getCurrentScreen();
		if (currentScreen instanceof DSABar.OnDSABarItemClickListener) {
			return ((DSABar.OnDSABarItemClickListener)currentScreen).onDSABarMenuItemClick(item);
		}
		return false;
	}

	@Override
	public boolean onDSABarUpClick() {
		AbsScreen currentScreen = getCurrentScreen();
		// The current screen gets the first chance to handle up; if it declines or is not a
		// listener, the group returns to its first screen. The click is always reported as
		// handled.
		if (!((currentScreen instanceof DSABar.OnDSABarItemClickListener &&
			   ((DSABar.OnDSABarItemClickListener)currentScreen).onDSABarUpClick())))
		{
			goBackToFirst();
		}
		return true;
	}
}
