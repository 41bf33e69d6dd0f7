package mivevel.ds.mobessence.widget;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;

import mivevel.ds.mobessence.R;
import mivevel.ds.mobessence.data.DataSet;
import mivevel.ds.mobessence.io.SequenceLoader;

import ds.framework.Global;
import ds.framework.common.AnimationStarter;
import ds.framework.screen.Screen;

/**
 * Adds one trailing loader row while more data may exist; drawing that row starts the next
 * download sequence.
 */
public abstract class LoaderListAdapter extends DataSetAdapter {
	
	protected int mLoaderLayout;
	protected Integer mLoaderImage;
	
	private boolean mDownloading = false;
	private boolean mHasMoreItems = true;
	
	
	/**
	 * Constructor
	 * @param in
	 * @param rowResourceId
	 * @param dataSet
	 */
	public LoaderListAdapter(Screen in, int rowResourceId, DataSet dataSet) {
		this(in, rowResourceId, dataSet, R.layout.x_list_loading, R.id.x_loading_image);
	}
	
	/**
	 * Constructor using custom loading layout
	 * @param in
	 * @param rowResourceId
	 * @param dataSet
	 * @param loadingLayout
	 */
	public LoaderListAdapter(Screen in, int rowResourceId, DataSet dataSet, int loadingLayout) {
		this(in, rowResourceId, dataSet, loadingLayout, R.id.x_loading_image);
	}
	
	/**
	 * Constructor using custom loading layout and loading image
	 * @param in
	 * @param rowResourceId
	 * @param dataSet
	 * @param loadingLayout
	 * @param loadingImage
	 */
	public LoaderListAdapter(Screen in, int rowResourceId, DataSet dataSet,
			int loadingLayout, int loadingImage) {
		super(in, rowResourceId, dataSet);
		this.mLoaderLayout = loadingLayout;
		this.mLoaderImage = loadingImage;
				
	}
	
	
	/**
	 * Reset List
	 */
	@Override
	public void reset() {
		super.reset();
		mDownloading = false;
		mDataSet.reset();
	}
	
	/**
	 * Checks if more items remain to be loaded
	 * @return if more items remain to be loaded
	 */
	public boolean hasMoreItems() {
		// A running download counts as more items, so the loader row stays until load() clears the
		// flag.
		return mDownloading || mHasMoreItems; 
	}
	
	/**
	 * Get Count
	 */
	@Override
	public int getCount() {
		// For example, 20 real rows with more pending give a count of 21; getRealCount returns 20.
		return super.getCount() + (hasMoreItems()? 1 : 0) ;
	}
	
	
	/**
	 * Get Real Count
	 * @return
	 */
	public int getRealCount() {
		return super.getCount();
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		final int count = super.getCount();
		
		//Last Item
		if(position == count &&  hasMoreItems()) {
			// The flag is set before downloading, so the loader row stays counted while the
			// request runs.
			mDownloading = true;
			mDataSet.downloadSequence(mOnSequenceLoadedListener);
			
			final View view = mIn.inflate(mLoaderLayout);
			
			if (mLoaderImage != null) {
				final AnimationDrawable loadingAnimation = (AnimationDrawable) view.findViewById(mLoaderImage).getBackground();
				AnimationStarter.start(loadingAnimation);
			}
			
			// The null tag marks a loader row; only tagged views are passed on for recycling as
			// data rows.
			view.setTag(null);
			return view;
		}
		
		//Recycle not ListLoading Rows
		View recycledView = null;
		// A non-null convertView with a null tag is a loader view, so it is dropped and a fresh
		// row gets inflated.
		if(convertView == null || convertView.getTag() != null) {
			recycledView = convertView;
		}
		
		try {
			return super.getView(position, recycledView, parent);
		}
		//Fix when total child number changes
		catch(IndexOutOfBoundsException e) {
			return new View(mIn.getContext());
		}
	}

	
	/**
	 * Load data from resource
	 */
	@Override
	public void load() {
		initLoad();
		
		// The load and both flag updates run while holding Global.db, so they happen together
		// relative to other code locking that object.
		synchronized(Global.db) {
			//Load all Data
			mDataSet.load();
			
			//Add all items
			setItems(mDataSet.getData());
			mDownloading = false;
			mHasMoreItems = !mDataSet.checkDownloadState();
		}
	}

	
	
	/**
	 * Reloads the list once a download sequence has finished
	 */
	private final SequenceLoader.OnSequenceLoadedListener mOnSequenceLoadedListener = new SequenceLoader.OnSequenceLoadedListener() {
		
		@Override
		public void onLoad() {
			// Once the screen has lost its root, the finished download does not reload the list.
			if(mIn.hasRoot()) {
				load();
			}
		}
		
		@Override
		public void onNoConnection() {
			mIn.onNoConnection();
		}
	};
	
	public boolean isValidPosition(int position) {
		return position >= 0 && position < super.getCount();
	}

	

}
