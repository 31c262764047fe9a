/*
 * Static helpers used across the SDK for building request URLs, mapping URLs to cache names,
 * unpacking zip packages and reading values leniently. All byte copying goes through copy, which
 * unZip uses here and the stores and HTTP client use elsewhere. The parsing and JSON readers
 * return 0, empty text or null in place of throwing, so callers get defaults rather than format
 * errors. The two folder constants are computed once, when the class first loads.
 */
package com.bravator.sdk.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 工具类
 */
public final class AdUtils {
    /**
     * 开屏广告的文件夹
     */
    public static final String SPLASH_ZIP_FOLDER = Environment.getExternalStorageDirectory()
            .getPath() + "/bravator/splash";
    /**
     * 插屏广告的文件夹
     */
    public static final String INTERSTITIAL_ZIP_FOLDER = Environment.getExternalStorageDirectory()
            .getPath() + "/bravator/interstitial";

    private AdUtils() {
    }

    /**
     * 生成带参数的网址
     *
     * @param url    网址
     * @param params 参数，值经过URL编码
     * @return url?key=value&...
     */
    public static String buildUrl(final String url, final JSONObject params) {
        final StringBuilder builder = new StringBuilder(url);
        // Example: "a?x=1" with params {y:"b c"} gives "a?x=1&y=b+c", while plain "a" gives
        // "a?y=b+c".
        char separator = url.contains("?") ? '&' : '?';
        final Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                // Only values are URL-encoded; keys are appended as given.
                builder.append(separator).append(key).append('=')
                        .append(URLEncoder.encode(params.optString(key), "UTF-8"));
            } catch (final UnsupportedEncodingException e) {
            }
            // After the first pair, every later pair is joined with &.
            separator = '&';
        }
        return builder.toString();
    }

    /**
     * 语言序号：0简体中文，1繁体中文，2其他语言
     */
    public static int getLanguageIndex(final Context context) {
        final Locale locale = context.getResources().getConfiguration().locale;
        // Any non-Chinese language returns 2 whatever the country is.
        if (!"zh".equals(locale.getLanguage())) {
            return 2;
        }
        final String country = locale.getCountry();
        // Example: zh_HK gives 1, while zh_CN or zh with no country gives 0.
        return "TW".equals(country) || "HK".equals(country) || "MO".equals(country) ? 1 : 0;
    }

    /**
     * 读取assets中的图片
     *
     * @return 图片，不存在时为null
     */
    public static Bitmap loadAssetBitmap(final Context context, final String name) {
        try {
            final InputStream in = context.getAssets().open(name);
            try {
                // decodeStream also returns null for data it cannot decode, so null covers a bad
                // image as well as a missing one.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * 网址对应的文件夹名
     */
    public static String toFolderName(final String url) {
        return url.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * 解压zip文件
     *
     * @return 每个条目都写出时为true
     */
    public static boolean unZip(final String zipPath, final String destFolder) {
        try {
            final ZipFile zipFile = new ZipFile(zipPath);
            try {
                for (final ZipEntry entry : Collections.list(zipFile.entries())) {
                    final File file = new File(destFolder, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Parent folders are created first because a zip need not list directory
                    // entries before the files inside them.
                    file.getParentFile().mkdirs();
                    final InputStream in = zipFile.getInputStream(entry);
                    final OutputStream out = new FileOutputStream(file);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                        out.close();
                    }
                }
            } finally {
                zipFile.close();
            }
            // An IOException part way through returns false and leaves the entries already written
            // in place.
            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * 复制流
     */
    public static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at end of stream and never 0 for a non-empty buffer, so the > 0 test
        // stops only at the end.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * JSON的字段值，没有时为null
     */
    public static Object getValue(final JSONObject json, final String name) {
        // Returns the raw value of any type, including JSONObject.NULL for an explicit JSON null.
        return json.opt(name);
    }

    /**
     * JSON的字符串字段，没有时为""
     */
    public static String getString(final JSONObject json, final String name) {
        // optString also converts numbers and booleans to their text.
        return json.optString(name, "");
    }

    /**
     * JSON的数字字段，没有时为0
     */
    public static double getDouble(final JSONObject json, final String name) {
        // Numeric strings such as "2.5" are converted as well; anything else gives 0.
        return json.optDouble(name, 0);
    }

    /**
     * 解析整数，空或无效时为0
     */
    public static long parseLong(final String text) {
        try {
            // trim allows surrounding spaces, and the broad catch turns null text into 0 too;
            // example: " 42 " gives 42, "4.2" gives 0.
            return Long.parseLong(text.trim());
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * 解析小数，空或无效时为0
     */
    public static double parseDouble(final String text) {
        try {
            // Example: "1e3" gives 1000.0, while "" or null gives 0.
            return Double.parseDouble(text.trim());
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * 当前时间的数字形式：3为日期yyyyMMdd，2为时刻HHmmss
     */
    public static long formatNow(final int style) {
        // Any style other than 3 gives the time of day; at 09:05:07 style 2 yields 90507, the
        // leading zero lost in the long, and Locale.US keeps the digits ASCII so parseLong
        // succeeds.
        final String pattern = style == 3 ? "yyyyMMdd" : "HHmmss";
        return Long.parseLong(new SimpleDateFormat(pattern, Locale.US).format(new Date()));
    }
}
