/*
 * Builds the top, bottom and search bars from child views of one container, found by id. While the
 * bar is enabled, it forwards up and item clicks to the owning activity.
 */
package ds.framework.dsabar;

import android.view.ViewGroup;

import ds.framework.Global;

/**
 * Holds the top, bottom and search bars of a screen and forwards
 * their clicks to the activity.
 *
 */
public class DSABar
{
	final DSASearchBar mSearchBar;
	final DSATopBar mTopBar;
	final DSABottomBar mBottomBar;
	boolean mBarEnabled = true;
	final DSABarScreenActivity mIn;

	public DSABar(DSABarScreenActivity in, ViewGroup containerView)
	{
		mTopBar = new DSATopBar(in, this, (ViewGroup) containerView.findViewById(R.id.dsa_topbar));
		mBottomBar = new DSABottomBar(in, this, (ViewGroup) containerView.findViewById(R.id.dsa_bottombar));
		mSearchBar = new DSASearchBar(in, this, (ViewGroup) containerView.findViewById(R.id.dsa_searchbar));
		mIn = in;
	}
	
	/**
	 * Gives null when there is no current activity or it is not a DSABarScreenActivity, since the
	 * exception is caught.
	 */
	public static DSABar getInstance()
	{
		DSABar temp = null;
		
		try
		{
			temp = ((DSABarScreenActivity)Global.getCurrentActivity()).getDSABar();
		}
		catch(Exception e)
		{
			
		}
		
		return temp;
	}

	public DSATopBar getTopBar()
	{
		return mTopBar;
	}

	public DSABottomBar getBottomBar()
	{
		return mBottomBar;
	}

	public DSASearchBar getSearchBar()
	{
		return mSearchBar;
	}
	
	public void setEnabled(boolean enabled)
	{
		// While false, goUp and item clicks are dropped before they reach the activity.
		mBarEnabled = enabled;
	}

	public void goUp()
	{
		if (mBarEnabled)
			mIn.onDSABarUpClick();
	}

	public void onDSABarMenuItemClick(AbsDSABar.BarItem item)
	{
		// Item clicks are also dropped while no activity is current.
		if (mBarEnabled && Global.getCurrentActivity() != null)
			mIn.onDSABarMenuItemClick(item);
	}

	public void setTitle(int titleRes)
	{
		mTopBar.setTitle(titleRes);
	}

	public void setTitle(String title)
	{
		mTopBar.setTitle(title);
	}

	public void setSubtitle(int subtitleRes)
	{
		mTopBar.setSubtitle(subtitleRes);
	}

	public void setSubtitle(String subtitle)
	{
		mTopBar.setSubtitle(subtitle);
	}

	public void onOrientationChanged(int newOrientation)
	{
		// Only the top and bottom bars are told; in the base class this closes any popup menu they
		// have open.
		mTopBar.onOrientationChanged(newOrientation);
		mBottomBar.onOrientationChanged(newOrientation);
	}

	public interface OnDSABarItemClickListener
	{
		boolean onDSABarMenuItemClick(AbsDSABar.BarItem item);
		boolean onDSABarUpClick();
	}
}
