package ds.framework.template;

import ds.framework.screen.AbsScreen;

import java.util.ArrayList;

/**
 * The input items of a screen's template (text fields, check boxes). The views show the items'
 * values, and only save() copies what the user changed back into the values.
 */
public class Form {
	
	private final ArrayList<Template.TItem> mItems = new ArrayList<Template.TItem>();
	
	/**
	 * The screen is not kept.
	 */
	public Form(AbsScreen in) {
	}
	
	/**
	 * An item already registered is not added again.
	 */
	public void registerItem(Template.TItem item) {
		for (Template.TItem registered : mItems) {
			// Compared by identity. A form item is registered again on every fill, and this keeps
			// it listed once.
			if (registered == item) return;
		}
		mItems.add(item);
	}
	
	public void show() {
		for (Template.TItem item : mItems) {
			// Items whose view was forgotten by Template.recycle are skipped.
			if (item.view != null) item.showFormValue();
		}
	}
	
	public void save() {
		for (Template.TItem item : mItems) {
			if (item.view != null) item.saveFormValue();
		}
	}
	
	public void remove() {
		// Forgets the items only; their values keep what was last saved.
		mItems.clear();
	}
}
