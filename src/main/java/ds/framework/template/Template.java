package ds.framework.template;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ds.framework.R;
import ds.framework.common.AnimationStarter;
import ds.framework.datatypes.Datatype;
import ds.framework.datatypes.Transport;
import ds.framework.io.LaizyLoader;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.NavigationInterface;
import ds.framework.widget.AbsTemplateAdapter;
import ds.framework.widget.DSListView;
import ds.framework.widget.LaizyImage;
import ds.framework.widget.MiniListView;

import java.util.ArrayList;

/**
 * Binds a list of items (view id, value, type) to a view tree. fill() looks each item's view up
 * under the root and lets the item apply its value to it.
 */
public class Template {
	
	// item types: what an item does to its view; AUTO is a null value given without a type
	public static final int AUTO = 0;
	public static final int TEXT = 1;
	public static final int TEXT_RES = 2;
	public static final int HTML = 4;
	public static final int BACKGROUND_RES = 10;
	public static final int BACKGROUND_ANIMATION = 13;
	public static final int IMAGE_RES = 20;
	public static final int IMAGE_DRAWABLE = 21;
	public static final int IMAGE_LAZY = 22;
	public static final int VISIBLE_IF = 30;
	public static final int GONE_IF = 32;
	public static final int ADAPTER = 40;
	public static final int FORM_TEXT = 61;
	public static final int FORM_CHECK = 71;
	public static final int TRANSPORT = 100;
	public static final int LIST_TRANSPORT = 101;
	public static final int BACK = 105;
	public static final int CLICK = 200;
	public static final int ITEM_CLICK = 204;
	public static final int BACKGROUND_REPEAT = 10000;
	
	private final AbsScreen mIn;
	private View mRoot;
	private final ArrayList<TItem> mItems = new ArrayList<TItem>();
	
	/**
	 * @param id the template's number; the root is set later with setRoot
	 */
	public Template(AbsScreen in, int id) {
		// The id is not kept.
		mIn = in;
	}
	
	/**
	 * The given view becomes the root; without one, the layout is inflated when its id is not -1.
	 */
	public Template(AbsScreen in, int inflateLayoutId, View layout) {
		mIn = in;
		// Without a view and with id -1, the root stays null until setRoot.
		mRoot = layout == null && inflateLayoutId != -1 ? in.inflate(inflateLayoutId) : layout;
	}
	
	public AbsScreen getIn() {
		return mIn;
	}
	
	public void setItems(TItem[] items) {
		mItems.clear();
		if (items == null) return;
		for (TItem item : items) {
			addItem(item);
		}
	}
	
	public void addItem(TItem item) {
		// Set here too, so an item can reach its screen before the first fill.
		item.template = this;
		mItems.add(item);
	}
	
	public void removeItem(TItem item) {
		mItems.remove(item);
	}
	
	public void setRoot(View root) {
		mRoot = root;
	}
	
	/**
	 * Items are shown in their order, so later items on the same view win. Items whose view is
	 * not found are skipped.
	 */
	public void fill() {
		for (TItem item : mItems) {
			fillItem(item);
		}
	}
	
	public void fillItem(TItem item) {
		final View view = findView(item);
		// A skipped item keeps the view it had.
		if (view == null) return;
		item.template = this;
		item.view = view;
		item.show();
	}
	
	/**
	 * Fills again the items whose name matches the id; nothing happens when none does.
	 */
	public void fillById(String id) {
		// Without a root nothing is refilled, even items with a fixed view.
		if (mRoot == null || id == null) return;
		for (TItem item : mItems) {
			// String.matches needs the whole id to match: regex "row.*" matches "row3" but not
			// "myrow3".
			if (item.regex != null && id.matches(item.regex)) {
				fillItem(item);
			}
		}
	}
	
	/**
	 * Forgets the views, which are being destroyed; images still loading are not set any more.
	 */
	public void recycle() {
		for (TItem item : mItems) {
			if (item.type == IMAGE_LAZY && item.view != null) {
				// With the tag cleared, a load still pending finds no matching url and leaves the
				// view alone.
				item.view.setTag(R.integer.tag_runnable, null);
			}
			// Fixed views are not under the root, so they survive.
			item.view = item.fixedView;
		}
		mRoot = null;
	}
	
	private View findView(TItem item) {
		if (item.fixedView != null) return item.fixedView;
		if (mRoot == null) return null;
		return item.viewId == 0 ? mRoot : mRoot.findViewById(item.viewId);
	}
	
