/*
 * Static helpers for Android code: showing and hiding the soft keyboard, emptying view trees,
 * toasts, posting work to the main thread, starting other apps through intents, currency
 * formatting, Java serialization to bytes and copying assets to files. The only shared state is
 * the main-thread Handler, created on the first post and reused after that. Every other method
 * works only on its arguments and on platform services.
 */
package ds.framework.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;

import ds.framework.screen.AbsScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Currency;

public class Common {
	/**
	 * Bound to the main looper, so runnables posted from any thread run on the UI thread; it is
	 * null until the first postFromThread call.
	 */
	private static Handler sHandler;

	/* ---------------------------- keyboard --------------------------------- */

	public static void openKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null, and then nothing happens; SHOW_IMPLICIT makes this a
		// request rather than a forced show.
		if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void closeKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view must not be null because its window token is read; hideKeyboard checks this
		// before calling.
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Hides the keyboard with the screen's context; a screen without views has none to hide.
	 */
	public static void hideKeyboard(AbsScreen screen, View view) {
		if (view != null) closeKeyboard(screen.getContext(), view);
	}

	/* ---------------------------- views --------------------------------- */

	/**
	 * Removes every view under the group, depth first; the group itself stays where it is.
	 * Adapter views manage their own children and are left alone.
	 */
	public static void removeAllViewsRec(ViewGroup group) {
		// Nested groups are emptied before their parent drops them, e.g. a layout holding a frame
		// with two text views first empties the frame, then itself.
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) removeAllViewsRec((ViewGroup) child);
		}
		// AdapterView.removeAllViews throws UnsupportedOperationException, so it is skipped; its
		// child groups were still emptied by the loop above.
		if (!(group instanceof AdapterView)) group.removeAllViews();
	}

	public static void toastMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void toastMessage(Context context, int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs the runnable on the UI thread.
	 */
	public static void postFromThread(Runnable runnable) {
		// The lock lets only one thread create the handler when several post for the first time at
		// once.
		synchronized (Common.class) {
			if (sHandler == null) sHandler = new Handler(Looper.getMainLooper());
		}
		// post queues the runnable and returns at once; it runs later on the main thread.
		sHandler.post(runnable);
	}

	/* ---------------------------- other apps --------------------------------- */

	/**
	 * Opens the address in a browser; an address without a scheme gets "http://".
	 */
	public static void openInBrowser(Context context, String url) {
		// Anything that begins with a letter, then letters, digits, '+', '.' or '-', then a colon
		// (such as https: or tel:) counts as having a scheme and is kept as it is.
		if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) url = "http://" + url;
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void openMarket(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	public static void startSendingEmail(Context context, String[] to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body);
		// A null title still shows the system chooser every time instead of a default app.
		context.startActivity(Intent.createChooser(intent, null));
	}

	public static void startPhoneCallingDialog(Context context, String phone) {
		// ACTION_DIAL only fills in the dialer, so no call permission is needed.
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	/* ---------------------------- data --------------------------------- */

	public static String formatNumberByCurrency(double value, String currencyCode, int fractionDigits) {
		// The default locale sets symbol placement and separators; Currency.getInstance throws
		// IllegalArgumentException for an unknown code.
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance(currencyCode));
		format.setMinimumFractionDigits(fractionDigits);
		// Equal minimum and maximum fix the digit count, e.g. 3.456 with 2 gives 3.46 and 3 with 2
		// gives 3.00.
		format.setMaximumFractionDigits(fractionDigits);
		return format.format(value);
	}

	/**
	 * Java serialization of the object; null when it cannot be serialized.
	 */
	public static byte[] serializeObject(Object object) {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(buf);
			out.writeObject(object);
			// close flushes the buffered block data, so toByteArray must come after it.
			out.close();
			return buf.toByteArray();
		} catch (IOException e) {
			// NotSerializableException is an IOException, so an object that cannot be serialized
			// also gives null.
			return null;
		}
	}

	/**
	 * Inverse of serializeObject; null when the bytes hold no readable object.
	 */
	public static Object deserializeObject(byte[] data) {
		try {
			// A bad stream header or truncated data throws IOException here or in readObject,
			// which gives null.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/* ---------------------------- files --------------------------------- */

	public static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Copies the asset to the file, creating its folders.
	 */
	public static void copyFileFromAsset(Context context, AssetManager assets, String assetName, String destPath) throws IOException {
		File dest = new File(destPath);
		File dir = dest.getParentFile();
		// A bare file name has no parent, so no folder is made; a failed mkdirs stops the copy
		// before any file is opened.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		InputStream in = assets.open(assetName);
		try {
			// An existing file at the path is overwritten.
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] b = new byte[8192];
				int read;
				while ((read = in.read(b)) != -1) {
					out.write(b, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			// The asset stream is closed even when opening the output file fails.
			in.close();
		}
	}
}
