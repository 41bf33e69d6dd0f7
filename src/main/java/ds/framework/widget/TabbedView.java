package ds.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that a tabbed sub screen shows its tabs in, one tab screen's root at a time.
 */
public class TabbedView extends FrameLayout {

	public TabbedView(Context context) {
		super(context);
	}

	/**
	 * This constructor is the one used when the view is inflated from a layout.
	 */
	public TabbedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
