package com.bravator.sdk.core;

/**
 * 广告控制器
 */
public abstract class AdController {
    /**
     * 展示广告
     */
    protected abstract void show();

    /**
     * 加载广告
     */
    protected abstract void load();

    /**
     * 停止加载
     */
    protected abstract void hide();
}
