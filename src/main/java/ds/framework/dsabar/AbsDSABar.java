/*
 * Shared base for the bars. It binds a bar widget to its owning DSABar, turns BarItems into
 * clickable ImageViews, and rebuilds the bar through fillBarView, which subclasses extend after
 * calling this version first. Property changes go through refill, which batches them into one
 * posted rebuild; item setters and layout changes rebuild at once. Item clicks run through
 * BarItem.onClick, which closes any open popup menu and then forwards to the owner DSABar.
 */
package ds.framework.dsabar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ds.framework.Global;
import ds.framework.dsabar.widget.DSABarWidget;

import java.util.ArrayList;

/**
 * Base class for a bottom or top bar
 *
 */
public abstract class AbsDSABar
{
	ViewGroup mBarView;
	protected Context mContext;
	DSABar mDSABar;
	int mBarWidth;
	DSABarMenuDialog mMenuDialog;
	/**
	 * True from a refill call until the posted rebuild runs, so repeated refills queue only one
	 * fillBarView.
	 */
	private boolean mIsDirty = false;
	boolean mVisible = true;
	boolean mContentVisible = true;
	
	public static final int DSABAR_HEIGHT = 48; // dips
	public static final int DSABAR_ICON_PADDING = 8; // dips

	public AbsDSABar(Context context, DSABar owner, ViewGroup barView)
	{
		mContext = context;
		mBarView = barView;
		// The bar view must be a DSABarWidget, or the cast throws ClassCastException; the widget
		// is given this bar so it can reach it.
		mDSABar = owner;
		((DSABarWidget)mBarView).setDSABar(this);
	}

	/**
	 * Called when nearly any property is changed.
	 */
	public void refill()
	{
		// For instance, three property changes before the posted runnable runs post it only once;
		// fillBarView clears the flag so the next change posts again.
		if(mIsDirty == false)
		{
			mIsDirty = true;

			mBarView.post(new Runnable()
			{
				@Override
				public void run()
				{
					fillBarView();
					mBarView.invalidate();
				}
			});
		}
	}

	public void hide(boolean animated)
	{
		mVisible = false;
		mBarView.setVisibility(View.GONE);
	}
	
	public void show(boolean animated)
	{
		mBarView.setVisibility(View.VISIBLE);
		mVisible = true;
	}
	
	public boolean isVisible()
	{
		return mVisible;
	}

	/**
	 * Fill the bar with its items.
	 */
	void fillBarView()
	{
		mIsDirty = false;
		// Reapplies mVisible on every rebuild, so a rebuild never shows a bar that was hidden.
		mBarView.setVisibility(mVisible == false ? View.GONE : View.VISIBLE);
	}

	public abstract AbsDSABar.BarItem addBarItem(int id, String title, int iconRes, int requestedIndex);
	public abstract void clear();
	abstract BarItem findItem(int id);
	
	public BarItem createBarItem(int id, String title, int iconRes)
	{
		return new BarItem(id, title, iconRes);
	}

	/**
	 * Responsible for creating or recycling existing icon view. Assignes or re-assigns all
	 * necessary tempfields to the icon view of the passed barItem.
	 */
	void ensureBarIcon(final AbsDSABar.BarItem item)
	{
		// A recycled view still attached to an earlier parent is detached first, because Android
		// rejects adding a view that already has a parent.
		if (item.iconView == null)
			item.iconView = createDSABarItemButton(item.iconRes);
		else if (item.iconView.getParent() != null)
			((ViewGroup) item.iconView.getParent()).removeView(item.iconView);

		item.iconView.setEnabled(item.enabled);
		item.iconView.setTag(item);
		item.iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Enabled is read at click time, so disabling an item also blocks its existing
					// listener; any failure is printed and swallowed.
					if (item.enabled)
						item.onClick();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	private ImageView createDSABarItemButton(int iconRes)
	{
		ImageView newBtn = new ImageView(mContext);

		newBtn.setBackgroundResource(R.drawable.dsabar_selector_item_backgroundcolor);
		newBtn.setImageResource(iconRes);
		newBtn.setScaleType(ImageView.ScaleType.CENTER);
		// With a dip multiplier of 2, the 8 dip padding becomes 16 pixels on each side.
		int padding = (int) (DSABAR_ICON_PADDING * Global.getDipMultiplier());
		newBtn.setPadding(padding, padding, padding, padding);

		return newBtn;
	}

	public void showPopupMenu(ArrayList<AbsDSABar.BarItem> items, String headertext, Integer headerIcon, boolean showIcons)
	{
		// A showing popup is dismissed before the new dialog is built, so only one is open at a
		// time.
		closeMenuDialog();

		mMenuDialog = new DSABarMenuDialog(mContext, false);
		mMenuDialog.setContent(items, showIcons);
		mMenuDialog.setTitle(headertext, headerIcon);
		mMenuDialog.show();
	}

	void onOrientationChanged(int newOrientation)
	{
		closeMenuDialog();
	}

	public void closeMenuDialog()
	{
		if (mMenuDialog != null && mMenuDialog.isShowing())
			mMenuDialog.dismiss();
	}

	public void onLayoutChanged(int left, int top, int right, int bottom)
	{
		// The width is stored before the synchronous rebuild so subclasses can lay items out
		// against it.
		mBarWidth = right - left;
		fillBarView();
	}

	public class BarItem
	{
		boolean visible = true;
		boolean enabled = true;
		final int id;
		final int iconRes;
		final String title;
		ImageView iconView;

		public BarItem(int id, String title, int iconRes)
		{
			this.id = id;
			this.title = title;
			this.iconRes = iconRes;
		}

		public int getId()
		{
			return id;
		}

		public void setEnabled(boolean enabled)
		{
			if(this.enabled != enabled)
			{
				this.enabled = enabled;
				fillBarView();
			}
		}

		public boolean isEnabled()
		{
			return enabled;
		}

		public void setVisible(boolean visible)
		{
			if(this.visible != visible)
			{
				this.visible = visible;
				fillBarView();
			}
		}

		public boolean isVisible()
		{
			return visible;
		}

		/**
		 * Here it only rebuilds and drops the icon view; subclasses take the item out of their
		 * list before calling this.
		 */
		public void remove()
		{
			fillBarView();
			this.iconView = null;
		}

		public void onClick()
		{
			// Closing first means a handler that opens a new menu does not have it closed
			// afterwards.
			closeMenuDialog();
			mDSABar.onDSABarMenuItemClick(this);
		}
	}
}
