/*
 * Keeps a string map as one JSON object in a file under the app files directory, callable from
 * page script. Every read and every setItem reloads the whole file, and setItem rewrites it in
 * full; both are synchronized, so calls on the same instance never interleave a read with a write.
 * A missing, unreadable or malformed file reads as an empty object, so the first setItem creates
 * the file.
 */
package com.bravator.sdk.core;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravator.sdk.core.util.AdUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 保存在应用文件夹中一个文件里的字符串存储，广告页可以调用
 */
public class LocalStore {
    private final File file;

    public LocalStore(final Context context, final String fileName) {
        this.file = new File(context.getFilesDir(), fileName);
    }

    /**
     * @return 值，没有时为""
     */
    @JavascriptInterface
    public synchronized String getItem(final String key) {
        // optString gives "" when the key is absent.
        return this.read().optString(key, "");
    }

    @JavascriptInterface
    public synchronized void setItem(final String key, final String value) {
        final JSONObject items = this.read();
        try {
            // JSONObject.put with a null value removes the key, so setItem(key, null) deletes the
            // entry.
            items.put(key, value);
            final OutputStream out = new FileOutputStream(this.file);
            try {
                out.write(items.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (final JSONException e) {
        } catch (final IOException e) {
        }
    }

    private JSONObject read() {
        try {
            final InputStream in = new FileInputStream(this.file);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                AdUtils.copy(in, out);
            } finally {
                in.close();
            }
            // Any failure, from a missing file to bad JSON, falls through to the empty object
            // below.
            return new JSONObject(out.toString("UTF-8"));
        } catch (final Exception e) {
            return new JSONObject();
        }
    }
}
