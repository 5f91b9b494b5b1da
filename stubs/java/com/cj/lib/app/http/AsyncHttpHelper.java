// Stand-in for the outside library's AsyncHttpHelper (no registry serves it): hands on to loopj's
// android-async-http. The listener runs on the calling (main) thread: (true, JSONObject response)
// on success, (false, JSONObject) on failure, never with null.
package com.cj.lib.app.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

public class AsyncHttpHelper {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    static {
        // no retries: a server that is down answers (false, ...) at once
        client.setMaxRetriesAndTimeout(0, 10000);
    }

    public static class RequestParams extends com.loopj.android.http.RequestParams {
    }

    public interface OnHttpListener {
        void onHttpListener(boolean success, Object result);
    }

    public static void get(String url, RequestParams params, OnHttpListener listener) {
        client.get(url, params, new Handler(listener));
    }

    public static void post(String url, RequestParams params, OnHttpListener listener) {
        client.post(url, params, new Handler(listener));
    }

    private static class Handler extends JsonHttpResponseHandler {
        private final OnHttpListener listener;

        Handler(OnHttpListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            listener.onHttpListener(true, response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            listener.onHttpListener(false, errorResponse == null ? new JSONObject() : errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            listener.onHttpListener(false, new JSONObject());
        }
    }
}
