/*
 * Fetches a URL with Volley and delivers the raw response body as a byte array, with no decoding.
 */
package com.dalrorio.utils.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A GET whose result is the response body as bytes.
 */
public class RawDataRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> mListener;

    public RawDataRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body is passed on as it is. The cache entry is built from the response headers, so
        // Volley's cache follows the server's caching rules.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Volley delivers this on its response thread, which is the main thread by default.
        mListener.onResponse(response);
    }
}
