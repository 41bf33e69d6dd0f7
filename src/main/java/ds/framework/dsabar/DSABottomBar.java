package ds.framework.dsabar;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Represents the action bar at the bottom of the screen
 *
 */
public class DSABottomBar extends AbsDSABar
{
	private final ArrayList<BarItem> mBarItems = new ArrayList<BarItem>();
	
	public DSABottomBar(Context context, DSABar owner, ViewGroup barView)
	{
		super(context, owner, barView);
		// The bottom bar starts hidden until it is shown.
		mVisible = false;
		fillBarView();
	}

	public BarItem addBarItem(int id, String title)
	{
		return addBarItem(id, title, 0, mBarItems.size());
	}
	
	public BarItem addBarItem(int id, String title, int iconRes)
	{
		return addBarItem(id, title, iconRes, mBarItems.size());
	}

	/**
	 * Adds an item to the bottom bar.
	 *
	 * @param id the id used to trigger the click callback
	 * @param title the title of the item
	 * @param iconRes the icon resource
	 * @param requestedIndex the index to insert the item at, 0 to n
	 * @return the {@link BarItem} just created
	 */
	@Override
	public BarItem addBarItem(int id, String title, int iconRes, int requestedIndex)
	{
		final BarItem item = new BarItem(id, title, iconRes);
		// The index must be between 0 and the item count, or ArrayList throws
		// IndexOutOfBoundsException.
		mBarItems.add(requestedIndex, item);
		refill();
		return item;
	}

	@Override
	public void clear()
	{
		mBarItems.clear();
		refill();
	}

	/**
	 * Fills the current widget with buttons for each of the bottom bar
	 * menu items.
	 */
	@Override
	void fillBarView()
	{
		super.fillBarView();

		// All children are removed and only visible items are added again, each with equal weight,
		// so they share the bar width evenly.
		mBarView.removeAllViews();
		for (BarItem item : mBarItems)
		{
			if(item.visible)
			{
				ensureBarIcon(item);
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				lp.weight = 1.0f;
				mBarView.addView(item.iconView, -1, lp);
			}
		}
	}
	
	@Override
	BarItem findItem(int id)
	{
		for(BarItem item : mBarItems)
			if(item.id == id)
				return item;
		
		return null;
	}
	
	class BarItem extends AbsDSABar.BarItem
	{
		public BarItem(int id, String title, int iconRes) 
		{
			super(id, title, iconRes);
		}
		
		@Override
		public void remove()
		{
			// The item leaves the list before the refill, so the refill no longer shows it.
			mBarItems.remove(this);
			super.remove();
		}
	}
}
