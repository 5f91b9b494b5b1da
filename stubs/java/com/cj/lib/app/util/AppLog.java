// Stand-in for the outside library's AppLog (no registry serves it): hands on to android.util.Log.
package com.cj.lib.app.util;

import android.util.Log;

public class AppLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
