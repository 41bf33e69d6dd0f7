package ds.framework.dsabar;

import android.view.View;
import android.view.ViewGroup;

import ds.framework.app.ScreenActivity;
import ds.framework.dsabar.screen.ScreenGroup;
import ds.framework.screen.AbsScreenGroup;

/**
 * A {@link ScreenActivity} whose screens have a {@link DSABar} attached.
 * The screen must extend {@link ScreenGroup} and is set with {@link #setScreen(AbsScreenGroup)}.
 *
 */
public abstract class DSABarScreenActivity extends ScreenActivity implements DSABar.OnDSABarItemClickListener
{
	private DSABar mDSABar;
	
	/**
	 * Internal method to set a screen. Override this only if you really know what you are doing.
	 */
	@Override
	public void setScreen(AbsScreenGroup screen)
	{
		final View container = inflate(R.layout.dsabar_container, null);
		screen.setContainer((ViewGroup) container.findViewById(R.id.dsabar_container_content));
		mScreen = screen;
	}
	
	public DSABar getDSABar()
	{
		return mDSABar;
	}
	
	/**
	 * Sets the bar layout around the screen as content view and creates the {@link DSABar}.
	 */
	@Override
	public void setContentView()
	{		
		// setScreen must have run first, because the content root is the parent of the screen
		// container.
		final ViewGroup root = (ViewGroup) ((AbsScreenGroup) mScreen).getContainer().getParent();
		setContentView(root);
		// The bar is built after the content view is set, so its findViewById calls find the bar
		// views.
		mDSABar = new DSABar(this, root);
		onDSABarCreated(mDSABar);
	}
	
	@Override
	public void onOrientationChanged(int newOrientation)
	{
		super.onOrientationChanged(newOrientation);
		// This throws NullPointerException if it runs after onPause cleared the bar.
		mDSABar.onOrientationChanged(newOrientation);
	}
	
	public void onDSABarCreated(DSABar dsaBar)
	{
		
	}

	@Override
	public boolean onDSABarMenuItemClick(AbsDSABar.BarItem item)
	{
		// The screen must be a ScreenGroup, or the cast throws.
		return mScreen != null ? ((ScreenGroup)mScreen).onDSABarMenuItemClick(item) : false;
	}

	@Override
	public boolean onDSABarUpClick()
	{
		return mScreen != null ? ((ScreenGroup)mScreen).onDSABarUpClick() : false;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		mDSABar = null;
	}
}
