/*
 * Keeps one expandable option row of a detailed search screen in step with the user's choice: it
 * repaints the sub-option backgrounds and slides the row open or shut. select and select2 store
 * the choice, repaint through showSelected or showSelected2, and then call toggle. toggle starts
 * the Expander and posts this object to the screen root. Each run call then steps the Expander,
 * sets the mask height and the container margin, and reposts until compute returns false. While
 * mIsAnimating is set, input is ignored. reset clears that flag and takes the open state from the
 * selection.
 */
package com.mivevel.ilandguide_kohphangan_v2.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivevel.ilandguide_kohphangan_v2.R;
import com.mivevel.ilandguide_kohphangan_v2.screen.SearchDetailedScreen;

import ds.framework.Global;
import ds.framework.datatypes.WInteger;
import ds.framework.widget.Expander;

public class SearchOptionPanel implements Runnable {
	/**
	 * Height of the revealed row in dip. It is multiplied by Global.getDipMultiplier() to get
	 * pixels, so density 2 gives 112 px.
	 */
	private static final float UNDERROW_HEIGHT = 56;
	SearchDetailedScreen mIn;
	String mType;
	
	/**
	 * Chosen sub-option, counted from 1. Zero means none, which hides the remove button and
	 * collapses the row.
	 */
	public int selected = 0;
	public int approved = 0;
	/**
	 * Second, less/more choice used by the typed panels: 1 is less and 2 is more.
	 */
	public int selected2 = 2;
	public int approved2 = 2;
	/**
	 * Holds one drawable per sub-option at index selected-1; showSelected switches each one
	 * between the normal selector and the selected drawable.
	 */
	public WInteger[] backgrounds;
	public WInteger[] backgrounds2;
	
	/**
	 * Set while the Expander runs; select, select2 and toggle do nothing until run or reset clears
	 * it.
	 */
	private boolean mIsAnimating = false;
	private boolean mIsOpen = false;
	private final Expander mExpander = new Expander();
	public int resBtnRemove;
	public int resPanel;
	public int resMask;
	int mPanelId;
	
	/**
	 * Generic panel of two buttons, with and without, whose views are looked up inside the panel
	 * view at panelId.
	 */
	public SearchOptionPanel(SearchDetailedScreen in, int panelId) {
		mIn = in;
		mType = "other";
		mPanelId = panelId;
		backgrounds = new WInteger[2];
		resPanel = R.id.panel;
		resMask = R.id.mask;
		resBtnRemove = R.id.btn_remove;
		for(int i = 0; i < backgrounds.length; i++) {
			backgrounds[i] = new WInteger(R.drawable.selector_search_suboption);
		}
    }
	
	/**
	 * The type sets how many sub-options there are and which container, mask and remove-button ids
	 * on the screen belong to the panel; distance has no less/more pair.
	 */
	public SearchOptionPanel(SearchDetailedScreen in, String type) {
		mIn = in;
		mType = type;
		
		if("distance".equals(mType)) {
			backgrounds = new WInteger[4];
			resBtnRemove = R.id.btn_remove_distance;
			resPanel = R.id.container_option_distance;
			resMask = R.id.mask_option_distance;
			backgrounds2 = new WInteger[0];
		} else if("quality".equals(mType)) {
			backgrounds = new WInteger[3];
			resBtnRemove = R.id.btn_remove_quality;
			resPanel = R.id.container_option_quality;
			resMask = R.id.mask_option_quality;
			backgrounds2 = new WInteger[2];
		} else if("price".equals(mType)) {
			backgrounds = new WInteger[3];
			resBtnRemove = R.id.btn_remove_price;
			resPanel = R.id.container_option_price;
			resMask = R.id.mask_option_price;
			backgrounds2 = new WInteger[2];
		} else if("crowd".equals(mType)) {
			backgrounds = new WInteger[3];
			resBtnRemove = R.id.btn_remove_crowd;
			resPanel = R.id.container_option_crowd;
			resMask = R.id.mask_option_crowd;
			backgrounds2 = new WInteger[2];
		}
		
		for(int i = 0; i < backgrounds.length; i++) {
			backgrounds[i] = new WInteger(R.drawable.selector_search_suboption);
		}
		
		for(int i = 0; i < backgrounds2.length; i++) {
			backgrounds2[i] = new WInteger(R.drawable.selector_search_suboption);
		}
    }
	
	public void resetSelected() {
		selected = 0;
    }
	
	public void resetSelected2() {
		selected2 = 1;
    }
	
	public void select(int which) {
		if(!mIsAnimating) {
    		selected = which;
    		showSelected();
    		toggle(selected!=0);
    	}
	}
	
	public void select2(int which) {
		if(!mIsAnimating) {
    		selected2 = which;
    		showSelected2();
    		toggle(selected!=0);
    	}
	}
	
	/**
	 * Clears the animating flag and takes the open state from the selection without moving any
	 * view.
	 */
	public void reset() {
		mIsAnimating = false;
    	mIsOpen = (selected != 0);
	}
	
