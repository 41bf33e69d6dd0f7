package ds.framework.io;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Work run in cycles on a worker thread.
 * Each run calls runCycle() and then onCycleFinished() or onCycleFailure() on the worker, and
 * repeats after the load interval while mContinuous is set; when the loop ends, onFinished() or
 * onFailure() (by the last cycle's outcome) runs once on the UI thread.
 * pause() holds the worker at the next cycle boundary, requestInterrupt() ends the run and drops
 * its later callbacks. A finished or interrupted object can be started again.
 * Started objects are registered for pauseAll(), resumeAll() and removeAll() unless
 * forbidRegistering() was called.
 */
public abstract class BackgroundThread {
	public static final int IDLE = 0;
	public static final int RUNNING = 1;
	public static final int FINISHED = 2;

	private static final ArrayList<BackgroundThread> sRegistered = new ArrayList<BackgroundThread>();

	protected volatile boolean mContinuous;
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	private final boolean mContinuousDefault;
	private final Object mLock = new Object();
	private Run mRun;
	private Run mPendingRun;
	private int mRunState = IDLE;
	private boolean mPaused;
	private boolean mRegisteringForbidden;
	private volatile long mLoadInterval;

	public BackgroundThread() {
		this(true);
	}

	/**
	 * @param continuous false runs one cycle per start; true repeats cycles until mContinuous is
	 * cleared
	 */
	public BackgroundThread(boolean continuous) {
		mContinuousDefault = continuous;
		mContinuous = continuous;
	}

	/* ---------------------------- work --------------------------------- */

	/**
	 * One cycle of work on the worker thread.
	 * @return whether the cycle succeeded
	 */
	protected abstract boolean runCycle();

	/**
	 * After a successful cycle, on the worker thread.
	 * @return the outcome of the cycle
	 */
	protected boolean onCycleFinished() {
		return true;
	}

	/**
	 * After a failed cycle, on the worker thread.
	 * @return the outcome of the cycle
	 */
	protected boolean onCycleFailure() {
		return false;
	}

	/**
	 * On the UI thread when a run ends with a successful cycle.
	 */
	protected void onFinished() {
	}

	/**
	 * On the UI thread when a run ends with a failed cycle.
	 */
	protected void onFailure() {
	}

	/**
	 * Prepares a new run; called by start().
	 */
	public synchronized void reset() {
		mContinuous = mContinuousDefault;
	}

	/* ---------------------------- control --------------------------------- */

	/**
	 * Starts a run on a new worker thread.
	 * @throws IllegalThreadStateException while a run is going on
	 */
	public void start() {
		// Checked before reset() so that a start on a running object throws before it touches
		// mContinuous, which the running loop still reads.
		synchronized (mLock) {
			if (mRun != null) throw new IllegalThreadStateException("running");
		}
		reset();
		final Run run = new Run();
		synchronized (mLock) {
			// Checked again because another start() can take the slot between the two locked
			// blocks.
			if (mRun != null) throw new IllegalThreadStateException("running");
			mRun = run;
			mRunState = RUNNING;
			mPaused = false;
		}
		if (!mRegisteringForbidden) register(this);
		// Until mThread is set, requestInterrupt() can only set the run's flag, and the worker
		// checks that flag before its first cycle.
		run.mThread = new Thread(run, getClass().getName());
		run.mThread.start();
	}

	/**
	 * Ends any run going on and starts a new one.
	 */
	public void restart() {
		requestInterrupt();
		start();
	}

	/**
	 * Ends the run going on: the worker is interrupted and no later callback of the run is made.
	 */
	public void requestInterrupt() {
		synchronized (mLock) {
			if (mRun != null) {
				// The flag is what stops the worker, which checks it after each step; interrupt()
				// only wakes a blocking call.
				mRun.mInterrupted = true;
				if (mRun.mThread != null) mRun.mThread.interrupt();
				mRun = null;
				mRunState = IDLE;
			}
			// A pending run has ended its loop but its UI callback is still queued; marking it
			// makes that callback return without calling onFinished or onFailure.
			if (mPendingRun != null) {
				mPendingRun.mInterrupted = true;
				mPendingRun = null;
				mRunState = IDLE;
			}
			// Wakes a worker waiting in waitWhilePaused or sleep so it sees the flag at once.
			mLock.notifyAll();
		}
		unregister(this);
	}

	public void pause() {
		synchronized (mLock) {
			mPaused = true;
		}
	}

	public void resume() {
		synchronized (mLock) {
			mPaused = false;
			mLock.notifyAll();
		}
	}

	/**
	 * @return 1 from start until the run's last callback, 0 before the first run or after an
	 * interrupt, 2 after a run
	 */
	public int getState() {
		synchronized (mLock) {
			return mRunState;
		}
	}

	/**
	 * Wait between cycles in milliseconds; read after each cycle, so a cycle can set its own.
	 */
	protected void setLoadInterval(long interval) {
		mLoadInterval = interval;
	}

	/**
	 * Keeps this object out of pauseAll, resumeAll and removeAll.
	 */
	protected void forbidRegistering() {
		mRegisteringForbidden = true;
		unregister(this);
	}

	/* ---------------------------- all threads --------------------------------- */

	public static void pauseAll() {
		// Iterates a copy so pause() runs without holding the registry lock.
		for (BackgroundThread thread : getRegistered()) {
			thread.pause();
		}
	}

	public static void resumeAll() {
		for (BackgroundThread thread : getRegistered()) {
			thread.resume();
		}
	}

	/**
	 * Interrupts and forgets every registered object.
	 */
	public static void removeAll() {
		// The copy is taken before clearing, and requestInterrupt() calls unregister(), so the
		// loop must not walk sRegistered itself.
		ArrayList<BackgroundThread> threads = getRegistered();
		synchronized (sRegistered) {
			sRegistered.clear();
		}
		for (BackgroundThread thread : threads) {
			thread.requestInterrupt();
		}
	}

	private static ArrayList<BackgroundThread> getRegistered() {
		synchronized (sRegistered) {
			return new ArrayList<BackgroundThread>(sRegistered);
		}
	}

	private static void register(BackgroundThread thread) {
		synchronized (sRegistered) {
			if (!sRegistered.contains(thread)) sRegistered.add(thread);
		}
	}

	private static void unregister(BackgroundThread thread) {
		synchronized (sRegistered) {
			sRegistered.remove(thread);
		}
	}

	/* ---------------------------- worker --------------------------------- */

	private void work(final Run run) {
		boolean success;
		while (true) {
			// A pause takes effect only here, between cycles, and never inside runCycle().
			if (!waitWhilePaused(run)) return;
			success = runCycle();
			// mRun was already cleared by requestInterrupt(), so an interrupted run just returns
			// without callbacks.
			if (run.mInterrupted) return;
			success = success ? onCycleFinished() : onCycleFailure();
			if (run.mInterrupted) return;
			// Read after the callbacks, so runCycle or onCycleFinished can end the loop by
			// clearing mContinuous.
			if (!mContinuous) break;
			if (!sleep(run, mLoadInterval)) return;
		}
		// A pause also holds back the final UI callback.
		if (!waitWhilePaused(run)) return;

		synchronized (mLock) {
			// Checked under the lock so an interrupt cannot fall between the check and the
			// handoff. Once mRun is null, start() may begin a new run while this one's callback is
			// still queued.
			if (run.mInterrupted) return;
			mRun = null;
			mPendingRun = run;
		}
		unregister(this);
		final boolean finalSuccess = success;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mLock) {
					if (run.mInterrupted) return;
					// If a later run has ended meanwhile, mPendingRun is left for that run's
					// callback, but this one still calls onFinished or onFailure.
					if (mPendingRun == run) {
						mPendingRun = null;
						// State becomes FINISHED only when no newer run has started; otherwise it
						// stays RUNNING.
						if (mRun == null) mRunState = FINISHED;
					}
				}
				if (finalSuccess) onFinished();
				else onFailure();
			}
		});
	}

	/**
	 * @return false when the run was interrupted
	 */
	private boolean waitWhilePaused(Run run) {
		synchronized (mLock) {
			while (mPaused && !run.mInterrupted) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					// the run's flag tells whether to stop
				}
			}
			return !run.mInterrupted;
		}
	}

	/**
	 * @return false when the run was interrupted
	 */
	private boolean sleep(Run run, long interval) {
		// The end time is fixed, so a wakeup from resume() waits only for the rest. For example,
		// interval 5000 woken after 2000 waits 3000 more. An interval of 0 or less does not wait.
		final long end = System.currentTimeMillis() + interval;
		synchronized (mLock) {
			long left = interval;
			while (left > 0 && !run.mInterrupted) {
				try {
					mLock.wait(left);
				} catch (InterruptedException e) {
					// the run's flag tells whether to stop
				}
				left = end - System.currentTimeMillis();
			}
			return !run.mInterrupted;
		}
	}

	private final class Run implements Runnable {
		volatile boolean mInterrupted;
		Thread mThread;

		@Override
		public void run() {
			try {
				work(this);
			} finally {
				synchronized (mLock) {
					// a run that ended by an exception leaves the object startable
					if (mRun != this) return;
					// Reached only when work() threw: no callback is posted and the state goes
					// back to IDLE, not FINISHED.
					mRun = null;
					mRunState = IDLE;
				}
				unregister(BackgroundThread.this);
			}
		}
	}
}
