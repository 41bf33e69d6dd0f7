/*
 * Restricts a MiniListView to DataSetAdapter instances, rejecting any other adapter type before it
 * reaches the base class.
 */
package mivevel.ds.mobessence.widget;

import android.content.Context;
import android.util.AttributeSet;

import ds.framework.widget.AbsTemplateAdapter;
import ds.framework.widget.MiniListView;

public class DataSetMiniListView extends MiniListView {

	public DataSetMiniListView(Context context) {
		super(context);
	}

	public DataSetMiniListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}



	/**
	 * A null adapter passes this check and is handed to the base class unchanged.
	 */
	@Override
	public void setAdapter(AbsTemplateAdapter<?> adapter) {
		//Only DataSetAdapters are accepted
		if(adapter != null && !(adapter instanceof DataSetAdapter)) {
			throw new ClassCastException("Adapter must be a DataSetAdapter!");
		}
		
		super.setAdapter(adapter);
	}


	
}