	/**
	 * One binding: a view (by id under the root, 0 for the root itself, or given directly), a
	 * value, and the type that says what the value does to the view. Without a type, it follows
	 * from the value's class. Values held in a Datatype are read each time the item is shown.
	 */
	public static class TItem {
		protected int type;
		protected View view;
		protected Template template;
		protected Object value;
		protected int viewId;
		protected String regex;
		/**
		 * A view given directly: findView returns it before looking under the root, and recycle
		 * keeps it.
		 */
		View fixedView;
		
		public TItem(int viewId, Object value) {
			this(viewId, value, typeOf(value));
		}
		
		public TItem(int viewId, Object value, int type) {
			this.viewId = viewId;
			this.value = value;
			this.type = type;
		}
		
		public TItem(View view, Object value) {
			this(view, value, typeOf(value));
		}
		
		public TItem(View view, Object value, int type) {
			this.view = fixedView = view;
			this.value = value;
			this.type = type;
		}
		
		/**
		 * @param regex name of the item, for Template.fillById
		 */
		public TItem(int viewId, Object value, int type, String regex) {
			this(viewId, value, type);
			this.regex = regex;
		}
		
		private static int typeOf(Object value) {
			if (value == null) return AUTO;
			// Order matters: a value that is both an Adapter and a click listener becomes ADAPTER.
			if (value instanceof Adapter) return ADAPTER;
			if (value instanceof Transport) return TRANSPORT;
			if (value instanceof View.OnClickListener) return CLICK;
			// Everything else is text, including Integer and Datatype, so resource ids need an
			// explicit type.
			return TEXT;
		}
		
