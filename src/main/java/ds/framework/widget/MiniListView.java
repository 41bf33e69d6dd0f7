package ds.framework.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A list that does not scroll, for use inside a ScrollView: it lays out one row view from its
 * adapter for each item, one below the other, and builds them again when the adapter's data
 * changes.
 */
public class MiniListView extends LinearLayout {
	
	private AbsTemplateAdapter<?> mAdapter;
	
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}
		
		@Override
		public void onInvalidated() {
			fillRows();
		}
	};

	public MiniListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public MiniListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}
	
	/**
	 * Null clears the list.
	 */
	public void setAdapter(AbsTemplateAdapter<?> adapter) {
		// The old adapter is unregistered first, so its changes no longer rebuild this list.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fillRows();
	}
	
	private void fillRows() {
		// Rows are removed even when the adapter is null, so a null adapter leaves the list empty.
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		final int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// No old view is passed, so every row is built anew on each change.
			addView(mAdapter.getView(i, null, this));
		}
	}
}
