/*
 * Base for a screen with a sliding search panel. The left margin of the shadowed content container
 * is animated between a closed and an open value, beside a search container sized in createRoot.
 * toggleSearchContainer replaces the live content with a bitmap snapshot, starts mExpander and
 * posts this Runnable. run then steps the margin on each pass until the expander finishes, and
 * calls onSearchOpened or onSearchClosed. mSearchScreen and mLeftScreen are called directly by the
 * hooks and the header logic. A category picked while the panel is open is applied only after the
 * close animation ends.
 */
package com.mivevel.ilandguide_kohphangan_v2.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import mivevel.ds.mobessence.screen.FramedScreen;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.template.Template;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.datatypes.WString;
import ds.framework.widget.Expander;

import java.util.ArrayList;

abstract public class AbsSearchPaneledContainer extends FramedScreen implements Runnable, SearchContainerScreenInterface {
	private final WString mHeader = new WString();
	
	protected boolean mSearchOpen = false;
	/**
	 * Category chosen while the panel is open; onSearchClosed applies it once the close slide has
	 * finished.
	 */
	private String mNewCategory;
	/**
	 * Blocks new toggles while a slide is running; removeAnimation clears it.
	 */
	private boolean mIsAnimating;
	private final Expander mExpander = new Expander();
	protected SearchScreenInterface mSearchScreen;
	protected FilterableListScreenInterface mLeftScreen;
	private static final int SEARCH_WIDTH_MINUS = 56;
	private float mSearchWidth;
	private static final int SEARCH_SHADOW_WIDTH = 8;
	private int mMinMargin;
	private int mMaxMargin;
	private int mMarginAt;
	protected float mScreenWidth;

