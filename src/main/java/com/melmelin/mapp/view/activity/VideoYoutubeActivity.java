/*
 * Plays one YouTube video, whose id arrives as an intent extra, in a player view as wide as the
 * screen at a 16:9 ratio. onCreate inflates the layout, asks the view to initialize with the API
 * key, then reads the id, which is cued later in the success callback. A failed initialization
 * shows either a recovery dialog, whose result retries initialization, or a toast. Each resume
 * logs an analytics event and registers a preference listener that switches analytics collection.
 */
package com.melmelin.mapp.view.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melmelin.mapp.R;
import com.melmelin.mapp.util.Log;

public class VideoYoutubeActivity extends YouTubeBaseActivity implements
		OnInitializedListener {
	/**
	 * Uses the runtime class's simple name, so a subclass logs under its own name.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Intent extra key under which the caller passes the video id.
	 */
	public static final String YOUTUBE_ID = "youtube_id";
	/**
	 * Request code given to the recovery dialog; onActivityResult matches it to retry
	 * initialization.
	 */
	private static final int RECOVERY_REQUEST = 1;

	private YouTubePlayerView youTubeView;
	private ImageView mImgCancle;
	// Kept here because the default SharedPreferences holds its listeners weakly.
	private SharedPreferences.OnSharedPreferenceChangeListener mTrackingListener;

	/**
	 * The empty default is replaced by getStringExtra, which yields null when the extra is
	 * missing.
	 */
	private String mYoutubeId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initVars();
		setData();
		setListener();
	}

	@Override
	public void onInitializationSuccess(Provider provider,
			YouTubePlayer player, boolean wasRestored) {
		// When the player restored earlier state, cueing again is skipped; cueVideo loads the
		// video without starting playback.
		if (!wasRestored) {
			Log.d(TAG, "mYoutubeId=" + mYoutubeId);
			player.cueVideo(mYoutubeId);
		}

		// Every state callback only logs under a fixed tag.
		player.setPlayerStateChangeListener(new PlayerStateChangeListener() {

			@Override
			public void onLoading() {
				Log.d("CheckPoint", "CheckPoint onLoading");
			}

			@Override
			public void onLoaded(String s) {
				Log.d("CheckPoint", "CheckPoint onLoaded");
			}

			@Override
			public void onAdStarted() {
				Log.d("CheckPoint", "CheckPoint onAdStarted");
			}

			@Override
			public void onVideoStarted() {
				Log.d("CheckPoint", "CheckPoint onVideoStarted");
			}

			@Override
			public void onVideoEnded() {
				Log.d("CheckPoint", "CheckPoint onVideoEnded");
			}

			@Override
			public void onError(ErrorReason errorReason) {
				Log.d("CheckPoint", "CheckPoint onError = " + errorReason);
			}
		});
	}

	@SuppressLint("StringFormatInvalid")
	@Override
	public void onInitializationFailure(Provider provider,
			YouTubeInitializationResult result) {
		// Recoverable errors open a dialog started for RECOVERY_REQUEST; other errors format the
		// result text into the cannot-play string.
		if (result.isUserRecoverableError()) {
			result.getErrorDialog(this, RECOVERY_REQUEST).show();
		} else {
			String errorMessage = String.format(
					getString(R.string.video_dialog_cannot_play),
					result.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code triggers the retry, not only a successful one.
		if (requestCode == RECOVERY_REQUEST) {
			// Retry initialization if user performed a recovery action
			getYouTubePlayerProvider().initialize(
					getString(R.string.youtube_api_key), this);
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed start");
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_in,
				R.anim.activity_exit);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.activity_enter,
				R.anim.activity_out);
	}

	@SuppressLint("InvalidAnalyticsName")
	@Override
	protected void onResume() {
		super.onResume();
		// Obtain the FirebaseAnalytics instance.
		final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics
				.getInstance(this);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Each resume builds a new listener that captures this resume's analytics instance. Only
		// the trackingPreference key changes collection, and it is read with false as the default.
		mTrackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				if (key.equals("trackingPreference")) {
					boolean enabled = sharedPreferences.getBoolean(key, false);
					// Enable Firebase Analytics with user setting
					firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
				}
			}
		};
		sharedPreferences
				.registerOnSharedPreferenceChangeListener(mTrackingListener);

		// The event is logged with an empty bundle, so it carries no parameters.
		Bundle bundleView = new Bundle();
		firebaseAnalytics.logEvent("影片播放頁-線上播放", bundleView);
	}

	protected void initView() {
		setContentView(R.layout.activity_video_youtube);
		youTubeView = (YouTubePlayerView) findViewById(R.id.youTubePV);
		mImgCancle = (ImageView) findViewById(R.id.imgCancle);
		// Integer division runs before the multiply. For example, a width of 1080 gives 1080 / 16
		// = 67, and 67 * 9 = 603, slightly under the exact 607.5.
		youTubeView.getLayoutParams().width = getResources()
				.getDisplayMetrics().widthPixels;
		youTubeView.getLayoutParams().height = youTubeView.getLayoutParams().width / 16 * 9;
	}

	protected void initVars() {
		// The id is read after this call, and it is only used when the success callback cues it.
		youTubeView.initialize(getString(R.string.youtube_api_key), this);
		mYoutubeId = getIntent().getStringExtra(YOUTUBE_ID);
		Log.d(TAG, "mYoutubeId=" + mYoutubeId);
	}

	protected void setData() {
	}

	protected void setListener() {
		mImgCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish does not go through onBackPressed, so the custom back transition is not
				// applied here.
				finish();
			}
		});
	}

	/**
	 * The player view also serves as the provider that the recovery retry initializes again.
	 */
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return youTubeView;
	}

}
