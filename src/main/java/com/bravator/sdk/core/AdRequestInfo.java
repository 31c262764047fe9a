/*
 * Gathers an ad slot, account key, optional source and device details into a JSON string that
 * becomes the query of the ad request page. setAdSlotAccountKey is expected before
 * getReqInfosString; otherwise slot and key stay null, and JSONObject.put with a null value
 * removes the key, so both are simply left out. isActiveNetwork checks connectivity through the
 * system ConnectivityManager.
 */
package com.bravator.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * 广告请求信息
 */
public class AdRequestInfo {
    private final Context context;
    /**
     * 广告来源，null为没有
     */
    private final String source;
    private String adSlot = null;
    private String accountKey = null;

    public AdRequestInfo(final Context context) {
        this(context, null);
    }

    public AdRequestInfo(final Context context, final String source) {
        this.context = context;
        this.source = source;
    }

    /**
     * 是否有已连接的网络
     */
    public boolean isActiveNetwork() {
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission in the host app.
        final ConnectivityManager manager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    public void setAdSlotAccountKey(final String adSlot, final String accountKey) {
        this.adSlot = adSlot;
        this.accountKey = accountKey;
    }

    /**
     * 请求信息
     *
     * @return JSON对象的字符串
     */
    public String getReqInfosString() {
        final JSONObject json = new JSONObject();
        try {
            json.put("slot", this.adSlot);
            json.put("key", this.accountKey);
            // When source is null the key is left out entirely instead of being written empty.
            if (this.source != null) {
                json.put("source", this.source);
            }
            json.put("pkg", this.context.getPackageName());
            json.put("os", Build.VERSION.RELEASE);
            json.put("model", Build.MODEL);
            // Locale.toString gives forms such as zh_CN, or just en when no country is set.
            json.put("lang", Locale.getDefault().toString());
        } catch (final JSONException e) {
        }
        return json.toString();
    }
}
