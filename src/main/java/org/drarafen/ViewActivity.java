/*
 * Shows one exercise, picked by the "index" intent extra: a title, five labelled text sections
 * from the Consttext arrays, and a raw video clip that plays on a loop. It also adds a banner ad
 * view to the content layout and loads an interstitial ad. onCreate must bind the views before
 * init fills them, and must create the interstitial and its request before loading it. The
 * interstitial listener methods at the end retry a failed load until one ad arrives, then show it.
 */
package org.drarafen;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.InterstitialAd;
import com.bravator.sdk.WQAdEventListener;
import com.bravator.sdk.WQAdView;

/**
 * Implementing AdListener lets initFullAD register this activity as the interstitial's listener,
 * so the callbacks below receive its events.
 */
public class ViewActivity extends Activity implements AdListener {
	private TextView txtTitle, txtBegin, txtEnd, txtAct, txtJin,txtImportant;
	private VideoView video;
	/**
	 * Set by init from the chosen index and read by onResume to load the clip.
	 */
	private String uri = "";
	private int index;

	private InterstitialAd interstitialAd;
	/**
	 * Becomes true once an interstitial has been received and shown, which stops further load
	 * retries in onFailedToReceiveAd.
	 */
	private boolean fullAdLoaded;

	/**
	 * The same request object is used for the first load and for every retry.
	 */
	private AdRequest adRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView adds content, so this call
		// comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Keeps the display awake while this window is visible, so the screen does not turn off
		// during the video.
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.view_act);
		// initView must run before init, because init writes text into the fields that initView
		// binds.
		initView();
		init();

		initAD();
		initFullAD();
		// interstitialAd and adRequest exist only after initFullAD, so the load must come after
		// it.
		interstitialAd.loadAd(adRequest);
	}

	private void initAD() {
		RelativeLayout contentLayout = this.findViewById(R.id.contentLayout);

		// 1. 实例化WQAdView
		WQAdView adView = new WQAdView(this);

		// 2. 设置WQAdView的大小
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// 3. 设置WQAdEventListener监听
		adView.setAdEventListener(new WQAdEventListener() {
			// The banner callbacks take no action.
			@Override
			public void onWQAdFailed(WQAdView adView) {
				//广告展示失败
			}

			@Override
			public void onWQAdDismiss(WQAdView adView) {
				//广告关闭
			}

			@Override
			public void onWQAdReceived(WQAdView adView) {
				//广告接收成功
			}
		});

		// 4. 用应用的id和密钥初始化
		adView.init("YOUR_WQ_APP_ID", "YOUR_WQ_APP_SECRET");
		
		// The params set no RelativeLayout rules, so the banner is placed at the top-left of
		// contentLayout, full width and as tall as its content.
		contentLayout.addView(adView, params);
	}

	private void initFullAD() {
		// Create the interstitial.
		interstitialAd = new InterstitialAd(this, "YOUR_ADMOB_PUBLISHER_ID");
		// Create ad request.
		adRequest = new AdRequest();
		// Listen for interstitial events.
		interstitialAd.setAdListener(this);
	}

	private void initView() {
		txtTitle = this.findViewById(R.id.txt_title);
		txtBegin = this.findViewById(R.id.txt_begin);
		txtEnd = this.findViewById(R.id.txt_end);
		txtAct = this.findViewById(R.id.txt_act);
		txtJin = this.findViewById(R.id.txt_jin);
		txtImportant = this.findViewById(R.id.txt_importtant);
		video = findViewById(R.id.videoView);
	}

	private void init() {
		// A missing extra gives 0, so the first exercise is shown by default.
		index = getIntent().getIntExtra("index", 0);
		// The index must be within titles, and within exerciseTexts for the reads below, or an
		// ArrayIndexOutOfBoundsException is thrown.
		txtTitle.setText(Consttext.titles[index]);

		// Each exercise takes six consecutive entries in exerciseTexts, and slots 1 to 5 are read
		// here. For example, index 2 reads entries 13 to 17.
		String im = Consttext.exerciseTexts[index * 6 + 1];
		String begin = Consttext.exerciseTexts[index * 6 + 2];
		String end = Consttext.exerciseTexts[index * 6 + 3];
		String act = Consttext.exerciseTexts[index * 6 + 4];
		String jin = Consttext.exerciseTexts[index * 6 + 5];

		// The white label and the exercise text are joined before parsing, so any HTML markup
		// inside the text is rendered too.
		txtImportant.setText(Html
				.fromHtml("<font color='#FFFFFF'>重要锻炼部位：</font>" + im));
		txtBegin.setText(Html.fromHtml("<font color='#FFFFFF'>开始位置：</font>"
				+ begin));
		txtEnd.setText(Html.fromHtml("<font color='#FFFFFF'>结束位置：</font>"
				+ end));
		txtAct.setText(Html.fromHtml("<font color='#FFFFFF'>训练要点：</font>"
				+ act));
		txtJin.setText(Html.fromHtml("<font color='#FFFFFF'>辅助锻炼部位：</font>"
				+ jin));

		// 每个动作对应一个raw视频资源
		if (index == 0) {
			// Each id is the first one plus index, so index 5 gives R.raw.exercise_05. Only indexes
			// 0 to 29 assign uri; any other index keeps its initial value.
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_00;
		} else if (index == 1) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_01;
		} else if (index == 2) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_02;
		} else if (index == 3) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_03;
		} else if (index == 4) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_04;
		} else if (index == 5) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_05;
		} else if (index == 6) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_06;
		} else if (index == 7) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_07;
		} else if (index == 8) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_08;
		} else if (index == 9) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_09;
		} else if (index == 10) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_10;
		} else if (index == 11) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_11;
		} else if (index == 12) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_12;
		} else if (index == 13) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_13;
		} else if (index == 14) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_14;
		} else if (index == 15) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_15;
		} else if (index == 16) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_16;
		} else if (index == 17) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_17;
		} else if (index == 18) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_18;
		} else if (index == 19) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_19;
		} else if (index == 20) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_20;
		} else if (index == 21) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_21;
		} else if (index == 22) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_22;
		} else if (index == 23) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_23;
		} else if (index == 24) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_24;
		} else if (index == 25) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_25;
		} else if (index == 26) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_26;
		} else if (index == 27) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_27;
		} else if (index == 28) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_28;
		} else if (index == 29) {
			uri = "android.resource://" + getPackageName() + "/" + R.raw.exercise_29;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so the clip is reloaded and starts from the beginning each
		// time the activity comes back to the foreground.
		video.setVideoURI(Uri.parse(uri));
		// 播放结束后循环播放
		video.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Calling start again after playback ends replays the clip, which makes it loop.
				video.start();
			}
		});
		// VideoView can take start before the clip is prepared and begins playback once it is
		// ready.
		video.start();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * This empty callback, and the other empty ones, only fill out the AdListener interface.
	 */
	@Override
	public void onDismissScreen(Ad ad) {

	}

	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode error) {
		// Each failure requests again at once with the same request, with no delay and no limit,
		// until an ad has been received.
		if (!fullAdLoaded) {
			interstitialAd.loadAd(adRequest);
		}
	}

	@Override
	public void onLeaveApplication(Ad ad) {

	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {

		// Checks by reference that the event belongs to this interstitial, then shows it as soon
		// as it arrives and sets the flag that stops retries.
		if (ad == interstitialAd) {
			interstitialAd.show();
			fullAdLoaded = true;
		}
	}
}
