package ds.framework.screen;

import android.view.View;

import ds.framework.app.InterfaceScreenActivity;

/**
 * A screen shown instead of its group's current screen, which stays entered underneath
 * (AbsScreenGroup.showReplacement / hideReplacement). Without a group it takes the activity's
 * content, as the splash screen does.
 */
public class Replacement extends Screen {

	public Replacement(InterfaceScreenActivity in, int layoutId) {
		super(in, layoutId);
	}
	
	/**
	 * The group's replacement is this screen itself, so it is not left when this one shows.
	 */
	@Override
	public void forgetReplacement() {
	}
	
	/**
	 * Shown while its root is visible and its group, if any, shows it as the replacement.
	 */
	@Override
	public boolean isShown() {
		// A replacement in a hidden group, or one its group has swapped out, counts as not shown
		// even when its root is visible.
		return mRoot != null && mRoot.getVisibility() == View.VISIBLE &&
				(mParentGroup == null || (mParentGroup.isShown() && mParentGroup.getReplacement() == this));
	}
}
