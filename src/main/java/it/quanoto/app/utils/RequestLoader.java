/*
 * Builds a single shared Volley request queue with a disk cache, and an image loader backed by an
 * in-memory bitmap cache. getInstance creates the instance lazily, and the constructor starts the
 * queue, which then keeps its dispatch threads running. createNewLoader swaps in a new ImageLoader
 * with an empty memory cache while reusing the same queue and disk cache.
 */
package it.quanoto.app.utils;

import android.content.Context;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

public class RequestLoader {


    private static final String DEFAULT_CACHE_DIR = "photos";
    /**
     * Disk cache cap of 25 MB, which is 26,214,400 bytes.
     */
    private static final int DEFAULT_DISK_USAGE_BYTES = 25 * 1024 * 1024;
    private static RequestLoader mInstance;
    private ImageLoader loader;
    private RequestQueue mQueue;


    /**
     * Synchronized so that two threads making the first call cannot build two queues; later calls
     * ignore their context argument.
     */
    public static synchronized RequestLoader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestLoader(context);
        }

        return mInstance;
    }

    public RequestLoader(Context context) {
        ImageLoader.ImageCache imageCache = new BitmapLruCache();
        loader = new ImageLoader(newRequestQueue(context), imageCache);

    }


    private RequestQueue newRequestQueue(Context context) {
        // define cache folder
        File rootCache = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache directory is used instead.
        if (rootCache == null) {

            rootCache = context.getCacheDir();
        }

        File cacheDir = new File(rootCache, DEFAULT_CACHE_DIR);
        cacheDir.mkdirs();

        // Set up the cache.
        HttpStack stack = new HurlStack();
        Network network = new BasicNetwork(stack);
        DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDir, DEFAULT_DISK_USAGE_BYTES);
        mQueue = new RequestQueue(diskBasedCache, network);
        // The queue dispatches nothing until started; mQueue is assigned here, so getQueue returns
        // it as soon as the constructor finishes.
        mQueue.start();

        return mQueue;
    }

    public ImageLoader getLoader() {
        return loader;
    }

    public RequestQueue getQueue() {
        return mQueue;
    }

    /**
     * Callers that still hold the previous ImageLoader keep its old memory cache; only later
     * getLoader calls see the new one.
     */
    public void createNewLoader() {
        ImageLoader.ImageCache imageCache = new BitmapLruCache();
        loader = new ImageLoader(mQueue, imageCache);
    }


}
