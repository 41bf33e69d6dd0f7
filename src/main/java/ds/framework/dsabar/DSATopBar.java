package ds.framework.dsabar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ds.framework.Global;

import java.util.ArrayList;

public class DSATopBar extends AbsDSABar {

	private boolean      mUpEnabled = true;
	private boolean      mAppIconEnabled = true;
	private boolean      mOverflowNeeded = false;
	private final ArrayList<AbsDSABar.BarItem> mOverflowItems =
		new ArrayList<AbsDSABar.BarItem>();
	private final ArrayList<AbsDSABar.BarItem> mItemsWithIcon =
		new ArrayList<AbsDSABar.BarItem>();
	private final ArrayList<AbsDSABar.BarItem> mOverflowOnly =
		new ArrayList<AbsDSABar.BarItem>();


	private View mBtnUp;
	private View mAppIcon;
	private TextView mTitleView;
	private TextView mSubtitleView;
	private LinearLayout mIconContainer;
	private View mBtnOverflow;

	/**
	 * Current limit of icons that could be fit into icon container of
	 * the top bar. If overflow is needed limit will be smaller than
	 * max number of icons we can fit as we need one slot to place
	 * button to open overflow menu.
	 * */
	private int mIconLimit;
	private boolean mOverflowHasIcons = false;

	public DSATopBar( Context context,
					DSABar parentDsaBar,
					ViewGroup barContainer ) {
		super( context, parentDsaBar, barContainer );

		addViewsAndIcons();
	}
	
	public AbsDSABar.BarItem addBarItem( int itemId, String label ) {
		// Appends to the end of the overflow-only list.
		return addBarItem( itemId, label, 0, mOverflowOnly.size() );
	}
	public AbsDSABar.BarItem addBarItem( int itemId, String label, int iconRes) {
		// The default position is the end of the list the item falls into: the overflow-only list
		// when iconRes is 0, else the icon list.
		return addBarItem( itemId, label, iconRes, iconRes == 0 ?
									mOverflowOnly.size() : mItemsWithIcon.size());
	}

	/**
	 * iconRes 0 means the item can only appear in the overflow menu. The position must be valid
	 * for the chosen list, and the bar is refilled on every add.
	 */
	@Override
	public AbsDSABar.BarItem addBarItem( int itemId, String label, int iconRes, int position) {
		BarItem item = new BarItem(itemId, label, iconRes);
		if (iconRes == 0) {
			mOverflowOnly.add( position, item );
		} else {
			mItemsWithIcon.add( position, item );
		}
		refill();
		return item;
	}

	@Override
	public void clear() {
		mItemsWithIcon.clear();
		mOverflowOnly.clear();
		refill();
	}

	
	public void setUpEnabled( boolean enabled ) {
		mUpEnabled = enabled;
		// Before the views are inflated only the flag is stored; addViewsAndIcons applies it
		// later. INVISIBLE keeps the arrow's space so the icon and title do not shift.
		if (mBtnUp != null) {
			mBtnUp.setVisibility( enabled ? View.VISIBLE : View.INVISIBLE );
			View realBtnUp = mBarView.findViewById( R.id.dsabar_topbar_btn_back );
			// The click handling sits on a different view from the arrow, so it is switched off
			// separately when up is disabled.
			realBtnUp.setOnClickListener( mUpEnabled ? new View.OnClickListener() {
				public void onClick(View v) {
					mDSABar.goUp();
				}
			} : null );
			realBtnUp.setClickable( mUpEnabled );
			realBtnUp.setFocusable( mUpEnabled );
		}
	}
	
	public void setAppIconEnabled( boolean enabled ) {
		mAppIconEnabled = enabled;
		mAppIcon.setVisibility( enabled ? View.VISIBLE : View.GONE );
	}

	public void setAppIconResource( int res ) {
		mAppIcon.setBackgroundResource( res );
	}

	void setTitle( int textRes ) {
		mTitleView.setText( textRes );
	}

	void setTitle( String text ) {
		mTitleView.setText( text );
	}

	void setSubtitle( int textRes ) {
		// 0 hides the subtitle and is no text to set.
		mSubtitleView.setVisibility( textRes == 0 ? View.GONE :
									 View.VISIBLE );
		if ( textRes != 0 ) mSubtitleView.setText( textRes );
	}

	void setSubtitle( String text ) {
		mSubtitleView.setVisibility( text == null ? View.GONE :
									 View.VISIBLE );
		mSubtitleView.setText( text );
	}

	protected void addViewsAndIcons() {
		// Rebuilding drops any previously inflated top bar so only one is ever shown.
		if (mBarView.getChildCount() > 0) {
			mBarView.removeAllViews();
		}

		float dp = Global.getDipMultiplier();
		/* inflate the bar top_bar from the resources */
		View topbar = View.inflate(mContext, R.layout.dsabar_topbar, null);
		mBarView.addView( topbar, 0,
						  new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
													  (int)(DSABAR_HEIGHT * dp)));
		mBtnUp = topbar.findViewById(R.id.dsabar_topbar_back_arrow);
		// Reapplies state stored before inflation to the new views.
		setUpEnabled( mUpEnabled );

