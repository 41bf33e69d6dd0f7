package ds.framework.widget;

import ds.framework.datatypes.WString;

/**
 * An image to show lazily: the default resource at once, and the picture at the url once the
 * image loader has it. The url may be held in a WString, which is read when the image is shown.
 */
public class LaizyImage {
	
	private String mUrl;
	private WString mUrlValue;
	private int mDefaultResId;
	
	public LaizyImage(String url, int defaultResId) {
		mUrl = url;
		mDefaultResId = defaultResId;
	}
	
	public LaizyImage(WString url, int defaultResId) {
		mUrlValue = url;
		mDefaultResId = defaultResId;
	}
	
	/**
	 * @return the url to load, or null when there is none (then only the default is shown)
	 */
	public String getUrl() {
		// With a WString the url is read on every call, so a later change to its value is shown.
		final String url = mUrlValue != null ? mUrlValue.get() : mUrl;
		// An empty url counts as none.
		return url == null || url.length() == 0 ? null : url;
	}
	
	public int getDefaultResId() {
		return mDefaultResId;
	}
}
