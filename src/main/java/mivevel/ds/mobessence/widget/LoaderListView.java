/*
 * Binds a ListView only to a LoaderListAdapter and keeps a typed reference, so position checks
 * count only real items and never the trailing loading row.
 */
package mivevel.ds.mobessence.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import ds.framework.widget.DSListView;

public class LoaderListView extends DSListView {

	protected LoaderListAdapter mAdapter;
	
	public LoaderListView(Context context) {
		super(context);
	}
	
	public LoaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		
		try {
			// A null adapter casts without error, so mAdapter becomes null and isValidPosition
			// then returns false for every position.
			mAdapter = (LoaderListAdapter) adapter;
		}
		catch(ClassCastException e) {
			throw new ClassCastException("Adapter must be a LoaderListAdapter!");
		}
		
		super.setAdapter(mAdapter);
	}
	

	
	@Override
	public boolean isValidPosition(int position) {
		return mAdapter == null? false : mAdapter.isValidPosition(position);
	}

}
