/*
 * Lazily built, process-wide holder of one Volley request queue. A bitmap ImageLoader and an
 * APNGLoader share that queue. Each loader keeps its results in its own LruCache keyed by URL or
 * cache key. getInstance creates everything on the first call, and every later caller gets the
 * same queue and loaders.
 */
package de.welsatra.leitstellenspiel.v2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import de.welsatra.leitstellenspiel.v2.MainApplication;
import de.welsatra.leitstellenspiel.v2.utils.apngs.APNG;
import de.welsatra.leitstellenspiel.v2.utils.apngs.APNGLoader;

/**
 * One request queue for the app, with a bitmap loader and an APNG loader on top of it, each with
 * its own memory cache.
 */
public class VolleySingleton {

    /**
     * Created once by getInstance and never reset.
     */
    private static VolleySingleton instance;

    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;
    private final APNGLoader mAPNGLoader;

    private VolleySingleton(Context context) {
        // The application context is used so the queue does not hold on to an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());

        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the limit counts entries: at most 100 bitmaps, with the
            // least recently used one evicted first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(100);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });

        mAPNGLoader = new APNGLoader(mRequestQueue, new APNGLoader.APNGCache() {
            // Also counted in entries: at most 200 APNGs.
            private final LruCache<String, APNG> cache = new LruCache<>(200);

            @Override
            public APNG getAPNG(String cacheKey) {
                return cache.get(cacheKey);
            }

            @Override
            public void putAPNG(String cacheKey, APNG apng) {
                cache.put(cacheKey, apng);
            }
        });
    }

    /**
     * The context is only used on the first call; later calls may pass null.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        // The method is synchronized, so two threads calling it at the same moment still create
        // only one instance.
        if (instance == null) {
            // A null context falls back to the application context.
            instance = new VolleySingleton(context != null ? context : MainApplication.getAppContext());
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public APNGLoader getAPNGLoader() {
        return mAPNGLoader;
    }
}