		/**
		 * Applies the value to the view; unknown types do nothing.
		 */
		public void show() {
			// Datatype values are read on each show, so filling again shows their current value.
			final Object v = value instanceof Datatype ? ((Datatype<?>) value).get() : value;
			switch (type) {
			// With another kind of view, a null value does nothing.
			case AUTO:
				// a null value clears what the view shows
				if (view instanceof TextView) {
					((TextView) view).setText("");
				} else if (view instanceof AdapterView || view instanceof MiniListView) {
					setAdapter(null);
				}
				break;
			case TEXT:
				((TextView) view).setText(v == null ? "" : v.toString());
				break;
			case TEXT_RES:
				((TextView) view).setText((Integer) v);
				break;
			case HTML:
				((TextView) view).setText(Html.fromHtml(v == null ? "" : v.toString(), Html.FROM_HTML_MODE_LEGACY));
				((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
				break;
			case BACKGROUND_RES:
				// A null value gives resource 0, which removes the background.
				view.setBackgroundResource(v == null ? 0 : (Integer) v);
				break;
			case BACKGROUND_ANIMATION:
				view.setBackgroundResource(v == null ? 0 : (Integer) v);
				if (view.getBackground() instanceof AnimationDrawable) {
					AnimationStarter.start((AnimationDrawable) view.getBackground());
				}
				break;
			case IMAGE_RES:
				((ImageView) view).setImageResource(v == null ? 0 : (Integer) v);
				break;
			case IMAGE_DRAWABLE:
				((ImageView) view).setImageDrawable((Drawable) v);
				break;
			case IMAGE_LAZY:
				// The value must be a LaizyImage or null.
				showLazy((LaizyImage) v);
				break;
			case VISIBLE_IF:
				view.setVisibility(isTrue(v) ? View.VISIBLE : View.GONE);
				break;
			case GONE_IF:
				view.setVisibility(isTrue(v) ? View.GONE : View.VISIBLE);
				break;
			case ADAPTER:
				setAdapter(v);
				break;
			case FORM_TEXT:
			case FORM_CHECK:
				// Registered on every show, since Form ignores an item it already has. The value
				// must be a Datatype.
				template.getIn().registerFormItem(this);
				showFormValue();
				break;
			case TRANSPORT:
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View clicked) {
						// The transport is read at click time, and a copy is sent, so changes to
						// it by the target do not reach the item's transport.
						final Transport transport = (Transport) value;
						useTransport(new Transport(transport.to, transport.data));
					}
				});
				break;
			case LIST_TRANSPORT:
				((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
						// The raw list position is passed on; headers are accounted for in
						// onListTransport.
						onListTransport(parent, position);
					}
				});
				break;
			case BACK:
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View clicked) {
						((NavigationInterface) template.getIn()).goBack();
					}
				});
				break;
			case CLICK:
				view.setOnClickListener((View.OnClickListener) v);
				break;
			case ITEM_CLICK:
				((AdapterView<?>) view).setOnItemClickListener((AdapterView.OnItemClickListener) v);
				break;
			// mutate() gives this view its own drawable state, so other views using the same
			// bitmap keep their tile mode.
			case BACKGROUND_REPEAT:
				// a tiled bitmap background can lose its tile mode, so it is set again
				if (isTrue(v) && view.getBackground() instanceof BitmapDrawable) {
					((BitmapDrawable) view.getBackground().mutate()).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
				break;
			}
		}
		
		/**
		 * Boolean as it is; text when not empty; number when not 0; null is false.
		 */
		private static boolean isTrue(Object v) {
			if (v == null) return false;
			if (v instanceof Boolean) return (Boolean) v;
			// Any non-empty text counts, even "false". Numbers go through intValue, so 0.5 counts
			// as false.
			if (v instanceof String) return ((String) v).length() > 0;
			if (v instanceof Number) return ((Number) v).intValue() != 0;
			return true;
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void setAdapter(Object adapter) {
			// MiniListView is not an AdapterView and takes an AbsTemplateAdapter.
			if (view instanceof MiniListView) {
				((MiniListView) view).setAdapter((AbsTemplateAdapter<?>) adapter);
			} else {
				((AdapterView) view).setAdapter((Adapter) adapter);
			}
		}
		
		private void useTransport(Transport transport) {
			((NavigationInterface) template.getIn()).useTransport(template.getIn(), transport);
		}
		
		/**
		 * Sends the row's item, taken from the transport's adapter, to the transport's target.
		 * Header, footer and rows the list does not count as items are ignored.
		 */
		private void onListTransport(AdapterView<?> parent, int position) {
			final Transport transport = (Transport) value;
			// With 2 headers, list position 5 is adapter item 3, and header rows come out
			// negative.
			final int adapterPosition = parent instanceof ListView ? position - ((ListView) parent).getHeaderViewsCount() : position;
			// DSListView decides which of its positions are items.
			if (parent instanceof DSListView && !((DSListView) parent).isValidPosition(adapterPosition)) return;
			final Object item;
			if (transport.data instanceof Adapter) {
				final Adapter adapter = (Adapter) transport.data;
				// Covers header rows (negative) and footer rows (at or past the count).
				if (adapterPosition < 0 || adapterPosition >= adapter.getCount()) return;
				item = adapter.getItem(adapterPosition);
			} else {
				// getItemAtPosition counts headers itself, so the raw position is used.
				item = parent.getItemAtPosition(position);
			}
			if (item == null) return;
			useTransport(new Transport(transport.to, item));
		}
		
		/**
		 * Shows the default image now and the one at the url when it is loaded.
		 */
		private void showLazy(LaizyImage image) {
			final ImageView imageView = (ImageView) view;
			final String url = image == null ? null : image.getUrl();
			// the view remembers the url it waits for, as rows are reused for other urls
			imageView.setTag(R.integer.tag_runnable, url);
			// Resource 0 clears the image when there is no default.
			imageView.setImageResource(image == null ? 0 : image.getDefaultResId());
			if (url == null) return;
			final Bitmap bitmap = template.getIn().getImageLoaderInstance().load(url, new LaizyLoader.OnItemLoadedListener<String, Bitmap>() {
				@Override
				public void onItemLoaded(String id, Bitmap item) {
					// Drops a result for a url the view no longer waits for.
					if (!id.equals(imageView.getTag(R.integer.tag_runnable))) return;
					imageView.setTag(R.integer.tag_runnable, null);
					if (item != null) imageView.setImageBitmap(item);
				}
			});
			// A bitmap already in memory comes back at once; then nothing is queued and the
			// listener is not called.
			if (bitmap != null) {
				imageView.setTag(R.integer.tag_runnable, null);
				imageView.setImageBitmap(bitmap);
			}
		}
		
		// form values: the view shows the value, save copies the view's state back
		
		void showFormValue() {
			// A null value shows empty text. Only Boolean.TRUE checks the box.
			final Object v = ((Datatype<?>) value).get();
			if (type == FORM_TEXT) {
				((TextView) view).setText(v == null ? "" : v.toString());
			} else if (type == FORM_CHECK) {
				((CompoundButton) view).setChecked(Boolean.TRUE.equals(v));
			}
		}
		
		@SuppressWarnings("unchecked")
		void saveFormValue() {
			if (type == FORM_TEXT) {
				((Datatype<String>) value).set(((TextView) view).getText().toString());
			} else if (type == FORM_CHECK) {
				((Datatype<Boolean>) value).set(((CompoundButton) view).isChecked());
			}
		}
	}
}
