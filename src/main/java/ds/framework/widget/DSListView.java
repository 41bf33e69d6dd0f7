package ds.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose adapter rows can be marked as no items (for example a loading row): a click on a
 * row for which isValidPosition is false is not passed on to the item click listener.
 */
public class DSListView extends ListView {

	public DSListView(Context context) {
		super(context);
	}

	public DSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DSListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * @param position position in the adapter, not counting header views
	 * @return whether the row at the position is a data item
	 */
	public boolean isValidPosition(int position) {
		// As written every data row is valid; a click is only dropped where a subclass narrows
		// this.
		return getAdapter() != null && position >= 0 && position < getDataCount();
	}
	
	@Override
	public boolean performItemClick(View view, int position, long id) {
		// The click position counts header views; isValidPosition takes a position among the
		// adapter's own rows.
		final int adapterPosition = position - getHeaderViewsCount();
		// header and footer views are not adapter rows and keep their own handling
		if (adapterPosition >= 0 && adapterPosition < getDataCount() && !isValidPosition(adapterPosition)) {
			// False marks the click as not handled, and no item click listener is called.
			return false;
		}
		return super.performItemClick(view, position, id);
	}
	
	private int getDataCount() {
		// Example: 2 headers, 10 items and 1 footer give a count of 13 and 10 data rows.
		return getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}
}
