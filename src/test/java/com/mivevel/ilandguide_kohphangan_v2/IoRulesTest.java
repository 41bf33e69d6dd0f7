/*
 * Tests BackgroundThread's run cycle and LaizyLoader's queue and cache from ds.framework.io
 * through two small subclasses. Cycles counts its cycles, can be held inside a cycle by the go
 * latch, and records each callback with the thread it ran on. Loader keeps its cache in a
 * synchronized map that download fills, and it records the order of downloads and of listener
 * calls. The test thread uses latches to wait for the worker, then polls the main looper with
 * idle. The UI-side callbacks are asserted to run on the main looper's thread, so they only happen
 * while that looper is being idled.
 */
package com.mivevel.ilandguide_kohphangan_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ds.framework.io.BackgroundThread;
import ds.framework.io.InterfaceCache;
import ds.framework.io.LaizyLoader;

/** The cycle rules of BackgroundThread and the queue and cache rules of LaizyLoader. */
@RunWith(RobolectricTestRunner.class)
public class IoRulesTest {
	/** Cycles until one fails or its cycle limit; each cycle may wait for a go. */
	static class Cycles extends BackgroundThread {
		/**
		 * Synchronized because the worker and the UI thread add to it while the test thread reads
		 * it.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Counted down on every cycle entry, but with a count of 1 only the first entry matters:
		 * it tells the test the worker is inside runCycle.
		 */
		final CountDownLatch entered = new CountDownLatch(1);
		/**
		 * A count of 0 makes await return at once; tests swap in a latch of count 1 before start
		 * to hold the worker in its first cycle. It is volatile so the worker sees the swap.
		 */
		volatile CountDownLatch go = new CountDownLatch(0);
		volatile int cycles;
		/**
		 * The cycle number whose runCycle returns false; since cycles starts at 1 after the
		 * increment, 0 never fails.
		 */
		final int failAt;
		volatile Thread worker;
		volatile Thread uiThread;

		Cycles(int failAt) {
			super(true);
			this.failAt = failAt;
		}

		@Override
		protected boolean runCycle() {
			worker = Thread.currentThread();
			entered.countDown();
			try {
				// The 5 s timeout caps how long a held cycle waits; its false result on timeout is
				// ignored.
				go.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// an interrupted run ends after this cycle
			}
			// The pre-increment numbers cycles from 1. With failAt 2, cycle 1 returns true (1 !=
			// 2) and cycle 2 returns false (2 == 2).
			return ++cycles != failAt;
		}

		@Override
		protected boolean onCycleFinished() {
			// Ends the run after the third cycle, which is why a run that never fails shows
			// exactly 3 cycles.
			if (cycles == 3) {
				mContinuous = false;
			}
			return true;
		}

		@Override
		protected boolean onCycleFailure() {
			// Records which thread reports a failed cycle; the first test expects the worker.
			calls.add("cycle failed on " + (Thread.currentThread() == worker ? "worker" : "other"));
			// Clearing mContinuous keeps another cycle from starting after the failure.
			mContinuous = false;
			return false;
		}

		@Override
		protected void onFinished() {
			// Kept so the test can compare it with the main looper's thread.
			uiThread = Thread.currentThread();
			calls.add("finished");
		}

		@Override
		protected void onFailure() {
			uiThread = Thread.currentThread();
			calls.add("failure");
		}
	}

	@Test
	public void aRunCyclesUntilStoppedAndReportsItsLastOutcomeOnceOnTheUiThread() {
		// failAt 2: cycle 1 succeeds and cycle 2 fails, giving onCycleFailure followed by
		// onFailure.
		Cycles thread = new Cycles(2);
		thread.start();
		// Waits for a recorded callback and for getState() to differ from 1, the value the pause
		// test sees while the worker is held.
		Host.idleUntil(() -> !thread.calls.isEmpty() && thread.getState() != 1, 5000);
		// Keeps idling so that a duplicate callback, had one been posted, would show up in the
		// exact list below.
		idle(200);
		assertEquals(2, thread.cycles);
		assertEquals(List.of("cycle failed on worker", "failure"), thread.calls);
		assertSame(Looper.getMainLooper().getThread(), thread.uiThread);
		assertNotSame(thread.worker, thread.uiThread);
		assertEquals(2, thread.getState());
	}

	@Test
	public void anInterruptedRunMakesNoCallbackAndTheObjectCanStartAgain() throws Exception {
		Cycles thread = new Cycles(0);
		// Swapped in before start so the first cycle blocks until go.countDown().
		thread.go = new CountDownLatch(1);
		thread.start();
		// Interrupting only after the worker has entered runCycle makes the interrupt land in the
		// middle of a cycle.
		assertTrue(thread.entered.await(5, TimeUnit.SECONDS));
		thread.requestInterrupt();
		assertEquals(0, thread.getState());
		// Lets the held cycle end; it still counts (cycles becomes 1), but no callback follows.
		thread.go.countDown();
		idle(300);
		assertTrue(thread.calls.isEmpty());
		assertEquals(1, thread.cycles);

		// A fresh open latch and an empty list for the second run. cycles is not reset, so this
		// run makes cycles 2 and 3 and stops at 3 through onCycleFinished.
		thread.go = new CountDownLatch(0);
		thread.calls.clear();
		thread.start();
		Host.idleUntil(() -> thread.calls.contains("finished"), 5000);
		idle(200);
		assertEquals(List.of("finished"), thread.calls);
		assertEquals(3, thread.cycles);
	}

