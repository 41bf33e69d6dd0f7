package ds.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery that pages: a fling moves exactly one item, the way the D-pad keys do, instead of
 * sliding past several items.
 */
@SuppressWarnings("deprecation")
public class IGallery extends Gallery {

	public IGallery(Context context) {
		super(context);
	}

	public IGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A swipe to the left (negative velocity) shows the next item.
		onKeyDown(velocityX < 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT, null);
		// True marks the fling as handled; Gallery's own sliding fling is never run.
		return true;
	}
}
