/*
 * Common base for screens: it registers each activity with LokApp for its lifetime and reports
 * page enter and leave events to TalkingData and Umeng under pageName. Events use whatever
 * pageName holds at onResume and onPause, so subclasses set it before then.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.cydero.seeklove2.application.LokApp;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    /**
     * Used as the page name for screens that never assign their own.
     */
    public String pageName = "default";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LokApp.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //检测是否需要RESET
        if (LokApp.getInstance().getUserConfigManager() == null) {
            LokApp.getInstance().resetUserConfigManager();
        }
        TalkingDataGA.onResume(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("activity_onResume", pageName);
        // Resume and pause share the event name "pageName" and differ only in the parameter key.
        TalkingDataGA.onEvent("pageName", params);

        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TalkingDataGA.onPause(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("activity_onPause", pageName);
        TalkingDataGA.onEvent("pageName", params);

        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate.
        LokApp.getInstance().removeActivity(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this alone does not finish the activity.
        LokApp.getInstance().removeActivity(this);
    }
}
