package ds.framework.io;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Items kept as files, one a key, in a folder on external storage
 * (&lt;external storage&gt;/Android/data/&lt;dir&gt;); a "/" in a key makes subfolders. Without
 * mounted external storage nothing is stored. Subclasses turn items into bytes and back.
 * With a maximum size above 0 (bytes), the oldest files are deleted after a put until the folder
 * fits; 0 or less means no limit.
 */
public abstract class AbsFileCache<V> implements InterfaceCache<String, V> {
	private final String mDir;
	private long mMaxSize;

	public AbsFileCache(Context context, String dir, Long maxSize) {
		mDir = dir;
		// A null maximum means no limit.
		mMaxSize = maxSize == null ? 0 : maxSize.longValue();
	}

	protected abstract V getObjectFromStream(FileInputStream inStream);

	protected abstract void putObjectIntoStream(V value, FileOutputStream outStream);

	@Override
	public boolean has(String id) {
		File file = getFile(id);
		return file != null && file.isFile();
	}

	@Override
	public V get(String id) {
		File file = getFile(id);
		if (file == null || !file.isFile()) return null;
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				return getObjectFromStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A read error counts as a miss.
			return null;
		}
	}

	/**
	 * Files are not read at once: always null here.
	 */
	@Override
	public V getFast(String id) {
		return null;
	}

	/**
	 * Writes the item to its file; a null item stores nothing.
	 */
	@Override
	public V put(String id, V value) {
		if (value == null) return null;
		File file = getOutFile(id);
		// Without storage the item is returned but not stored.
		if (file == null) return value;
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				putObjectIntoStream(value, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed write deletes the partial file so a later get does not read it.
			file.delete();
			return value;
		}
		// Trims after the write, so the new file counts toward the size; being the newest, it is
		// deleted last.
		trim();
		return value;
	}

	@Override
	public void remove(String id) {
		File file = getFile(id);
		if (file != null) file.delete();
	}

	@Override
	public Long getMaxSize() {
		return mMaxSize;
	}

	@Override
	public void changeMaxSize(long maxSize) {
		mMaxSize = maxSize;
		trim();
	}

	/**
	 * The file to write the item to, its folders made; null when there is no storage.
	 */
	protected File getOutFile(String id) {
		File file = getFile(id);
		if (file == null) return null;
		File dir = file.getParentFile();
		// If the folders cannot be made, the item is not stored.
		if (!dir.isDirectory() && !dir.mkdirs()) return null;
		return file;
	}

	private File getRoot() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		// E.g. dir "app/cache" with key "a/b" gives <storage>/Android/data/app/cache/a/b.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + mDir);
	}

	private File getFile(String id) {
		File root = getRoot();
		return root == null ? null : new File(root, id);
	}

	/**
	 * Deletes the oldest files until the folder fits in the maximum size.
	 */
	private synchronized void trim() {
		// Runs under the instance lock, so concurrent puts trim one at a time.
		if (mMaxSize <= 0) return;
		File root = getRoot();
		if (root == null) return;
		ArrayList<File> files = new ArrayList<File>();
		long size = collect(root, files);
		if (size <= mMaxSize) return;
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Compares instead of casting the long difference to int, which could flip its
				// sign.
				long diff = a.lastModified() - b.lastModified();
				return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
			}
		});
		for (File file : files) {
			if (size <= mMaxSize) break;
			long length = file.length();
			// The size drops only for files that were actually deleted; a file that cannot be
			// deleted is passed over.
			if (file.delete()) size -= length;
		}
	}

	private static long collect(File dir, ArrayList<File> files) {
		long size = 0;
		File[] list = dir.listFiles();
		// listFiles gives null for a missing or unreadable folder, which counts as empty.
		if (list == null) return 0;
		for (File file : list) {
			if (file.isDirectory()) {
				size += collect(file, files);
			} else {
				files.add(file);
				size += file.length();
			}
		}
		return size;
	}
}
