// Stand-in for the outside library's UmengUtil (no registry serves it): hands on to the real Umeng SDK.
package com.cj.xinhai.show.pay.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class UmengUtil {

    public static void onEventTimes(Context context, String id, String label) {
        MobclickAgent.onEvent(context, id, label);
    }
}
