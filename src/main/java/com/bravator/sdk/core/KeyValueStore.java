/*
 * String map backed by SharedPreferences, a private file named bravator by default, whose get, set
 * and remove methods are marked for calls from page script. Writes use commit, so each set or
 * remove blocks until saved to disk. getItemMap copies every entry into a new HashMap of strings.
 */
package com.bravator.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存在SharedPreferences中的字符串存储，广告页可以调用
 */
public class KeyValueStore {
    private final SharedPreferences preferences;

    /**
     * SDK自己的存储
     */
    public KeyValueStore(final Context context) {
        this(context, "bravator");
    }

    public KeyValueStore(final Context context, final String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * @return 值，没有时为""
     */
    @JavascriptInterface
    public String getItem(final String key) {
        // Missing keys give an empty string, never null.
        return this.preferences.getString(key, "");
    }

    @JavascriptInterface
    public void setItem(final String key, final String value) {
        this.preferences.edit().putString(key, value).commit();
    }

    @JavascriptInterface
    public void removeItem(final String key) {
        this.preferences.edit().remove(key).commit();
    }

    /**
     * 所有的项
     */
    public Map<String, String> getItemMap() {
        final Map<String, String> items = new HashMap<String, String>();
        for (final Map.Entry<String, ?> entry : this.preferences.getAll().entrySet()) {
            // String.valueOf turns non-string values into text, so entries of any stored type
            // still appear.
            items.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return items;
    }
}
