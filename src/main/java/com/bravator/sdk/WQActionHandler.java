/*
 * Runs a full-screen, title-less black activity that plays one video or audio clip, chosen by the
 * "action" extra, in a MediaPlayerView built from the parcelled player properties, optional expand
 * dimensions and the "expand_url" extra. The created view is kept in a map keyed by action, so
 * onStop can release its player and onRestart can start playback again. The close button and the
 * end of playback both end in finish(). finish() runs the JavaScript function named by the
 * properties' complete callback on the static AdWebView, when one is set, and then clears that
 * reference.
 */
package com.bravator.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bravator.media.player.PlayerParams.ExpandDimensions;
import com.bravator.media.player.PlayerParams.PlayerProperties;
import com.bravator.media.player.view.MediaPlayerFinishedCallback;
import com.bravator.media.player.view.MediaPlayerView;
import com.bravator.sdk.AdWebView.PlayerAction;
import com.bravator.sdk.core.util.AdViewHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告内容事件
 */
public class WQActionHandler extends Activity {
    /**
     * 回调方法
     */
    public static AdWebView callback = null;
    /**
     * 根容器
     */
    private RelativeLayout rootLayout;

    /**
     * 视图
     */
    private HashMap<PlayerAction, Object> playerViews = new HashMap<PlayerAction, Object>();
    /**
     * 回调
     */
    private String completeCallback = "";

    /**
     * 创建
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below; Android throws if a window
        // feature is requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Intent intent = this.getIntent();
        // 获取参数
        final Bundle bundle = intent.getExtras();
        // 根容器
        this.rootLayout = new RelativeLayout(this);
        this.rootLayout.setBackgroundColor(Color.BLACK);
        this.rootLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        this.setContentView(this.rootLayout);

        // With no action only the black root layout shows. A name that matches no constant makes
        // PlayerAction.valueOf throw IllegalArgumentException, and any constant other than the two
        // play cases leaves the screen empty.
        final String action = bundle.getString("action");
        if (action != null) {
            final PlayerAction actionName = PlayerAction.valueOf(action);
            switch (actionName) {
                // 播放视频
                case PLAY_VIDEO:
                    // createPlayerView attaches the view to rootLayout and records it in
                    // playerViews before playback is started on it.
                    this.createPlayerView(bundle, actionName).playVideo();
                    break;
                // 播放音频
                case PLAY_AUDIO:
                    this.createPlayerView(bundle, actionName).playAudio();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 配置改变
     */
    @Override
    public void onConfigurationChanged(
            final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 创建播放视图
     *
     * @param bundle     参数
     * @param actionName 动作名字
     * @return 创建的视图
     */
    private MediaPlayerView createPlayerView(final Bundle bundle,
                                             final PlayerAction actionName) {
        // 属性
        final PlayerProperties properties = bundle
                .getParcelable("player_properties");
        // Kept for finish(), which appends "()" to it, so a callback name such as onAdDone is run
        // as onAdDone().
        this.completeCallback = properties.getCompleteCallback();

        // 扩展尺寸
        final ExpandDimensions dimensions = bundle
                .getParcelable("expand_dimensions");

        final MediaPlayerView playerView = new MediaPlayerView(this);
        playerView.setProperties(properties, bundle.getString("expand_url"));
        RelativeLayout.LayoutParams layoutParams;
        // Without dimensions the player fills the screen and is centred; with them it is placed
        // absolutely, e.g. width 300, height 250, x 10, y 20 gives a 300x250 box with left margin
        // 10 and top margin 20.
        if (dimensions == null) {
            layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(dimensions.width,
                    dimensions.height);
            layoutParams.topMargin = dimensions.y;
            layoutParams.leftMargin = dimensions.x;
        }
        playerView.setLayoutParams(layoutParams);
        this.rootLayout.addView(playerView);
        // The close button is added either way. canClosed is passed to the helper and checked
        // again in the listener, so tapping it when the player is not closeable does nothing.
        final boolean canClosed = properties.isCloseable();
        final View closeButton = AdViewHelper.addCloseButton(this, canClosed,
                this.rootLayout);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (canClosed) {
                    WQActionHandler.this.finish();
                }
            }
        });
        // 设置
        this.playerViews.put(actionName, playerView);
        // The end of playback also goes through finish(), so the JavaScript completion callback
        // runs after playback ends as well as after the close button.
        playerView.setFinishedCallback(new MediaPlayerFinishedCallback() {
            @Override
            public void mediaPlayerFinished() {
                WQActionHandler.this.finish();
            }
        });
        return playerView;
    }

    /**
     * 停止动作
     */
    @Override
    protected void onStop() {
        // Players are released here but the views stay in the map, which is what lets onRestart
        // start them again.
        for (final Map.Entry<PlayerAction, Object> entry : this.playerViews
                .entrySet()) {
            switch (entry.getKey()) {
                case PLAY_VIDEO:
                case PLAY_AUDIO:
                    ((MediaPlayerView) entry.getValue()).releasePlayer();
                    break;
                default:
                    break;
            }
        }
        super.onStop();
    }

    /**
     * 重新开始：重建onStop中释放的播放器
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Playback is restarted with the same playVideo or playAudio call that onCreate used for
        // that action.
        for (final Map.Entry<PlayerAction, Object> entry : this.playerViews
                .entrySet()) {
            switch (entry.getKey()) {
                case PLAY_VIDEO:
                    ((MediaPlayerView) entry.getValue()).playVideo();
                    break;
                case PLAY_AUDIO:
                    ((MediaPlayerView) entry.getValue()).playAudio();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 结束动作
     */
    @Override
    public void finish() {
        super.finish();
        // The static callback is nulled after the first finish(), so if both the close button and
        // the end of playback call finish(), the JavaScript runs only once.
        if (callback != null) {
            callback.callJavaScript(this.completeCallback + "()");
        }
        callback = null;
    }
}