	/**
	 * Typed panels redraw each option by asking the screen to refill the item keyed by type and
	 * index, such as "price 2". The method ends by snapping the row fully open or shut without
	 * animating.
	 */
	public void showSelected() {
		for(int i = 1; i <= backgrounds.length; i++) {
			backgrounds[i-1].set(i != selected ? R.drawable.selector_search_suboption : R.drawable.search_suboption_selected);
			if("other".equals(mType)) {
				View v = findViewById(i == 1 ? R.id.btn_with : R.id.btn_without);
				v.setBackgroundResource(backgrounds[i-1].get());
			} else {
				mIn.refillItem(mType + " " + i);
			}
		}
		
		findViewById(resBtnRemove).setVisibility(selected == 0 ? View.GONE : View.VISIBLE);
		setPanelPosition(resPanel, resMask,selected == 0 ? 0 : (int)(UNDERROW_HEIGHT * Global.getDipMultiplier()));
	}
	
	public void showSelected2() {
		for(int i = 1; i <= backgrounds2.length; i++) {
			backgrounds2[i-1].set(i != selected2 ? R.drawable.selector_search_suboption : R.drawable.search_suboption_selected);
			// Keys are "<type> less" when i is 1 and "<type> more" when i is 2.
			mIn.refillItem(mType + " " + (i == 1 ? "less" : "more"));
		}
		
		findViewById(resBtnRemove).setVisibility(selected == 0 ? View.GONE : View.VISIBLE);
		setPanelPosition(resPanel, resMask,selected == 0 ? 0 : (int)(UNDERROW_HEIGHT * Global.getDipMultiplier()));
	}

    /**
     * Runs only when no animation is running and the requested state differs from the current one.
     * Opening with nothing chosen selects the first option. The Expander moves from 0 to full
     * height, or back, with 600 as its duration.
     */
    public void toggle(boolean open) {
    	if(!mIsAnimating && mIsOpen != open) {
    		if(open && selected == 0) {
    			selected = 1;
    		}
    		if(selected2 == 0) {
    			selected2 = 2;
    		}
    		mIsAnimating = true;
    		mIsOpen = open;
            mExpander.start(open ? 0 : (int)(UNDERROW_HEIGHT * Global.getDipMultiplier()), open ? (int)(UNDERROW_HEIGHT * Global.getDipMultiplier()) : 0, 600 );
            try {
            	mIn.getRoot().post( this );
    		} catch (Exception e) {}
    	}
    }
    
    private void setAnimationPosition(int viewRes,int maskRes){
		setPanelPosition(viewRes, maskRes, mExpander.getPos());
    }
    
    /**
     * p is the visible height in pixels. The mask gets height p and the container is raised by the
     * full row height minus p, so at density 2 a p of 0 gives a top margin of -112 and a p of 112
     * gives 0.
     */
    private void setPanelPosition(int viewRes,int maskRes, int p) {
		setHeight(findViewById(maskRes), p);
		View container = findViewById(viewRes);
		setTopMargin(container, p - (int)(UNDERROW_HEIGHT * Global.getDipMultiplier()));
    }
    
    private void setHeight( View v, int h ) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.height = h;
		v.setLayoutParams( lp );
	}
    
	/**
	 * The cast handles only LinearLayout and RelativeLayout parents.
	 */
	private void setTopMargin( View v, int m ) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if(lp instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lpl = (LinearLayout.LayoutParams)lp;
			lpl.topMargin = m;
		} else {
			RelativeLayout.LayoutParams lpl = (RelativeLayout.LayoutParams)lp;
			lpl.topMargin = m;
		}
		v.setLayoutParams( lp );
	}

	/**
	 * Advances the slide by one animation frame.
	 */
	@Override
	public void run() {
		View container = findViewById(resPanel);
		boolean stopIt = true;
		// If the container is missing, the animation ends instead of taking another step.
		if(container != null) {
			stopIt = !mExpander.compute();
		}
		
		if(stopIt) {
			mIsAnimating = false;
			// The last frame applies the final position. When the row is open, it also shows the
			// remove button and repaints the selection. Exceptions, such as views that are gone,
			// are discarded.
			try {
				setAnimationPosition(resPanel, resMask);
				if(mIsOpen) {
					View removeView = findViewById(resBtnRemove);
					removeView.setVisibility(View.VISIBLE);
					showSelected();
				}
			} catch (Exception e) {
				
			}
		}
		else {
			setAnimationPosition(resPanel, resMask);
			// Reposts on the container so that the next step runs on a later pass of the UI
			// thread.
			container.post( this );
		}
		
	}
	
	/**
	 * Panels of type "other" search inside their own panel view, so the shared ids btn_with and
	 * btn_without resolve to that panel; typed panels search the whole screen.
	 */
	private View findViewById(int id) {
		View v;
		if("other".equals(mType)) {
			v = mIn.getPanelView(mPanelId);
			v = v.findViewById(id);
		} else {
    		v = mIn.findViewById(id);
    	}
		return v;
	}
}
