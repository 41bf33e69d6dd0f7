package ds.framework.io;

import java.util.LinkedList;

/**
 * Loads items by key from a cache, downloading the missing ones: at once with getItem, or in the
 * background with load, whose listener gets the item on the UI thread.
 * Requests wait in a queue that one run works through; an interrupted loader keeps its queue
 * and goes on with it on resume().
 */
public abstract class LaizyLoader<K, V> extends BackgroundThread {
	private final LinkedList<Request> mQueue = new LinkedList<Request>();
	/**
	 * True from the start of a run for the queue until a cycle finds it empty; guarded by mQueue,
	 * so one burst of loads starts one run.
	 */
	private boolean mLoading;

	public LaizyLoader() {
		super(true);
	}

	public abstract InterfaceCache<K, V> getCache();

	/**
	 * Fetches the item into the cache.
	 * @return whether it was fetched
	 */
	protected abstract boolean download(K id);

	/**
	 * The item from the cache, downloaded first when missing; null when it cannot be had.
	 */
	public V getItem(K id) {
		V item = getCache().get(id);
		if (item == null && download(id)) {
			item = getCache().get(id);
		}
		return item;
	}

	/**
	 * The item if the cache has it in memory; otherwise null, and the item is loaded in the
	 * background and given to the listener (null when it cannot be had).
	 */
	public V load(K id, OnItemLoadedListener<K, V> listener) {
		V item = getCache().getFast(id);
		if (item != null) return item;
		boolean start;
		synchronized (mQueue) {
			mQueue.add(new Request(id, listener));
			// Only the first load while no run is loading starts one; later loads only queue.
			start = !mLoading;
			mLoading = true;
		}
		if (start) startLoading();
		return null;
	}

	/**
	 * Drops the requests not yet loaded.
	 */
	public void clear() {
		synchronized (mQueue) {
			mQueue.clear();
		}
	}

	@Override
	public void requestInterrupt() {
		synchronized (mQueue) {
			// Cleared so that resume() starts a new run for the requests left in the queue.
			mLoading = false;
		}
		super.requestInterrupt();
	}

	@Override
	public void resume() {
		super.resume();
		boolean start;
		synchronized (mQueue) {
			// Starts a run only when none is loading and requests remain.
			start = !mLoading && !mQueue.isEmpty();
			if (start) mLoading = true;
		}
		if (start) startLoading();
	}

	/**
	 * A new run for the queue; a run that is just ending is let go.
	 */
	private void startLoading() {
		// Calls the base method, not this class's override, so mLoading stays true. A run that has
		// just emptied the queue still holds its slot, and start() would throw.
		super.requestInterrupt();
		start();
	}

	@Override
	protected boolean runCycle() {
		final Request request;
		synchronized (mQueue) {
			// peek, not poll: the request stays queued while it downloads, so an interrupted run
			// leaves it for resume(). If clear() drops it meanwhile, the remove below does
			// nothing.
			request = mQueue.peek();
			if (request == null) {
				// the run ends; a later load starts a new one
				mLoading = false;
				// Ends the loop after this cycle; reset() sets mContinuous back to true on the
				// next start.
				mContinuous = false;
				return true;
			}
		}
		final V item = getItem(request.mId);
		synchronized (mQueue) {
			mQueue.remove(request);
		}
		// The listener runs on the UI thread, and item is null when it could not be had.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				request.mListener.onItemLoaded(request.mId, item);
			}
		});
		return true;
	}

	private final class Request {
		final K mId;
		final OnItemLoadedListener<K, V> mListener;

		Request(K id, OnItemLoadedListener<K, V> listener) {
			mId = id;
			mListener = listener;
		}
	}

	public interface OnItemLoadedListener<K, V> {
		void onItemLoaded(K id, V item);
	}
}
