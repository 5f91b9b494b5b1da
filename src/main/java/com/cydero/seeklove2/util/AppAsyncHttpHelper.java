/*
 * Prefixes each request path with the server_url string resource, then passes the request to
 * AsyncHttpHelper. Paths begin with "/", for example "/app/misc/config.php". The URL is read
 * through LokApp's instance on every call.
 */
package com.cydero.seeklove2.util;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.application.LokApp;

/**
 * 接口请求: 路径前面加上服务器地址 (R.string.server_url)
 */
public class AppAsyncHttpHelper {

    public static void httpsPost(String path, AsyncHttpHelper.RequestParams params, AsyncHttpHelper.OnHttpListener listener) {
        AsyncHttpHelper.post(serverUrl() + path, params, listener);
    }

    public static void httpsGet(String path, AsyncHttpHelper.RequestParams params, AsyncHttpHelper.OnHttpListener listener) {
        AsyncHttpHelper.get(serverUrl() + path, params, listener);
    }

    private static String serverUrl() {
        return LokApp.getInstance().getString(R.string.server_url);
    }
}
