/*
 * Loads bitmaps by URL through three tiers: a small in-memory map, a file cache on external
 * storage (or the app's files directory when no card is readable), and an HTTP download. One
 * shared instance holds the map, the cache directory and loadingUrls. getBitmap checks memory,
 * then disk, then starts a DownloadImageTask. The task stores the result in both caches, then
 * calls the requesting listener and any listeners queued for the same URL on the main thread.
 * Download times are kept in shared preferences so getBitmap can refetch disk files older than a
 * day.
 */
package it.quanoto.app.imageloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("InlinedApi") public class ImageManager {
	/**
	 * Cache directory limit, checked once in init: 1024*1024*100 = 104,857,600 bytes; above it
	 * every file is deleted.
	 */
	private static final long MAX_SPACE = 1024 * 1024 * 100;
	/**
	 * Age in milliseconds after which a disk hit is downloaded again when the caller asks:
	 * 1000*60*60*24 = 86,400,000, one day.
	 */
	private static final long MAX_AGE = 1000 * 60 * 60 * 24;
	private static String PACKAGE_PATH_NAME = "Quanoto";
	/**
	 * Most bitmaps kept in imageMap; at this count one entry is evicted before the next put.
	 */
	private static int MAX_SIZE = 15;
	private static String IMAGE_PREFS = "image_prefs";
	/**
	 * Prefix of the preference key that stores a file's download time; the rest of the key is the
	 * cache file name with its leading '/'.
	 */
	private static String CACHE_AGE = "cache_age";

	/**
	 * In-memory tier keyed by full URL; guarded by this instance's monitor, which the download
	 * tasks also lock.
	 */
	private Map<String, Bitmap> imageMap = new HashMap<String, Bitmap>();
	/**
	 * Cache path on external storage, used when init finds the card mounted or mounted read-only.
	 */
	private static String dirContents = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/"
			+ PACKAGE_PATH_NAME
			+ "/cache/" + "contents/";

	/**
	 * Filled with getFilesDir() in the constructor; dirContentsNoSD is rebuilt there because its
	 * static initializer runs while this is still empty.
	 */
	private static String noSDCacheDirectory = "";

	private static String dirContentsNoSD = noSDCacheDirectory
			+ "/Android/data/" + PACKAGE_PATH_NAME + "/cache/" + "contents/";

	/** The URLs being downloaded, each with the listeners that asked for it while it ran. */
	private Map<String, List<ImageListener>> loadingUrls = new HashMap<String, List<ImageListener>>();

	private Context mContext;
	private File directory;

	/* singleton instance */
	private static ImageManager sInstance;

	public interface ImageListener {
		public void onSuccess(Bitmap result);

		public void onError();
	}

	/**
	 * Builds the single instance on the first call and keeps that call's context; later calls
	 * return it and ignore their argument.
	 */
	public static ImageManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ImageManager(context);
			return sInstance;
		}
		return sInstance;
	}

	private ImageManager(Context context) {
		mContext = context;
		File tempFile = context.getFilesDir();
		noSDCacheDirectory = tempFile.getAbsolutePath();
		// rebuild the internal cache path now that the files directory is known
		dirContentsNoSD = noSDCacheDirectory
				+ "/Android/data/" + PACKAGE_PATH_NAME + "/cache/" + "contents/";
		// init must come after the path rebuild, since it may pick dirContentsNoSD as the cache
		// directory.
		init();
	}

	// Synchronized, as are the download tasks' changes to imageMap and loadingUrls.
	public synchronized void getBitmap(String url, boolean getNewImage,
			ImageListener listener) {
		// With no listener there is nobody to deliver to, so nothing is loaded.
		if (listener == null) {
			return;
		}
		Bitmap result = imageMap.get(url);
		// A recycled bitmap cannot be drawn, so it is treated as a miss and loaded again.
		if (result == null || result.isRecycled()) {
			boolean shouldDownloadImage = true;
			int lastSlash = url.lastIndexOf("/");
			// Cache file name is '/' + url.hashCode() + the text after the last '/'; e.g. a URL
			// ending "/42.jpg" whose hash is -123 gives "/-12342.jpg". getPathFromUrl and
			// clearCache use the same scheme.
			String filename = "/" + Integer.toString(url.hashCode())
					+ (url.substring(lastSlash + 1));
			try {
				result = BitmapFactory.decodeFile(directory.getAbsolutePath()
						+ filename);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result != null) {
				Utils.Log("##IM from DISK");
				int size = 0;
				// Byte size of the decoded bitmap; before HONEYCOMB_MR1 it is estimated at 4 bytes
				// per pixel, e.g. 600x500 gives 1,200,000.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
					size = result.getWidth() * result.getHeight() * 4;
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					size = result.getByteCount();
				} else {
					size = result.getAllocationByteCount();
				}
				// Only bitmaps under 2,097,152 bytes go into memory; larger ones are still
				// delivered but are decoded from disk again on the next request.
				if (size < 1024 * 1024 * 2) {
					if (imageMap.size() == MAX_SIZE) {
						removeEntry();
					}
					imageMap.put(url, result);
				}
				// return bitmap and get a new one
				listener.onSuccess(result);
				SharedPreferences prefs = mContext.getSharedPreferences(
						IMAGE_PREFS, Context.MODE_PRIVATE);
				// A missing timestamp reads as 0, so the file counts as older than MAX_AGE.
				long cacheAge = prefs.getLong(CACHE_AGE + filename, 0);
				// A stale disk hit with getNewImage true also downloads, so the listener gets
				// onSuccess now and a second onSuccess, or onError, when the download ends.
				if ((System.currentTimeMillis() - cacheAge) > MAX_AGE
						&& getNewImage) {
					shouldDownloadImage = true;
				} else {
					shouldDownloadImage = false;
				}
			}
			if (shouldDownloadImage) {
				// loadingUrls stops a second download of the same URL while one runs; its listener
				// waits for the running one. The task removes the entry when it finishes.
				if (loadingUrls.containsKey(url)) {
					loadingUrls.get(url).add(listener);
				} else {
					Utils.Log("##IM from NETWORK");
					loadingUrls.put(url, new ArrayList<ImageListener>());
					DownloadImageTask task = new DownloadImageTask(mContext,
							listener, directory.getAbsolutePath() + filename,
							this);
					// From HONEYCOMB on, execute() runs tasks one at a time; the thread pool lets
					// several downloads run at once.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						task.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, url);
					} else {
						task.execute(url);
					}
				}
			}

		} else {
			Utils.Log("##IM from MEMORY");
			listener.onSuccess(result);
		}
	}

	/**
	 * Returns where getBitmap stores this URL's file; the file need not exist.
	 */
	public String getPathFromUrl(String url) {
		int lastSlash = url.lastIndexOf("/");
		String filename = "/" + Integer.toString(url.hashCode())
				+ (url.substring(lastSlash + 1));
		return directory.getAbsolutePath() + filename;
	}

	/**
	 * With readable true a read-only card also counts; with false the card must be mounted
	 * writable.
	 */
	private static boolean isSdPresent(boolean readable) {
		boolean result = true;
		String state = Environment.getExternalStorageState();
		if (!readable) {
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				result = false;
			}
		} else {
			if (!state.equals(Environment.MEDIA_MOUNTED)
					&& !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Evicts one entry: the first key the HashMap iterator yields, which follows hash order, not
	 * age or use.
	 */
	private void removeEntry() {
		Set<String> keys = imageMap.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			imageMap.remove(key);
			break;
		}
	}

	private void init() {
		try {
			// Decided once per instance; the directory is not re-chosen if the card state changes
			// later.
			if (isSdPresent(true)) {
				directory = new File(dirContents);
			} else {
				directory = new File(dirContentsNoSD);
			}
			if (!directory.exists()) {
				directory.mkdirs();
			}

			// Only files directly in the directory are counted; subdirectories are skipped.
			long dirSize = 0;
			for (File f : directory.listFiles()) {
				if (f.isDirectory()) {
				} else {
					dirSize += f.length();
				}
			}
			// Over the limit the whole directory is emptied, not trimmed to fit.
			if (dirSize > MAX_SPACE) {
				String[] children = directory.list();
				for (int i = 0; i < children.length; i++) {
					new File(directory, children[i]).delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the URL from memory and deletes its cache file, so the next getBitmap downloads it
	 * again.
	 */
	public synchronized void clearCache(String url) {
		try {
			imageMap.remove(url);
			int lastSlash = url.lastIndexOf("/");
			String filename = "/" + Integer.toString(url.hashCode())
					+ (url.substring(lastSlash + 1));
			File temp = new File(directory.getAbsolutePath() + filename);
			temp.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one download: the worker thread fetches, decodes, caches and releases the URL's
	 * loadingUrls entry, then onPostExecute notifies listeners on the main thread.
	 */
	private static class DownloadImageTask extends
			AsyncTask<String, Void, Bitmap> {
		private Context mContext;
		private ImageListener listener;
		private String path;
		/**
		 * Weak, so a pending task does not hold the manager; if it is gone the bitmap is not put
		 * in memory and queued listeners are not collected.
		 */
		private WeakReference<ImageManager> weak;
		/**
		 * Listeners that joined while this download ran; replaced in the finally block by the list
		 * removed from loadingUrls.
		 */
		private List<ImageListener> waiting = new ArrayList<ImageListener>();

		public DownloadImageTask(Context context, ImageListener listener,
				String path, ImageManager man) {
			mContext = context;
			this.path = path;
			weak = new WeakReference<ImageManager>(man);
			this.listener = listener;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			HttpURLConnection urlConnection = null;
			String url = params[0];
			try {
				URL uri = new URL(url);
				urlConnection = (HttpURLConnection) uri.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setUseCaches(false);
				urlConnection.setConnectTimeout(Constants.TIMEOUT);
				urlConnection.setReadTimeout(Constants.TIMEOUT);
				urlConnection.connect();
				// Any status other than 200 leaves bitmap null, so the listeners get onError.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					bitmap = BitmapFactory.decodeStream(urlConnection
							.getInputStream());
					if (bitmap == null) {
						return null;
					}
					ImageManager man = weak.get();
					int size = 0;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
						size = bitmap.getWidth() * bitmap.getHeight() * 4;
					} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						size = bitmap.getByteCount();
					} else {
						size = bitmap.getAllocationByteCount();
					}
					if (man != null && size < 1024 * 1024 * 2) {
						// Locks the manager as getBitmap does, since this runs on a worker thread.
						synchronized (man) {
							if (man.imageMap.size() == MAX_SIZE) {
								man.removeEntry();
							}
							man.imageMap.put(url, bitmap);
						}
					}
					try {
						File file = new File(path);
						FileOutputStream out = new FileOutputStream(file);
						// The file is written as JPEG at quality 100 whatever the source format; a
						// write error only loses the disk copy.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on every exit, early returns included, so the URL is freed and later
				// requests start a new download.
				ImageManager man = weak.get();
				if (man != null) {
					synchronized (man) {
						waiting = man.loadingUrls.remove(url);
					}
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				SharedPreferences prefs = mContext.getSharedPreferences(
						IMAGE_PREFS, Context.MODE_PRIVATE);
				int lastSlash = path.lastIndexOf("/");
				// Keeps the leading '/', so the key matches CACHE_AGE + filename as read in
				// getBitmap.
				String filename = path.substring(lastSlash);
				prefs.edit()
						.putLong(CACHE_AGE + filename,
								System.currentTimeMillis()).apply();
				listener.onSuccess(result);
				for (ImageListener l : waiting)
					l.onSuccess(result);
			} else {
				listener.onError();
				for (ImageListener l : waiting)
					l.onError();
			}
		}

	}
}
