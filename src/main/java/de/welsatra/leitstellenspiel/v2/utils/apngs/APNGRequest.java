/*
 * A Volley GET request that decodes the response body into an APNG and hands it to one success
 * listener. Decoding runs in parseNetworkResponse and is serialized across all instances by a
 * shared static lock. cancel clears the listener under mLock, and deliverResponse reads it under
 * the same lock, so a cancelled request delivers nothing.
 */
package de.welsatra.leitstellenspiel.v2.utils.apngs;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class APNGRequest extends Request<APNG> {

    private final Object mLock = new Object();

    @Nullable
    @GuardedBy("mLock")
    private Response.Listener<APNG> mListener;

    public APNGRequest(String url, Response.Listener<APNG> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);

        this.mListener = listener;
    }

    @Override
    public void cancel() {
        super.cancel();

        synchronized(this.mLock) {
            this.mListener = null;
        }
    }

    @Override
    protected Response<APNG> parseNetworkResponse(NetworkResponse response) {
        try {
            APNG parsed;

            synchronized(sDecodeLock) {
                parsed = new APNG(response.data);
            }

            // Cache headers from the response are attached so Volley can apply its own HTTP
            // caching rules.
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any exception from decoding, including bytes that are no image, becomes a ParseError
            // carrying the raw response.
            return Response.error(new ParseError(response));
        }
    }

    @Override
    protected void deliverResponse(APNG response) {
        Response.Listener<APNG> listener;
        synchronized(this.mLock) {
            listener = this.mListener;
        }

        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Because this lock is static, only one APNG is decoded at a time across every request.
     */
    private static final Object sDecodeLock = new Object();
}