		mAppIcon = topbar.findViewById(R.id.dsabar_topbar_app_icon);
		setAppIconEnabled( mAppIconEnabled );

		mTitleView = (TextView) topbar.findViewById(R.id.dsabar_topbar_title);
		mSubtitleView = (TextView) topbar.findViewById(R.id.dsabar_topbar_subtitle);
		mIconContainer = (LinearLayout) topbar.findViewById(R.id.dsabar_topbar_container_icon);

		mBtnOverflow = topbar.findViewById( R.id.dsabar_topbar_overflow_icon );
		mBtnOverflow.setVisibility( mOverflowNeeded ? View.VISIBLE : View.GONE );
		mBtnOverflow.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOverflowMenu();
			}
		});
		// Icon slots are computed from the full screen width, not the measured width of the bar.
		mBarWidth = (int) Global.getScreenWidth();

		fillBarView();
	}

	/**
	 * Used to check if all icon actions could be fit into icon
	 * container based on overall number of icons.
	 */
	protected boolean checkIconLimit() {
		// Reset first so countIconLimit computes the full limit; the slot for the overflow button
		// is taken off below only once overflow is known to be needed.
		mOverflowNeeded = false; 
		countIconLimit();
		// More icon items than slots: one slot goes to the overflow button and the caller must
		// move the extra items into the overflow menu.
		if (mItemsWithIcon.size() > mIconLimit) {
			/* need to show overflow */
			mOverflowNeeded = true;
			mIconLimit--;
			return false;
		} else if (mOverflowOnly.size() > 0) {
			mOverflowNeeded = true;
			mIconLimit--;
			return (mItemsWithIcon.size() <= mIconLimit);
		}
		return true;
	}

	/**
	 * Calculate number of actions we can fit into the bar depending
	 * on bar width. Based on 1/2 (half) of screen width.
	 */
	private void countIconLimit() {
		float dp = Global.getDipMultiplier();
		float iconWidth = 48 * dp;
		// Half the screen width is given to icons; with 48dp icons at a 2.0 multiplier on a 720px
		// screen, 360 / 96 floors to 3 slots.
		float barFreeSpace = mBarWidth / 2;

		mIconLimit = (int)Math.floor( barFreeSpace / iconWidth );
		if (mOverflowNeeded) {
			/* need to show tap for more icon */
			mIconLimit--;
		}
	}

	@Override
	void fillBarView() {
		super.fillBarView();

		mIconContainer.removeAllViews();

		// The overflow list is rebuilt on every fill; the menu dialog reads it when the overflow
		// button is tapped.
		mOverflowItems.clear();
		int totalIcons = 0;
		// A true result places every visible icon item in the bar; a false result caps them at
		// mIconLimit and sends the rest to the overflow list.
		boolean iconLimit = checkIconLimit();
		// The limit counts all icon items, including hidden ones, so hidden items can still push
		// visible ones into the overflow menu.
		for (AbsDSABar.BarItem item : mItemsWithIcon) {
			if (!item.isVisible()) {
				continue;
			}
			if (iconLimit) {
				addBarIcon(item);
			} else {
				if (totalIcons < mIconLimit) {
					addBarIcon(item);
					totalIcons += 1;
				} else {
					addOverflowItem(item);
				}
			}
		}
		for (AbsDSABar.BarItem item : mOverflowOnly) {
			if (item.isVisible()) {
				addOverflowItem(item);
			}
		}
		// Set after both loops because addOverflowItem may turn overflow on even after
		// checkIconLimit left it off; with every item hidden or placed, the menu would be empty.
		mOverflowNeeded = mOverflowNeeded && !mOverflowItems.isEmpty();
		mBtnOverflow.setVisibility( mOverflowNeeded ? View.VISIBLE : View.GONE );

	}

	@Override
	public AbsDSABar.BarItem findItem( int itemId ) {
		for (AbsDSABar.BarItem item : mItemsWithIcon) {
			if (item.id == itemId) {
				return item;
			}
		}
		for (AbsDSABar.BarItem item : mOverflowOnly) {
			if (item.id == itemId) {
				return item;
			}
		}
		return null;
	}

	private void addBarIcon(AbsDSABar.BarItem item) {
		ensureBarIcon(item);
		mIconContainer.addView(item.iconView);
	}

	private void addOverflowItem(AbsDSABar.BarItem item) {
		mOverflowNeeded = true;
		mOverflowItems.add(item);
	}

	private void showOverflowMenu(){
		closeMenuDialog();
		mMenuDialog = new DSABarMenuDialog(mContext, true);
		mMenuDialog.setContent(mOverflowItems, mOverflowHasIcons);
		mMenuDialog.show();
	}

	/**
	 * Removal takes the item out of the list chosen by its iconRes, the same rule addBarItem uses.
	 */
	class BarItem extends AbsDSABar.BarItem {

		public BarItem(int id, String text, int iconRes) {
			super(id, text, iconRes);
		}

		@Override
		public void remove() {
			if (iconRes == 0) {
				mOverflowOnly.remove(this);
			} else {
				mItemsWithIcon.remove(this);
			}
			super.remove();
		}
	}
}
