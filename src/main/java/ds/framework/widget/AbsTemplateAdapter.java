package ds.framework.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ds.framework.screen.AbsScreen;
import ds.framework.template.Template;

/**
 * Adapter whose rows are filled by a template: each row view keeps its Template in its tag, and
 * defineRowTemplate gives the items for the row's data.
 */
public abstract class AbsTemplateAdapter<T> extends BaseAdapter {
	
	protected AbsScreen mIn;
	protected int mRowLayoutId;
	
	/**
	 * The screen inflates each new row and is passed to every row Template.
	 */
	public AbsTemplateAdapter(AbsScreen in, int rowLayoutId) {
		mIn = in;
		mRowLayoutId = rowLayoutId;
	}
	
	protected abstract Template.TItem[] defineRowTemplate(T row, int position);
	
	@Override
	public abstract T getItem(int position);
	
	@Override
	public long getItemId(int position) {
		// The id is the position, so ids move when items are added or removed.
		return position;
	}
	
	/**
	 * A view without a row template in its tag is not reused: a new row is inflated.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View row;
		final Template template;
		if (convertView != null && convertView.getTag() instanceof Template) {
			row = convertView;
			template = (Template) row.getTag();
		} else {
			row = mIn.inflate(mRowLayoutId, parent);
			template = new Template(mIn, mRowLayoutId, row);
			row.setTag(template);
		}
		// Items are set again on every call, so a reused row never keeps the data of the row it
		// showed before.
		template.setItems(defineRowTemplate(getItem(position), position));
		template.fill();
		return row;
	}
}