	public AbsSearchPaneledContainer(InterfaceScreenActivity in, int resId) {
		super(in, resId);
		// If the width lookup throws, mScreenWidth stays 0 and every width in createRoot is
		// derived from 0.
		try {
			mScreenWidth = Global.getScreenWidth();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mForcedClearOnLeave = true;
	}
	
	@Override
	public void addToTemplate() {
		addTemplateItem(new Template.TItem(R.id.btn_search, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSearchContainer();
			}
		}));
		final Boolean SET = true;
		addTemplateItem(new Template.TItem(R.id.tv_header,SET,Template.FONT_TYPEWRITER_SERIAL_BOLD));
		addTemplateItem(new Template.TItem(R.id.tv_header, mHeader, Template.TEXT, "text header"));
		super.addToTemplate();
	}
	
	@Override
	public void createRoot() {
		super.createRoot();
		// Example with mScreenWidth 480 and dip multiplier 1.5: the search width is 480 - 84 =
		// 396, mMinMargin is -12 and mMaxMargin is 384. The shadowed container gets a width of
		// 492, so at margin -12 its right edge lands at 480.
		mSearchWidth = mScreenWidth - SEARCH_WIDTH_MINUS * Global.getDipMultiplier();
		mMinMargin = -(int)(SEARCH_SHADOW_WIDTH * Global.getDipMultiplier());
		mMaxMargin = (int)mSearchWidth+mMinMargin;
		// A rebuilt root keeps the current panel state, so a panel left open stays open.
		mMarginAt = mSearchOpen ? mMaxMargin : mMinMargin;
		
		finalizeContainer(R.id.container_search, (int)mSearchWidth);
		finalizeContainer(R.id.container_content_w_shadow, (int)mScreenWidth - mMinMargin);
		finalizeContainer(R.id.container_content, (int)mScreenWidth);
		finalizeContainer(R.id.container_left, (int)mScreenWidth);
	}

	protected void finalizeContainer(int resId, int width) {
		View v = findViewById(resId);
		ViewGroup.LayoutParams p = v.getLayoutParams();
		p.width = width;
		v.setLayoutParams(p);
	}
	
	@Override
	public void fill() {
		super.fill();
		setContentContainerMargin(mMarginAt);
		refreshHeader();
	}
	
	@Override
	public void leave() {
		// Forces the closed state and removes any snapshot view, so leaving never keeps a
		// half-finished slide.
		removeAnimation(true);
		super.leave();
	}
	
	@Override
	public boolean onGoBack() {
		// While the panel is open, Back closes it and returns false instead of delegating to the
		// superclass.
		if (mSearchOpen) {
			toggleSearchContainer();
			return false;
		} else {
			return super.onGoBack();
		}
	}
	
	private void setContentContainerMargin(final int margin) {
		View view = findViewById(R.id.container_content_w_shadow);
		if (view != null) {
			RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)view.getLayoutParams();
			rllp.leftMargin = margin;
			view.setLayoutParams(rllp);
		}
	}
	
	private void toggleSearchContainer() {
		// Taps during a slide are ignored; the before hooks run while mSearchOpen still holds the
		// old state.
		if (mIsAnimating)
			return;
		
		if (mSearchOpen) {
			beforeClose();
		} else {
			beforeOpen();
		}
		
		mIsAnimating = true;
		mContainer = findViewById(R.id.container_content);
		if (mContainer != null) {
			if (mExpander.isFinished()) {
	    		if (mMovedContainer == null) {
	    			try {
		    			mContainer.setDrawingCacheEnabled(true);
	
		    	        // move a bitmap snapshot of the content instead of the live views
		    	        Bitmap d = mContainer.getDrawingCache();
		    	        if (d != null) {
		    	            Bitmap bitmap = Bitmap.createBitmap(d.getWidth(),d.getHeight(),Bitmap.Config.ARGB_8888);
		    	            Canvas c = new Canvas(bitmap);
		    	            c.drawBitmap(d, 0, 0, null);
		    	            
		    	            mContainer.setVisibility(View.GONE);
		    	            ViewGroup vgParent = (ViewGroup)mContainer.getParent();
		    	            View view = inflate(R.layout.cached_container);
		    	            view.setLayoutParams(mContainer.getLayoutParams());
		    	            view.setBackgroundDrawable(
		    	            		new BitmapDrawable(getContext().getResources(), bitmap));
		    	            vgParent.addView(view);
		    	            view.setOnClickListener(new View.OnClickListener() {
		    					@Override
		    					public void onClick(View v) {
		    						toggleSearchContainer();
		    					}
		    				});
		    	            mMovedContainer = view;
		    	        } else {
		    	        	mMovedContainer = mContainer;
		    	        }
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    				mMovedContainer = mContainer;
	    			}
	    		}
		        
				// Slides from the current margin to the other end. mSearchOpen flips right after,
				// so run already sees the target state.
				mExpander.start(
						mMarginAt,
						mSearchOpen ? mMinMargin : mMaxMargin, 
						600);
		        mMovedContainer.post(this);
		        mSearchOpen = !mSearchOpen;
			}
		}
	}
	
	// main thread
	@Override
	public void run() {
		// compute returns true while the slide is still running; each pass sets the margin and
		// reposts to the moved view.
		if (mContainer != null && mMovedContainer != null && mExpander.compute()) {
			setContentContainerMargin(mMarginAt=mExpander.getPos());
			mMovedContainer.post(this);
		} else {
			try {
				setContentContainerMargin(mMarginAt=mExpander.getPos());
				removeAnimation(false);
				if (mSearchOpen)
					onSearchOpened();
				else
					onSearchClosed();
			} catch (Exception e) {
			}
		}

	}
	
	private void removeAnimation(boolean skipRun) {
		// When an opening slide ends (skipRun false, mSearchOpen true), the snapshot stays in
		// place. Only a close, or the forced call from leave, restores the live container.
		if (mContainer != null && (skipRun || !mSearchOpen)) {
			mSearchOpen = false;
			mContainer.setVisibility(View.VISIBLE);
			if (mMovedContainer != null && mMovedContainer != mContainer) {
				ViewGroup parent = (ViewGroup)mMovedContainer.getParent();
				parent.removeView(mMovedContainer);
			}
			mMovedContainer = null;
		}
		mIsAnimating = false;
	}
	
	private View mContainer;
	private View mMovedContainer;
	
	public void setHeader(String header) {
		mHeader.set(header);
		// Before the screen is filled, only the value is stored.
		if (mFilled) {
			refillItem("text header");
		}
	}
	
	@Override
	public ArrayList<String> getCategories() {
		return mLeftScreen.getCategories();
	}
	
	@Override
	public void selectCategoryAndClose(String category) {
		if (mSearchOpen) {
			mNewCategory = category;
			toggleSearchContainer();
		}
	}
    
    protected void beforeOpen() {
    	mSearchScreen.beforeOpen();
	}
    
    protected void beforeClose() {
    	Common.closeKeyboard(getContext(), getRoot());
	}
    
    protected void onSearchOpened() {
	}

	protected void onSearchClosed() {
		mSearchScreen.onClosed();
		// Applies the category picked in selectCategoryAndClose, then clears it so a later plain
		// close does not apply it again.
		if (mNewCategory != null) {
			mLeftScreen.newCategoryFilter(mNewCategory);
			mLeftScreen.refresh();
			refreshHeader();
			mNewCategory = null;
		}
	}
	
	private void refreshHeader() {
		try {
			// While the left screen is searching, the search button is marked selected and the
			// title is swapped for the searching icon. Any exception leaves the header as it was.
			boolean searching = mLeftScreen.isSearching();
			findViewById(R.id.btn_search).setSelected(searching);
			findViewById(R.id.tv_header).setVisibility(searching ? View.GONE : View.VISIBLE);
			findViewById(R.id.iv_header_searching).setVisibility(searching ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			
		}	
	}
}