	@Test
	public void pauseHoldsTheWorkerAtTheNextCycleAndResumeLetsItGoOn() throws Exception {
		Cycles thread = new Cycles(0);
		thread.go = new CountDownLatch(1);
		thread.start();
		assertTrue(thread.entered.await(5, TimeUnit.SECONDS));
		// Paused while cycle 1 is held; once released, cycle 1 completes but cycle 2 does not
		// start, leaving cycles at 1.
		thread.pause();
		thread.go.countDown();
		idle(300);
		assertEquals(1, thread.cycles);
		assertEquals(1, thread.getState());

		// Resuming runs cycles 2 and 3, and the run ends with onFinished.
		thread.resume();
		Host.idleUntil(() -> thread.calls.contains("finished"), 5000);
		assertEquals(3, thread.cycles);
	}

	/** Items by key: download puts "<key> item" into the cache, or fails for keys starting with "bad". */
	static class Loader extends LaizyLoader<String, String> {
		/**
		 * Both the cache's storage and download's target, so a successful download is a cache hit
		 * afterwards.
		 */
		final Map<String, String> stored = Collections.synchronizedMap(new HashMap<>());
		final List<String> downloads = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Each listener call as "id=item", in the order the calls came.
		 */
		final List<String> given = Collections.synchronizedList(new ArrayList<>());
		volatile CountDownLatch go = new CountDownLatch(0);
		/**
		 * Released by the first download, so the test knows the worker has taken the first queued
		 * key.
		 */
		final CountDownLatch downloading = new CountDownLatch(1);
		final LaizyLoader.OnItemLoadedListener<String, String> listener = (id, item) -> given.add(id + "=" + item);
		/**
		 * Every read goes straight to stored; the size methods report 0 and ignore changes.
		 */
		private final InterfaceCache<String, String> mCache = new InterfaceCache<String, String>() {
			public boolean has(String id) { return stored.containsKey(id); }
			public String get(String id) { return stored.get(id); }
			public String getFast(String id) { return stored.get(id); }
			public String put(String id, String value) { stored.put(id, value); return value; }
			public void remove(String id) { stored.remove(id); }
			public Long getMaxSize() { return 0L; }
			public void changeMaxSize(long maxSize) {}
		};

		@Override
		public InterfaceCache<String, String> getCache() {
			return mCache;
		}

		@Override
		protected boolean download(String id) {
			downloads.add(id);
			downloading.countDown();
			try {
				// Holds the download while a test needs it in flight; on timeout it simply goes
				// on.
				go.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// the item is still stored
			}
			// A failed key stores nothing, so its listener call gets null ("bad=null").
			if (id.startsWith("bad")) {
				return false;
			}
			stored.put(id, id + " item");
			return true;
		}
	}

	@Test
	public void missesAreLoadedInOrderInTheBackgroundAndAHitIsGivenAtOnce() {
		Loader loader = new Loader();
		// A miss returns null right away and queues the key; the item reaches the listener later.
		assertNull(loader.load("a", loader.listener));
		assertNull(loader.load("bad", loader.listener));
		assertNull(loader.load("b", loader.listener));
		// All three callbacks arrive in load order, the failed key in its place between the
		// others.
		Host.idleUntil(() -> loader.given.size() == 3, 5000);
		assertEquals(List.of("a=a item", "bad=null", "b=b item"), loader.given);

		// A hit returns the cached item directly. The checks below show it neither downloads again
		// nor calls the listener.
		assertEquals("a item", loader.load("a", loader.listener));
		idle(200);
		assertEquals(List.of("a", "bad", "b"), loader.downloads);
		assertEquals(3, loader.given.size());
	}

	@Test
	public void anInterruptedLoaderKeepsItsQueueAndGoesOnWithItOnResume() throws Exception {
		Loader loader = new Loader();
		// Holds the first download so the interrupt below comes while "a" is in flight.
		loader.go = new CountDownLatch(1);
		loader.load("a", loader.listener);
		loader.load("b", loader.listener);
		assertTrue(loader.downloading.await(5, TimeUnit.SECONDS));
		// the screen is left
		loader.requestInterrupt();
		// Releases "a"; after the interrupt "b" stays queued and is not downloaded.
		loader.go.countDown();
		idle(300);
		assertEquals(List.of("a"), loader.downloads);

		// and entered again
		loader.resume();
		// After resume the queued "b" is downloaded and delivered without being loaded again.
		Host.idleUntil(() -> loader.given.contains("b=b item"), 5000);
		assertEquals(List.of("a", "b"), loader.downloads);
	}

	/**
	 * Runs the main looper in real time, idling it every 10 ms until ms have passed, so callbacks
	 * posted from worker threads get run while the test waits.
	 */
	private static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
