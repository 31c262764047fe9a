/*
 * Single hook that MediaPlayerView calls when playback completes or audio setup fails.
 */
package com.bravator.media.player.view;

/**
 * 播放结束回调
 */
public interface MediaPlayerFinishedCallback {
    void mediaPlayerFinished();
}
