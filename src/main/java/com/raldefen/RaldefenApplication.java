/*
 * Builds the app-wide networking objects once in onCreate: a default Volley queue that backs the
 * API object, a disk-cached queue kept in a static field, and an image loader on its own
 * disk-cached queue with an in-memory bitmap cache. Callers reach the queue and API through the
 * Application instance and the loader through a static getter, so all of them are null until
 * onCreate has run. A disk-cached queue is null if its cache folder cannot be made.
 */
package com.raldefen;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.raldefen.api.RaldefenApi;
import com.raldefen.images.BitmapLruCache;

import java.io.File;

public class RaldefenApplication extends Application {

    private static final String TAG = RaldefenApplication.class.getSimpleName();

    public static final boolean IS_VOLLEY_LOGGING_ON = true;

    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes, the size cap of each disk cache that newRequestQueue
     * builds.
     */
    private static final int DEFAULT_DISK_USAGE_BYTES = 25 * 1024 * 1024;
    private static final String DEFAULT_CACHE_DIR = "photos";

    private RequestQueue requestQueue;
    private RaldefenApi api;

    private static ImageLoader volleyImgLoader;
    private static RequestQueue photoRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();

        VolleyLog.DEBUG = IS_VOLLEY_LOGGING_ON;

        // Inject Request Queue
        requestQueue = Volley.newRequestQueue(this);
        photoRequestQueue = newRequestQueue(this);

        // Manages and loads photos
        volleyImgLoader = new ImageLoader(newRequestQueue(this), new BitmapLruCache());

        // Inject API
        api = new RaldefenApi(requestQueue);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public RaldefenApi getApi() {
        return api;
    }

    public static ImageLoader getImageLoader() {
        return volleyImgLoader;
    }

    /**
     * Uses the external cache folder, or the internal one when external storage is unavailable,
     * and puts a "photos" subfolder under it. It returns a started queue, or null if that folder
     * neither exists nor can be created. Both calls in onCreate use the same folder.
     */
    private static RequestQueue newRequestQueue(Context context) {
        // define cache folder
        File rootCache = context.getExternalCacheDir();

        if (rootCache == null) {
            Log.w(TAG, "Can't find External Cache Dir, "
                    + "switching to application specific cache directory");
            rootCache = context.getCacheDir();
        }

        File cacheDir = new File(rootCache, DEFAULT_CACHE_DIR);

        // create the request queue
        RequestQueue queue = null;
        // mkdirs returns false when the folder already exists, so the isDirectory check is what
        // lets the second and later calls succeed.
        boolean isCacheDirReady = cacheDir.mkdirs() || cacheDir.isDirectory();
        if (isCacheDirReady) {
            HttpStack stack = new HurlStack();
            Network network = new BasicNetwork(stack);
            DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDir, DEFAULT_DISK_USAGE_BYTES);
            queue = new RequestQueue(diskBasedCache, network);
            // start() launches the queue's dispatcher threads; requests added to a queue that was
            // never started would not run.
            queue.start();
        }

        return queue;
    }
}
