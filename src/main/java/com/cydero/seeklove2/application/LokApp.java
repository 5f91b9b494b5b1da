/*
 * Keeps app-wide state for the pages: a static handle to itself, the list of open activities, and
 * the one UserConfigManager. onCreate first builds the manager from the config saved last time, so
 * choices are available at once, then asks the server for fresh config and hands its "data" object
 * to parseConfig when it arrives. Activities join the list through addActivity and leave through
 * removeActivity, which also finishes them. finishAllActivity closes every page still listed.
 * AppAsyncHttpHelper and ImageHelper reach the application through getInstance.
 */
package com.cydero.seeklove2.application;

import android.app.Activity;
import android.app.Application;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;
import com.cydero.seeklove2.util.UserConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LokApp extends Application {

    /**
     * Set only in onCreate, so getInstance returns null until the application has been created.
     */
    private static LokApp instance;

    private List<Activity> activities = new ArrayList<>();
    private UserConfigManager userConfigManager;

    public static LokApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The manager must exist before the request goes out, because the callback reaches it
        // through getUserConfigManager().
        resetUserConfigManager();
        // 启动时获取配置, 供资料选择和注册限制使用
        AppAsyncHttpHelper.httpsGet("/app/misc/config.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean b, Object o) {
                JSONObject data = ((JSONObject) o).optJSONObject("data");
                // Only a successful reply that carries a "data" object replaces the config; any
                // other reply keeps the stored one.
                if (b && data != null) {
                    getUserConfigManager().parseConfig(data);
                }
            }
        });
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * 移除并关闭页面 (BaseActivity的返回键靠它关闭页面); 旋转重建时不关闭
     */
    public void removeActivity(Activity activity) {
        activities.remove(activity);
        if (!activity.isChangingConfigurations()) {
            activity.finish();
        }
    }

    /**
     * The list is cleared after the loop instead of inside it, so the list never changes while it
     * is being iterated.
     */
    public void finishAllActivity() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }

    public UserConfigManager getUserConfigManager() {
        return userConfigManager;
    }

    /**
     * A new manager reads the "config" string saved by the last parseConfig. A page that finds the
     * manager gone relies on this to get it back, as PageTrackingTest checks.
     */
    public void resetUserConfigManager() {
        userConfigManager = new UserConfigManager(this);
    }
}
