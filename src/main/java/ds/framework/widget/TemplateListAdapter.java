package ds.framework.widget;

import ds.framework.screen.AbsScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Template adapter over its own list of items; every change notifies the views.
 */
public abstract class TemplateListAdapter<T> extends AbsTemplateAdapter<T> {
	
	protected final ArrayList<T> mItems = new ArrayList<T>();
	
	public TemplateListAdapter(AbsScreen in, int rowLayoutId) {
		super(in, rowLayoutId);
	}
	
	/**
	 * The items are copied, so later changes here do not touch the given list.
	 */
	public void setItems(List<? extends T> items) {
		mItems.clear();
		if (items != null) mItems.addAll(items);
		notifyDataSetChanged();
	}
	
	public void addItem(T item) {
		mItems.add(item);
		notifyDataSetChanged();
	}
	
	public void addItems(Collection<? extends T> items) {
		// A null collection throws, unlike setItems, which treats null as empty.
		mItems.addAll(items);
		notifyDataSetChanged();
	}
	
	public void reset() {
		mItems.clear();
		notifyDataSetChanged();
	}
	
	public List<T> getItems() {
		// This is the live list: changes made through it do not notify the views.
		return mItems;
	}
	
	@Override
	public T getItem(int position) {
		// A position out of range throws IndexOutOfBoundsException.
		return mItems.get(position);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
}
