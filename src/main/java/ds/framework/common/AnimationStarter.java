package ds.framework.common;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;

public class AnimationStarter {
	
	/**
	 * The drawable must be an AnimationDrawable or the cast throws; a missing drawable is skipped.
	 */
	public static void start(ImageView view){
		// Get the drawable, which has been compiled to an AnimationDrawable
		// object.
		AnimationDrawable aDrawable = (AnimationDrawable)view.getDrawable();
		if(aDrawable != null){
			start(aDrawable);
		}
	}
	
	/**
	 * The Handler binds to the calling thread's looper, so call this from the UI thread; the start
	 * is posted back there rather than run immediately.
	 */
	public static void start(AnimationDrawable animation){
		final AnimationDrawable frameAnimation = animation;
		// The AnimationDrawable should not be started in onCreate() as it won't
		// be attached to the window by then. To get around this, post the
		// animation start in a new thread and run it on the UI thread.

		// non-UI thread
		final Handler handler = new Handler();
		Thread animThread = new Thread() {
		    @Override
		    public void run() {
		        // set your animator on the handler while on the UI thread
		        handler.post(new Runnable() {
		            @Override
		            public void run() {
		                // pass the animation drawable to the main ui and start!
		                frameAnimation.start();
		            }
		        });
		    } 
		};
		animThread.start();
	}

}
