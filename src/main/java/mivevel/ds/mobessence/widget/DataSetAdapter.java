package mivevel.ds.mobessence.widget;

import mivevel.ds.mobessence.data.DataSet;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.screen.AbsScreen;
import ds.framework.widget.TemplateListAdapter;

/**
 * Adapter whose rows come from a DataSet; the set must be non-null, because its loader is taken in
 * the constructor.
 */
public abstract class DataSetAdapter extends TemplateListAdapter<CursorEntry> {
	protected DataSet mDataSet;
	protected CursorEntryListLoader mSetLoader;
	
	public DataSetAdapter(AbsScreen in, int rowResourceId, DataSet dataSet) {
		super(in, rowResourceId);
		
		this.mDataSet = dataSet;
		this.mSetLoader = mDataSet.getLoader();
	}

	/**
	 * Loads all data from given resource into itemslist
	 */
	public void load() {
		// The loader is initialized before the set loads, so subclasses that override initLoad can
		// prepare the query first.
		initLoad();
		
		//Load all Data
		mDataSet.load();
				
		//Add all items
		setItems(mDataSet.getData());
		
		//Notify data change
		notifyDataSetChanged();
	}

	
	/**
	 * Initialize Load trigger. To be overwritten by implementing classes.
	 */
	public void initLoad() {
		mSetLoader.initialize();
	}

}
