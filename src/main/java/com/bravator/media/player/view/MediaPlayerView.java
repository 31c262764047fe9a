/*
 * A RelativeLayout that plays a URL either as video in a child VideoView or as audio through a
 * MediaPlayer with no view, and reports the end through one listener. Callers set the URL with
 * setProperties before playVideo or playAudio, and register setFinishedCallback to learn when
 * playback ends. releasePlayer stops and drops whichever player is held, so the view can be reused
 * or discarded.
 */
package com.bravator.media.player.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.bravator.media.player.PlayerParams.PlayerProperties;

import java.io.IOException;

/**
 * 播放视频或音频的视图
 */
public class MediaPlayerView extends RelativeLayout implements MediaPlayer.OnCompletionListener {
    private PlayerProperties properties;
    /**
     * Read at play time, so setProperties must run before playVideo or playAudio.
     */
    private String url;
    private VideoView videoView = null;
    private MediaPlayer mediaPlayer = null;
    private MediaPlayerFinishedCallback finishedCallback = null;

    public MediaPlayerView(final Context context) {
        super(context);
    }

    /**
     * @param properties 播放属性
     * @param url        媒体地址
     */
    public void setProperties(final PlayerProperties properties, final String url) {
        this.properties = properties;
        this.url = url;
    }

    public void setFinishedCallback(final MediaPlayerFinishedCallback callback) {
        this.finishedCallback = callback;
    }

    /**
     * 在充满视图的VideoView中播放视频
     */
    public void playVideo() {
        final VideoView videoView = new VideoView(this.getContext());
        final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        this.addView(videoView, params);
        // This view is the completion listener for both players, so onCompletion is the only path
        // to the finished callback.
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(Uri.parse(this.url));
        videoView.start();
        // Keeping the reference lets releasePlayer stop playback and remove this child from the
        // layout.
        this.videoView = videoView;
    }

    /**
     * 播放音频
     */
    public void playAudio() {
        final MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(this);
        // Starts only once preparation finishes, because prepareAsync returns before the source is
        // ready.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mp.start();
            }
        });
        this.mediaPlayer = player;
        try {
            player.setDataSource(this.url);
            player.prepareAsync();
        } catch (final IOException e) {
            // A source that cannot be opened is reported as finished at once, so the listener is
            // not left waiting.
            this.onCompletion(player);
        }
    }

    /**
     * 停止并释放播放器，移除其视频视图
     */
    public void releasePlayer() {
        if (this.videoView != null) {
            this.videoView.stopPlayback();
            this.removeView(this.videoView);
            this.videoView = null;
        }
        // release frees the native player; nulling the field makes a second releasePlayer call do
        // nothing.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (this.finishedCallback != null) {
            this.finishedCallback.mediaPlayerFinished();
        }
    }
}
