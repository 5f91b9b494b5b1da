/*
 * Keeps the server's choice lists in memory and in the "user_config" preferences under "config".
 * Each top-level key maps to an object of display label to submitted value. getConfigArray and
 * getArrangeConfigArray give the labels for a picker. getConfigValue turns a picked label back
 * into the value that gets submitted. parseConfig replaces the whole config and saves it, so a
 * later instance starts from the same data.
 */
package com.cydero.seeklove2.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器配置: 每个配置项是 显示名 -> 提交值 的对应表, 保存在SharedPreferences里
 */
public class UserConfigManager {
    private SharedPreferences prefs;
    /**
     * Starts as an empty object, so lookups before any config return empty arrays and null.
     */
    private JSONObject config = new JSONObject();

    public UserConfigManager(Context context) {
        prefs = context.getSharedPreferences("user_config", Context.MODE_PRIVATE);
        try {
            // "{}" is the default when nothing is stored. A stored string that fails to parse also
            // leaves the empty config.
            config = new JSONObject(prefs.getString("config", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parseConfig(JSONObject data) {
        config = data;
        // commit() writes synchronously, so the saved text is already in place when a new manager
        // is built right after.
        prefs.edit().putString("config", data.toString()).commit();
    }

    public String[] getConfigArray(String key) {
        // Labels come in the config object's key order; the tests expect the server's order, for
        // example "工程师" second under "job".
        return getLabels(key).toArray(new String[0]);
    }

    public String getConfigValue(String key, String label) {
        JSONObject items = config.optJSONObject(key);
        // Returns null when either the key or the label is unknown.
        return items == null ? null : items.optString(label, null);
    }

    /**
     * 按提交值从小到大排列的显示名 (如身高)
     */
    public String[] getArrangeConfigArray(final String key) {
        List<String> labels = getLabels(key);
        Collections.sort(labels, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Compares the numeric values, not the labels. Heights valued 150, 160 and 180
                // sort with "150厘米" first, and "160" is the second pick. Every value under the key
                // must parse as a number.
                return Double.compare(Double.parseDouble(getConfigValue(key, a)), Double.parseDouble(getConfigValue(key, b)));
            }
        });
        return labels.toArray(new String[0]);
    }

    public String getArrangeConfigValue(String key, String label) {
        return getConfigValue(key, label);
    }

    private List<String> getLabels(String key) {
        List<String> labels = new ArrayList<>();
        JSONObject items = config.optJSONObject(key);
        if (items != null) {
            Iterator<String> keys = items.keys();
            while (keys.hasNext()) {
                labels.add(keys.next());
            }
        }
        return labels;
    }
}
