package ds.framework.widget;

import android.view.animation.AnimationUtils;

import ds.framework.common.Interpolators;

/**
 * Time based value animator: moves a position from one value to another over a duration, eased
 * like a viscous fluid. Callers call compute() once a frame while it returns true.
 */
public class Expander {
	
	private int mFrom;
	private int mTo;
	private int mPos;
	private int mDuration;
	private long mStartTime;
	private boolean mFinished = true;
	
	public Expander() {
	}
	
	/**
	 * True until start is called, and again once compute has reached the end.
	 */
	public boolean isFinished() {
		return mFinished;
	}
	
	public void start(int from, int to, int duration) {
		mFrom = from;
		mTo = to;
		// The position starts at from, so getPos is right even before the first compute.
		mPos = from;
		mDuration = duration;
		mStartTime = AnimationUtils.currentAnimationTimeMillis();
		mFinished = false;
	}
	
	/**
	 * Moves the position to where the elapsed time puts it.
	 * @return true while the animation runs; false once the position has reached its end value
	 */
	public boolean compute() {
		if (mFinished) {
			return false;
		}
		final long elapsed = AnimationUtils.currentAnimationTimeMillis() - mStartTime;
		// A duration of 0 or less ends on the first compute, with no division by zero.
		if (elapsed < mDuration) {
			final float x = Interpolators.viscousFluid((float)elapsed / mDuration);
			// Example: from 0 to 200 with x at 0.5 gives 100.
			mPos = mFrom + Math.round(x * (mTo - mFrom));
			return true;
		}
		// The last step sets the end value, so rounding never leaves the position short.
		mPos = mTo;
		mFinished = true;
		return false;
	}
	
	public int getPos() {
		return mPos;
	}
}
