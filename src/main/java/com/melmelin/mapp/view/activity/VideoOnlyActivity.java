/*
 * Plays one locally stored video, looked up by the id in the intent, in a VideoView sized to 16:9
 * across the screen width. A custom MediaController shows and hides an extra button row along with
 * its own controls. onPause saves the playback position and onPrepared seeks back to it, and a
 * playback error shows a warning and closes the screen. When the system auto-rotate setting is on,
 * both startup and a tilt reported by the orientation sensor switch the requested orientation to
 * follow the sensor.
 */
package com.melmelin.mapp.view.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.model.Video;
import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.util.WarningAlert;

import java.util.List;

/**
 * 顯示單次影片
 */
public class VideoOnlyActivity extends BaseActivity implements SensorEventListener {
	private final String TAG = getClass().getSimpleName();

	// *************************************** Intent Tag Start ***************************************

	public static final String VIDEO_ID = "video_id";

	// *************************************** Intent Tag End ***************************************


	// *************************************** UI Start ***************************************

	private VideoView mVideoTop;
	private ProgressBar mPbVdo;
	private LinearLayout mLlBtMoreLinear;
	private ImageView mImgCancle;

	// *************************************** UI End ***************************************

	private int mVideoId;
	/**
	 * Decides in initVars whether a SensorManager is fetched; when sensorManager is null, onResume
	 * and onPause skip sensor registration.
	 */
	private boolean isOpenSensor = true;
	private SensorManager sensorManager;

	// 儲存當前影片播放狀態
	private int mVideoPos = 0;
	/**
	 * onPrepared starts playback only while this is true.
	 */
	private boolean isPlay = true;
	private MediaController mMediaController;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_video_only);

		mVideoTop = (VideoView) findViewById(R.id.videoTop);
		mPbVdo = (ProgressBar) findViewById(R.id.pbVdo);
		mLlBtMoreLinear = (LinearLayout) findViewById(R.id.llBtMore);
		mImgCancle = (ImageView) findViewById(R.id.imgCancle);

		mVideoTop.getLayoutParams().width = this.getResources().getDisplayMetrics().widthPixels;
		// Integer division rounds the height down; for example, a width of 1080 gives 1080 / 16 =
		// 67, times 9 = 603.
		mVideoTop.getLayoutParams().height = (mVideoTop.getLayoutParams().width / 16) * 9;
		mPbVdo.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initVars() {
		mVideoId = getIntent().getIntExtra(VIDEO_ID, 0); // 影片id

		// Stays 0 if the setting cannot be read, which is treated the same as rotation locked.
		int isOpenRotation = 0;
		try {
			isOpenRotation = Settings.System.getInt(this.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
			Log.d(TAG, "onSensorChanged, SettingNotFoundException e=" + e.toString());
		}
		if (isOpenRotation == 1) {
			Log.d(TAG, " rotation is Unlocked");

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // 自動感應方向, 跟隨用户屏幕旋轉
		} else {
			Log.d(TAG, " rotation is Locked");
		}

		// 開啟感應器
		if (isOpenSensor == true) {
			sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		} else {
			sensorManager = null;
			isOpenSensor = true;
		}

		// Overrides show and hide so the extra button row appears and disappears with the playback
		// controls.
		mMediaController = new MediaController(this) {
			@Override
			public void show() {
				super.show();

				mLlBtMoreLinear.setVisibility(View.VISIBLE);
			}

			@Override
			public void hide() {
				super.hide();

				mLlBtMoreLinear.setVisibility(View.GONE);
			}
		};
	}

	@Override
	protected void setData() {
		// Stops any current playback before setting a new URI, so calling this method again
		// restarts from the file.
		if (mVideoTop.isPlaying()) { // 播放中
			mVideoTop.stopPlayback();
		}

		Uri uri = Uri.fromFile(Video.getVideoFile(mVideoId));
		Log.d(TAG, "uri=" + uri);
		mVideoTop.setVideoURI(uri);
		mVideoTop.setMediaController(mMediaController);
		mVideoTop.requestFocus();

		// Hides the spinner, seeks to the position saved in onPause when it is above 0, and then
		// starts playback if isPlay allows.
		mVideoTop.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mPbVdo.setVisibility(View.GONE);

				if (mVideoPos > 0) {
					mVideoTop.seekTo(mVideoPos);
				}

				if (isPlay == true) {
					mVideoTop.start();
				}
			}
		});

		mVideoTop.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and the completion listener is not called; the cancel click then
				// finishes the screen.
				WarningAlert.showWarningAlert(VideoOnlyActivity.this, getString(R.string.warning)
						, getString(R.string.video_dialog_cannot_play));
				mImgCancle.performClick();
				return true;
			}
		});
	}

	@Override
	protected void setListener() {
		mImgCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VideoOnlyActivity.this.finish();

			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged start");
		super.onConfigurationChanged(newConfig);
		// Portrait uses the same 16:9 sizing as initView. Landscape sets the height to the old
		// width and the width to height / 9 * 16; for example, a width of 1080 gives a height of
		// 1080 and a width of 1920.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mVideoTop.getLayoutParams().width = this.getResources().getDisplayMetrics().widthPixels;
			mVideoTop.getLayoutParams().height = (mVideoTop.getLayoutParams().width / 16) * 9;
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mVideoTop.getLayoutParams().height = mVideoTop.getLayoutParams().width;
			mVideoTop.getLayoutParams().width = (mVideoTop.getLayoutParams().height / 9) * 16;
		}
	}


	@Override
	public void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so sensor events only arrive while the
		// screen is in the foreground.
		if (sensorManager != null) {
			setSensor();
		}

		sendFirbaseEventData("影片播放頁-離線播放", null);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause start");
		// Kept for onPrepared, which seeks back to it when the player is prepared again.
		mVideoPos = mVideoTop.getCurrentPosition();


		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops playback and sets the requested orientation back to the user's setting before the
		// base class tears down.
		mVideoTop.stopPlayback();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER); // 恢復依使用者設定的方向
		super.onDestroy();
	}



	// *************************************** Sensor Start ***************************************

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// For orientation sensor events, values[1] is pitch and values[2] is roll, in degrees; a
		// tilt of 20 or more counts as turning the device, for example a roll of -25 while
		// landscape is requested.
		float[] vals = sensorEvent.values;
		boolean isTurnDevise = false;

		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				&& Math.abs(vals[2]) >= 20) {
			isTurnDevise = true;
		} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				&& Math.abs(vals[1]) >= 20) {
			isTurnDevise = true;
		}

		if (isTurnDevise == true) {
			Log.d(TAG, "isTurnDevise");
			// The auto-rotate setting is read again on each turn, so sensor-driven rotation is
			// only turned on while the user has rotation unlocked.
			int isOpenRotation = 0;
			try {
				isOpenRotation = Settings.System.getInt(this.getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION);
			} catch (Settings.SettingNotFoundException e) {
				Log.d(TAG, "onSensorChanged, SettingNotFoundException e=" + e.toString());
			}
			if (isOpenRotation == 1) {
				Log.d(TAG, " rotation is Unlocked");

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // 自動感應方向, 跟隨用户屏幕旋轉
			} else {
				Log.d(TAG, " rotation is Locked");
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
		Log.d(TAG, "onAccuracyChanged, sensor=" + sensor + ", accuracy=" + i);
	}

	protected void setSensor() {
		Log.d(TAG, "setSensor start");
		// Registers for the first orientation sensor at normal rate; a device without one gets no
		// registration and no sensor callbacks.
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (sensorList.size() > 0) {
			sensorManager.registerListener(this, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	// *************************************** Sensor End ***************************************
}
