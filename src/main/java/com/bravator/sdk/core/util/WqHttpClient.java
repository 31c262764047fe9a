/*
 * Fetches a URL with a blocking GET and returns the body as UTF-8 text; Android rejects network
 * calls on the main thread, so callers must run it elsewhere.
 */
package com.bravator.sdk.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP客户端
 */
public class WqHttpClient {
    /**
     * GET请求
     *
     * @param url 网址
     * @return 响应内容
     * @throws IOException 请求失败
     */
    public static String doGet(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds each for connecting and for waiting on data; a timeout surfaces as an
            // IOException from the call.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // An HTTP error status makes getInputStream throw, so only successful bodies are
            // returned.
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                AdUtils.copy(in, out);
            } finally {
                in.close();
            }
            // The whole body is buffered in memory before decoding, so multi-byte characters never
            // split across reads.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
