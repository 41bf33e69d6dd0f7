/*
 * Passes this LinearLayout's new bounds to the attached AbsDSABar on each layout pass that reports
 * a change, then lays out the children as usual.
 */
package ds.framework.dsabar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ds.framework.dsabar.AbsDSABar;

public class DSABarWidget extends LinearLayout {

	AbsDSABar mDSABar;
	
	public DSABarWidget(Context context) {
		super(context);
	}

	public DSABarWidget(Context context, AttributeSet atts) {
		super(context, atts);
	}
	
	public void setDSABar(AbsDSABar dsabar) {
		mDSABar = dsabar;
	}
	
	/**
	 * setDSABar must be called before the first changed layout pass, because mDSABar is used here
	 * without a null check.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) { // if this is called when layout actually changed
			mDSABar.onLayoutChanged(left, top, right, bottom);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

}
