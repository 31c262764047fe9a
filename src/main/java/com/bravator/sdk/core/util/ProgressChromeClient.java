package com.bravator.sdk.core.util;

import android.webkit.WebChromeClient;

/**
 * 显示加载进度的网页回调，由使用者覆盖onProgressChanged
 */
public class ProgressChromeClient extends WebChromeClient {
}
