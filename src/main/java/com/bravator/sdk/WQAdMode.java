/*
 * Two display modes for an ad view; EMBEDDED has ordinal 0 and POPUP 1.
 */
package com.bravator.sdk;

/**
 * 广告显示方式：嵌入布局或弹出覆盖整个界面
 */
public enum WQAdMode {
    EMBEDDED,
    POPUP
}
