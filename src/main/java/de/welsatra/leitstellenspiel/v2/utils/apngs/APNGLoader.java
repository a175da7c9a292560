/*
 * Fetches APNG images by URL through a Volley request queue, serves them from a cache the caller
 * supplies, and merges concurrent requests for the same URL. On a cache miss, get either adds the
 * caller to the StatusListener of a request already running for that key or starts a new
 * APNGRequest whose success and error callbacks both go to a new StatusListener. When that request
 * ends, the StatusListener removes its in-flight entry, stores a success in the cache and notifies
 * every listener it collected. isCached and get throw unless called on the main thread.
 */
package de.welsatra.leitstellenspiel.v2.utils.apngs;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class APNGLoader {
    public interface ResponseListener extends Response.ErrorListener {
        public void onResponse(APNG response, boolean isImmediate);
    }

    public interface APNGCache {
        public APNG getAPNG(String cacheKey);
        public void putAPNG(String cacheKey, APNG apng);
    }

    private final RequestQueue mRequestQueue;

    private final APNGCache mCache;

    /**
     * Maps a cache key to the listener of the request still running for it. Entries are added in
     * makeRawRequest and removed when that request succeeds or fails.
     */
    private final Map<String, StatusListener> mInFlightRequest = new ConcurrentHashMap<>();

    public APNGLoader(RequestQueue queue, APNGCache imageCache) {
        this.mRequestQueue = queue;
        this.mCache = imageCache;
    }

    public boolean isCached(String requestURL) {
        throwIfNotOnMainThread();

        String cacheKey = getCacheKey(requestURL);
        return this.mCache.getAPNG(cacheKey) != null;
    }

    public APNG get(String requestURL,
                          final ResponseListener responseListener) {
        throwIfNotOnMainThread();

        final String cacheKey = getCacheKey(requestURL);

        APNG cachedAPNG = this.mCache.getAPNG(cacheKey);
        if (cachedAPNG != null) {
            responseListener.onResponse(cachedAPNG, true);
            // A cache hit is delivered synchronously with isImmediate true and also returned, and
            // no request is made.
            return cachedAPNG;
        }

        // On a miss the listener is first called at once with a null image, before any network
        // work. The real result arrives later through StatusListener with isImmediate false.
        responseListener.onResponse(null, true);

        // Checking for a running request and registering a new one happen under one lock, so two
        // calls for the same key cannot both start a request.
        synchronized(this.mInFlightRequest) {
            StatusListener statusListener = this.mInFlightRequest.get(cacheKey);
            if (statusListener != null) {
                statusListener.addListener(responseListener);
                return null;
            }

            Request<?> newRequest = makeRawRequest(requestURL, responseListener, cacheKey);
            this.mRequestQueue.add(newRequest);
            return null;
        }
    }

    protected Request<APNG> makeRawRequest(String requestURL,
                                           ResponseListener responseListener,
                                           String cacheKey) {

        StatusListener statusListener = new StatusListener(responseListener, cacheKey);

        // The entry is stored before the request is queued, so a later get for the same key joins
        // this listener instead of sending a second request.
        this.mInFlightRequest.put(cacheKey, statusListener);

        return new APNGRequest(requestURL, statusListener, statusListener);
    }

    private void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    private static String getCacheKey(String url) {
        // The key is a copy of the URL, so two requests share a cache entry or an in-flight
        // request only when their URL strings are equal.
        return new StringBuilder(url.length()).append(url).toString();
    }

    private class StatusListener implements Response.ErrorListener, Response.Listener<APNG> {
        final List<ResponseListener> mResponseListeners =
                new CopyOnWriteArrayList<ResponseListener>();
        final String mCacheKey;

        StatusListener(ResponseListener listener, String cacheKey) {
            super();

            this.mResponseListeners.add(listener);
            this.mCacheKey = cacheKey;
        }

        public void addListener(ResponseListener listener) {
            this.mResponseListeners.add(listener);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The entry is removed before listeners are notified, so a get issued after this point
            // starts a fresh request instead of joining this finished one.
            APNGLoader.this.mInFlightRequest.remove(this.mCacheKey);

            for (ResponseListener responseListener : this.mResponseListeners) {
                responseListener.onErrorResponse(error);
            }
        }

        @Override
        public void onResponse(APNG response) {
            APNGLoader.this.mInFlightRequest.remove(this.mCacheKey);
            // The result goes into the cache before any listener hears of it.
            APNGLoader.this.mCache.putAPNG(mCacheKey, response);

            for (ResponseListener responseListener : this.mResponseListeners) {
                responseListener.onResponse(response, false);
            }
        }
    }
}
