package ds.framework.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import ds.framework.Global;
import ds.framework.app.ScreenActivity;
import ds.framework.common.Encode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageLoader extends LaizyLoader <String, Bitmap> {
	
	private static ImageCache cache;
	static final private String THUMBNAIL_EXT = "THUMB_EXT";
	
	@Override
	public InterfaceCache<String, Bitmap> getCache() {
		return getStaticCache();
	}
	
	/* Used in the private static load functions */
	protected static InterfaceCache<String, Bitmap> getStaticCache() {
		if (cache == null) {
			ScreenActivity cActivity = Global.getCurrentActivity();
			cache = new ImageCache(cActivity, cActivity.getPackageName()+"/images/",Global.settings.imageCacheFileSize);
		}
		// The size limit is read from settings on each access, so setting changes apply without a
		// new cache.
		if (cache.getMaxSize().longValue() != Global.settings.imageCacheFileSize) {
			cache.changeMaxSize(Global.settings.imageCacheFileSize);
		}
		return cache;
	}

	@Override
	protected boolean download(String id) {
		return (downloadImage(id) != null);
	}

	public static boolean hasImage(String id) {
		return getStaticCache().has(id);
	}

	public static Bitmap getImage(String id) {
		Bitmap image = getStaticCache().get(id);
		if (image == null) {
			image = downloadImage(id);
		}
		return image;
	}

	public static Bitmap getThumbnailStatic(String id) {
		return getThumbnailR(id, true);
	}
	
	private static Bitmap getThumbnailR(String id, boolean shouldDownload) {
		ImageCache thumbCache = (ImageCache)getStaticCache();
		Bitmap thumbnail = thumbCache.getThumbnail(id);
		if (shouldDownload && thumbnail == null) {
			// thumbnail does not exist -> download image -> get thumbnail
			downloadImage(id);
			thumbnail = getThumbnailR(id, false);
		}
		return thumbnail;
	}

	public static Bitmap downloadImage(String id) {
		if (cache == null) {
			getStaticCache();
		}
		return new DownloadImageInstance().downloadImage(id);
	}

	public static void doDownload(String id) throws MalformedURLException, OutOfMemoryError, Exception{
		String realUrl;
		// Ids that start with "http" are used as full URLs; any other id is appended to the images
		// URL. Ids shorter than four characters throw here.
		if (id.substring(0, 4).equals("http"))
		{
			realUrl = id;
		}
		else
		{
			try{
				// relative ids are resolved against the images url
				realUrl = Global.settings.imagesUrl + id;
			} catch (NullPointerException e){
				return;
			}
			
		}
		realUrl = Encode.urlEncodeUrl(realUrl);
		URL url = new URL(realUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.connect();
		InputStream is = conn.getInputStream();
		try {
			if (cache == null) {
				getStaticCache();
			}
			// The raw response goes into the cache file under the id, not the resolved URL, so
			// later lookups use the same key.
			cache.putInStreamIntoOutStream(is, id);
		} finally {
			is.close();
			conn.disconnect();
		}
	}

	
	public Bitmap getThumbnail(String id) {
		ImageCache imageCache = (ImageCache)getCache();
		return imageCache.getThumbnail(id);
	}

	public Bitmap getThumbnailFast(String id) {
		ImageCache imageCache = (ImageCache)getCache();
		return imageCache.getThumbnailFast(id);
	}
	
	public static void deleteImage(String id){
		if (cache == null) {
			getStaticCache();
		}
		cache.remove(id);
	}
	
	/* File cache of bitmaps saved as PNG files. Loaded images are also held
	 * in memory through soft references, and thumbnails through an LRU map
	 * of hard references.
	 * */
	public static class ImageCache extends AbsFileCache<Bitmap> {

		final HashMap<String, SoftReference<Bitmap>> cache =
			new HashMap<String, SoftReference<Bitmap>>();
		private final LinkedHashMap<String, Bitmap> thumbnailCache;
		int mMaxThumbnailCacheSize;
		private int mThumbnailWidth;
		private int mThumbnailHeight;

		public ImageCache(Context context,
				String dir,
				Long maxSize) {
			super(context, dir, maxSize);
			thumbnailCache = new LinkedHashMap<String, Bitmap>(
				mMaxThumbnailCacheSize, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					// drop the least recently used thumbnail once the limit is exceeded
					return size() > mMaxThumbnailCacheSize;
				}
			};
			mMaxThumbnailCacheSize = Global.settings.maxThumbnailCacheSize;
			mThumbnailWidth = Global.settings.thumbnailWidth;
			mThumbnailHeight = Global.settings.thumbnailHeight;
		}

		@Override
		public boolean has(String id) {
			return super.has(encode(id));
		}

		@Override
		public Bitmap get(String id) {
			Bitmap image = getFast(id);
			if (image == null) {
				image = super.get(encode(id));
				if (image != null) {
					int oWidth = image.getWidth();
					int oHeight = image.getHeight();
					// Images larger than the thumbnail size are held only softly and may be
					// reclaimed; small ones go into the LRU map of hard references.
					if (!(oWidth <= mThumbnailWidth &&
						  oHeight <= mThumbnailHeight)) {
						cache.put(id, new SoftReference<Bitmap>(image));
					} else {
						thumbnailCache.put(id, image);
					}
				}
			}
			return image;
		}

		@Override
		public Bitmap getFast(String id) {
			Bitmap ret = thumbnailCache.get(id);
			if (ret == null) {
				SoftReference<Bitmap> sRet = cache.get(id);
				if (sRet != null && sRet.get() != null) {
					ret = sRet.get();
				} else {
					ret = null;
				}
			}
			return ret;
		}

		public Bitmap getThumbnail(String id) {
			// A thumbnail is stored under the image id plus a suffix, both in memory and on disk.
			id += THUMBNAIL_EXT;
			return get(id);
		}

		public Bitmap getThumbnailFast(String id) {
			id += THUMBNAIL_EXT;
			return getFast(id);
		}

		@Override
		public void remove(String id) {
			super.remove(encode(id));
		}

		@Override
		public Bitmap put(String id, Bitmap image) {
			String tmpId = id;
			id = encode(id);
			super.put(id, image);
			cache.put(tmpId, new SoftReference<Bitmap>(image));
			// A thumbnail width below 1 turns thumbnail creation off, but the full image is still
			// stored.
			if (mThumbnailWidth < 1) { // thumbnail cache is turned off
				return image;
			}
			Bitmap bmpThumbnail = null;
			if (image == null) {
				return image;
			}
			tmpId += THUMBNAIL_EXT;
			int oWidth = image.getWidth();
			int oHeight = image.getHeight();
			// need to resize and create mipmap out of original image
			if (oWidth <= mThumbnailWidth && oHeight <= mThumbnailHeight) {
				// create bitmap because the thumbnails are a different view
				bmpThumbnail = Bitmap.createBitmap(image);
			} else {
				// The smaller of the two ratios is used so the thumbnail fits inside both bounds
				// while keeping its aspect ratio; 400x200 into 100x100 gives 0.25, so 100x50.
				final float scaleWidth = (float) mThumbnailWidth / oWidth;
				final float scaleHeight = (float) mThumbnailHeight / oHeight;
				// correct proportions
				float scaleMax = scaleWidth;
				if (!(scaleWidth < scaleHeight))
					scaleMax = scaleHeight;
				final Matrix matrix = new Matrix();
				matrix.postScale(scaleMax, scaleMax);
				bmpThumbnail = Bitmap.createBitmap(image, 0, 0, oWidth,
						oHeight, matrix, true);
			}
			if (bmpThumbnail != null) {
				String extendedId = encode(tmpId);
				super.put(extendedId, bmpThumbnail);
				thumbnailCache.put(tmpId, bmpThumbnail);
			}
			return image;
		}

		@Override
		protected Bitmap getObjectFromStream(FileInputStream inStream) {
			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeStream(inStream);
			} catch (OutOfMemoryError e) {
				// catch an out of memory exception while creating the bitmap --
				// but don't try again but clear the thumbnail cache
				thumbnailCache.clear();
			}
			return bitmap;
		}

		@Override
		protected void putObjectIntoStream(Bitmap value, FileOutputStream outStream) {
			if (value != null) {
				try {
					value.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				} catch (OutOfMemoryError e) {
					// catch an out of memory exception while compressing the bitmap
					// --
					// but don't try again
				}
			}
		}

		/* The putter inputStream variant */
		void putInStreamIntoOutStream(InputStream inStream, String filename)
		throws Exception {
			String id = encode(filename);
			File outFile = getOutFile(id);
			// With a cache file the bytes are copied unchanged and not decoded; without one the
			// stream is decoded and stored through put, which also makes a thumbnail.
			if (outFile != null) {
				// copy the downloaded data straight into the cache file
				FileOutputStream outStream = new FileOutputStream(outFile);
				try {
					byte[] b = new byte[1024];
					int read;
					while ((read = inStream.read(b)) != -1) {
						outStream.write(b, 0, read);
					}
				} catch (Exception e) {
					// a partly written file is not kept in the cache
					outFile.delete();
					throw e;
				} finally {
					outStream.close();
				}
			} else { // no output file available
				put(filename, BitmapFactory.decodeStream(inStream));
			}
		}

		private String encode(String filename) {
			// Dots and "://" are replaced so ids such as URLs are turned into file names.
			return filename.replace(".", "-&-&-").replace("://", "-(-)-");
		}
	}
		
	public static class DownloadImageInstance {
		public Bitmap downloadImage (String id){
			Bitmap bitmap = null;
			
			try		{
				doDownload(id);
			} catch (MalformedURLException ex) {
				return bitmap;
			} catch (OutOfMemoryError e) {
				/*
				 * The image that is attempted to load may be too big.
				 */
				Log.i("ImageLoader", e.getMessage() + " ("+ id +")");
				return bitmap;
			} catch (Exception e) {
				Log.i("ImageLoader", e.getMessage() + " ("+ id +", EXC)");
				return bitmap;
			}
			try {
				// The file written by doDownload is read back and put again, which fills the
				// memory caches and builds the thumbnail; a null bitmap gives null.
				bitmap = cache.put(id, cache.get(id));
			} catch (NullPointerException e) {
				// if this is called the bitmap is probably not cached and null
				// return bitmap consequently
			}
			return bitmap;
		}

	}
	
	/**
     * Input stream whose skip() reads a single byte when the underlying stream skips nothing.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }
        
        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            // When the stream skips nothing, one byte is read instead so progress is made; it
            // stops at end of stream and may return less than n.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                  int by = read();
                  if (by < 0) {
                    break;
                  } else {
                    bytesSkipped = 1;
                  }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

	@Override
	public synchronized void reset() {
		super.reset();
		getStaticCache();
	}
	
}
