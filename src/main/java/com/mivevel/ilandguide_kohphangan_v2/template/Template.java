/*
 * Swaps in the app's own template item so that two extra item types can set a typeface on a text
 * view. A TItem whose type is one of the FONT_ constants takes its font from the Main activity
 * that owns the template's screen. Every other type goes to the framework's own show().
 */
package com.mivevel.ilandguide_kohphangan_v2.template;

import android.view.View;
import android.widget.TextView;

import com.mivevel.ilandguide_kohphangan_v2.Main;

import ds.framework.screen.AbsScreen;

public class Template extends ds.framework.template.Template {
	/**
	 * Font type codes are FONTS_START plus a font index, so subtracting FONTS_START in show()
	 * gives 0 for the bold font and 1 for the medium one.
	 */
	private static final int FONTS_START = 4534534;
	public static final int FONT_TYPEWRITER_SERIAL_BOLD = FONTS_START;
	public static final int FONT_TYPEWRITER_MEDIUM = FONTS_START + 1;

	public Template(AbsScreen absScreen, int id) {
		super(absScreen, id);
	}

	public Template(AbsScreen in, int inflateLayoutId, View layout) {
		super(in, inflateLayoutId, layout);
	}

	public static class TItem extends ds.framework.template.Template.TItem {

		public TItem(int viewId, Object value) {
			super(viewId, value);
		}

		public TItem(int viewId, Object value, int type) {
			super(viewId, value, type);
		}

		public TItem(View view, Object value) {
			super(view, value);
		}

		public TItem(View view, Object value, int type) {
			super(view, value, type);
		}

		public TItem(int viewId, Object value, int type, String regex) {
			super(viewId, value, type, regex);
		}

		@Override
		public void show() {
			// For the font types the view must be a TextView, because it is cast without a check.
			switch (this.type) {
			case FONT_TYPEWRITER_SERIAL_BOLD:
			case FONT_TYPEWRITER_MEDIUM:
				// If the item has no template, nothing is shown and super.show() is not called
				// either.
				if (template != null) {
					((TextView) view).setTypeface(
							((Main) template.getIn().getContext())
									.getFont(type - FONTS_START));
				}
				break;
			default:
				super.show();
				break;
			}
		}
	}
}
