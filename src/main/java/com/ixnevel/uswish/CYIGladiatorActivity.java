/*
 * Hosts the native engine's surface and connects it to a streaming media player, a DRM manager, an
 * analytics plugin and the Android system UI. Lifecycle callbacks call native hooks, register
 * broadcast receivers, and build or take down the player together with the frame that holds its
 * view. A splash overlay with a spinning indicator stays on top until both the native surface
 * exists and boot has been reported; a handler checks this every 15 ms. The underscore-prefixed
 * methods take requests and mostly post work to the UI thread. There, prepareMedia loads an item
 * and onStateChanged carries it from INITIALIZED through prepareToPlay to play, while states,
 * seeks, buffering and QOS samples taken every 500 ms are sent back to native code.
 */
package com.ixnevel.uswish;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adobe.ave.drm.DRMManager;
import com.adobe.ave.drm.DRMMetadata;
import com.adobe.ave.drm.DRMOperationCompleteCallback;
import com.adobe.ave.drm.DRMOperationErrorCallback;
import com.adobe.mediacore.ABRControlParameters;
import com.adobe.mediacore.DefaultMediaPlayer;
import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerNotification;
import com.adobe.mediacore.MediaResource;
import com.adobe.mediacore.Version;
import com.adobe.mediacore.info.AudioTrack;
import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.metadata.TimedMetadata;
import com.adobe.mediacore.qos.LoadInfo;
import com.adobe.mediacore.qos.PlaybackInformation;
import com.adobe.mediacore.qos.QOSProvider;
import com.akamai.android.analytics.AnalyticsPlugin;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.shomi.phone.R;
import com.ixnevel.uswish.googlecast.CYIGoogleCastManager;
import com.ixnevel.uswish.network.CYINetworkInformationBridge;
import com.ixnevel.uswish.platform.CYIAudioVolumeBridge;
import com.ixnevel.uswish.platform.CYIWebView;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields here are read on the UI thread, on the engine queue and on the QOS Timer thread. The
 * player and its frame are only created or released inside UI-thread code: lifecycle callbacks or
 * runOnUiThread runnables. VideoTimerTask copies the fields into locals before using them.
 */
public class CYIGladiatorActivity extends CYIActivity {

	private static final String LOG_TAG = "CYIGladiatorActivity";
	/**
	 * Child folder name that DRMContextWrapper adds under the files directory, so the DRM
	 * manager's files live apart from the app's other files.
	 */
	private static final String LOCAL_DRM_CACHE = "/localdrmcache";

	/**
	 * nativePostVideoMessageEvent receives the ordinal of these constants, so their order is part
	 * of the contract with native code: IDLE is 0, PLAYBACK_START is 5, PLAYING is 7 and RELEASED
	 * is 14. Inserting or reordering constants changes the numbers the engine sees.
	 */
	enum PlayerStatus {
		IDLE,
		INITIALIZED,
		PREPARING,
		PREPARED,
		READY,
		PLAYBACK_START,
		PLAYBACK_COMPLETE,
		PLAYING,
		PAUSED,
		SEEK_START,
		SEEK_COMPLETE,
		BUFFER_START,
		BUFFER_COMPLETE,
		PLAYBACK_ERROR,
		RELEASED
	}

	/**
	 * Request codes matched in onActivityResult; results for ACTIVITY_ID_ADOBE and
	 * ACTIVITY_ID_PLAYER are ignored there.
	 */
	private final int ACTIVITY_ID_ADOBE = 300;
	private final int ACTIVITY_ID_SOCIAL = 301;
	private final int ACTIVITY_ID_PLAYER = 302;
	private final int ACTIVITY_ID_TOS = 303;

	/**
	 * Modes taken by _configureSystemBarVisibility. Each one adds flags on top of the two
	 * fullscreen flags, and any value outside 1 to 4 behaves like HIDE_STATUS_BAR.
	 */
	private final int HIDE_STATUS_BAR = 0;
	private final int HIDE_STATUS_AND_NAVIGATION_BAR_LAYOUT_RESIZABLE = 1;
	private final int HIDE_STATUS_AND_NAVIGATION_BAR_LAYOUT_LEANBACK_MODE = 2;
	private final int HIDE_STATUS_AND_NAVIGATION_BAR_LAYOUT_IMMERSIVE_MODE = 3;
	private final int SHOW_NAVIGATION_BAR_LAYOUT_LEANBACK_MODE = 4;

	private boolean mJobReturned = true;

	/**
	 * Set by onResume when the native surface does not exist yet. trySetBootCompleted then clears
	 * it and queues the nativeOnResume call that was put off.
	 */
	private boolean mDelayOnResume = false;

	/**
	 * Bitrate from the last QOS sample, in bits per second. _startPlayback sets it to 0, so the
	 * first sample of a new item counts as a switch.
	 */
	private long currentBitrate = 0;

	/**
	 * Built once, when the class loads, from the player library's API version, and returned
	 * unchanged by _getPlayerId.
	 */
	private static String ANALYTICS_PLAYER_ID = "_android_" + Version.getApiVersion();
	private static int BITRATE_MIN = 0;
	/**
	 * ABR bounds in bits per second used by prepareMedia. Playback starts at 500000, and the upper
	 * bound actually applied is useMaxBitrate.
	 */
	private static int BITRATE_INITIAL = 500000;
	private static int BITRATE_MAX = 3000000;
	private static int BITRATE_MAX_SD = 3000000;

	/**
	 * Start position in milliseconds, kept by prepareMedia for the INITIALIZED branch of
	 * onStateChanged. Zero there means preparing with no start position.
	 */
	private long videoStartTime = 0;
	private boolean bIsAkamaiPluginReadyToUse = false;

	/**
	 * Upper ABR bound for the next prepareMedia call. It goes back to BITRATE_MAX whenever
	 * createMediaPlayer makes a new player, and is lowered by _startPlayback or by some DRM error
	 * codes.
	 */
	private int useMaxBitrate = BITRATE_MAX;

	/**
	 * Seek bookkeeping. _onSeekStart records whether the player was paused or complete when the
	 * seek began, _onSeekEnd picks its path from isCompleteBeforeSeek, and the QOS onSeekComplete
	 * clears isSeekingActive.
	 */
	private boolean isSeekingActive = false;
	private boolean isPaused = false;
	private boolean isCompleteBeforeSeek = false;

	/**
	 * Target in milliseconds of a seek requested after playback completed. A nonzero value tells
	 * the PREPARED branch of onStateChanged that it still has to seek.
	 */
	private long seekFromEndTime;

	/**
	 * Both receivers are registered on the application context in onResume and unregistered in
	 * onPause, so those two calls have to stay paired.
	 */
	private final BroadcastReceiver networkStateListener = new CYINetworkInformationBridge();
	private final IntentFilter networkStatusIntent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	private final BroadcastReceiver volumeStateListener = new CYIAudioVolumeBridge();
	private final IntentFilter volumeStatusIntent = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");

	/**
	 * Layer ids understood by applyViewLayer; each id decides which view ends up in front.
	 */
	private int BOOT_SCREEN_LAYER_ID = 0;
	private int PLAYER_SCREEN_LAYER_ID = 1;
	private int WEBVIEW_SCREEN_LAYER_ID = 2;

	private MediaPlayer mediaPlayer;
	private CYIWebView mWebView;
	private QOSProvider mediaQosProvider;
	/**
	 * Width divided by height of the video, set in onSizeAvailable; it stays 0 until then.
	 */
	private float videoAspectRatio;
	private RelativeLayout playerFrame;
	ImageView mBootActivityIndicatorView;
	/**
	 * Analytics values waiting to be sent. setAnalyticsData empties the map once the plugin has
	 * taken them.
	 */
	private HashMap<String,String> analyticsData;
	/**
	 * Created by createPlayer and cancelled in destroyPlayer. A VideoTimerTask is scheduled on it
	 * while playing and cancelled on pause, seek, completion or error.
	 */
	private Timer videoTimer;
	private VideoTimerTask videoTimerTask;

	private String videoURL;

	/**
	 * Timer that clears keep-screen-on once the system screen-off timeout has passed while the
	 * pause overlay is shown.
	 */
	Timer screenTimer;

	private MediaPlayer.PlayerState lastStatus;

	private AKAMediaAnalyticsCallBackHandler akamaiCallbackHandler;

	/**
	 * Set when boot is reported and cleared in onPause. Together with the native surface it
	 * decides when mBootProcessComplete is set.
	 */
	private boolean mBootCompleteCalled = false;

	private Animation mBootRotationAnimation;

	private RelativeLayout mBootProgressIndicatorLayout;
	private Handler mCheckBootProgressHandler = new Handler();
	private CheckBootProgressTask mCheckBootProgressTask = new CheckBootProgressTask();
	/**
	 * Poll interval in milliseconds for CheckBootProgressTask.
	 */
	private final int BOOT_CHECK_DELAY = 15;
	private boolean mBootProcessComplete = false;
	/**
	 * True from onCreate until the next onPause. While it is false, surfaceChanged calls
	 * _onBootCompleted itself instead of waiting for the native layer.
	 */
	private boolean mActivityWasCreated = false;
	/**
	 * Set by onConfigurationChanged so that the next surfaceChanged leaves the boot overlay as it
	 * is instead of re-adding it and restarting its spinner.
	 */
	private boolean mBootScreenOrientationChanged = false;
	/**
	 * Starts as portrait, so a first configuration that arrives in landscape already counts as an
	 * orientation change.
	 */
	private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Wrapped application context given to every DRMManager.getSharedManager call here, so all of
	 * them get the same redirected files directory.
	 */
	private Context drmApplicationContext;

	private CYIGoogleCastManager mGoogleCastManager = null;

	/**
	 * Read by onKeyDown to decide whether the volume keys are handled here.
	 */
	private boolean mShouldHideNativeVolumeControls = false;

	/**
	 * Records that boot finished, then checks both boot conditions; surfaceChanged also calls this
	 * after the activity has been paused.
	 */
	@Override
	protected void _onBootCompleted() {
		Log.i(LOG_TAG, "Native layer indicates boot has finished");
		mBootCompleteCalled = true;
		trySetBootCompleted();
	}

	/**
	 * While mShouldHideNativeVolumeControls is set, volume up and down change the music stream
	 * directly and the key is consumed. FLAG_SHOW_UI is not passed, so the system volume panel
	 * does not appear. Every other key, and every key while the flag is clear, goes to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent goEvent) {
		boolean bKeyConsumedAndProcessed = false;

		if(mShouldHideNativeVolumeControls){
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			switch (goEvent.getKeyCode()) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					bKeyConsumedAndProcessed = true;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					bKeyConsumedAndProcessed = true;
					break;
				default:
					bKeyConsumedAndProcessed |= super.onKeyDown(nKeyCode, goEvent);
					break;
			}
		}
		else{
			bKeyConsumedAndProcessed |= super.onKeyDown(nKeyCode, goEvent);
		}

		return bKeyConsumedAndProcessed ;
	}

	/**
	 * Marks the boot as complete only once both the native surface exists and the
	 * native layer has reported that boot finished.
	 */
	@Override
	public void trySetBootCompleted() {
		if (isNativeSurfaceCreated() && mBootCompleteCalled) {
			mBootProcessComplete = true;

			// Runs the nativeOnResume that onResume put off because no native surface existed
			// then, so it happens once, after both boot conditions hold.
			if (mDelayOnResume) {
				mDelayOnResume = false;

				CYISurfaceView.postToEngineQueue(new Runnable() {
					@Override
					public void run() {
						nativeOnResume();
					}
				});
			}
		}
	}

	/**
	 * Lets the engine-queue runnable in surfaceChanged reach the superclass method.
	 */
	private void superSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		super.surfaceChanged(holder, format, width, height);
	}

	/**
	 * Every surface change restarts the boot check. mBootProcessComplete is cleared and the
	 * polling task is scheduled again, so the overlay fades only after trySetBootCompleted sets
	 * the flag again.
	 */
	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		Log.i(LOG_TAG, "Surface has changed: width = " + width + " and height = " + height);

		// Unless a rotation caused the change, the overlay is brought back to the top. After
		// onPause removed it, indexOfChild gives -1, so applyViewLayer adds it again.
		if (!mBootScreenOrientationChanged) {

			ViewGroup mainLayout = getMainLayout();
			if (mainLayout.indexOfChild(mBootProgressIndicatorLayout) > -1) {
				mainLayout.bringChildToFront(mBootProgressIndicatorLayout);
			} else {
				applyViewLayer(mBootProgressIndicatorLayout, BOOT_SCREEN_LAYER_ID);
			}

			Animation rotation = AnimationUtils.loadAnimation(CYIGladiatorActivity.this, R.anim.activity_indicator_rotation);
			ImageView img = mBootProgressIndicatorLayout.findViewById(R.id.activity_indicator);
			img.setVisibility(View.VISIBLE);
			img.startAnimation(rotation);
		} else {
			// One rotation skips the overlay work for one surface change only.
			mBootScreenOrientationChanged = false;
		}

		mBootProcessComplete = false;
		mCheckBootProgressHandler.removeCallbacks(mCheckBootProgressTask);
		mCheckBootProgressHandler.postDelayed(mCheckBootProgressTask, BOOT_CHECK_DELAY);

		// The surface is taken now so the engine runnable can check that it is still valid when it
		// finally runs.
		final Surface surface = holder.getSurface();
		CYISurfaceView.postToEngineQueue(new Runnable() {
			@Override
			public void run() {
				if (surface.isValid()) {
					// After a pause has cleared mActivityWasCreated, boot is reported from here
					// instead of waiting for the native layer.
					if (!mActivityWasCreated) {
						_onBootCompleted();
					}
					superSurfaceChanged(holder, format, width, height);
				}
			}
		}, CYISurfaceView.EnginePriority.High);
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		Log.i(LOG_TAG, "Surface has been created");
		// The superclass handles creation first; a draw is then queued on the engine so the new
		// surface shows content.
		super.surfaceCreated(holder);

		CYISurfaceView.postToEngineQueue(new Runnable() {
			@Override
			public void run() {
				// Force a draw once the surface is valid
				if(holder.getSurface().isValid()) {
					nativeForceDraw();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "Creating the activity");

		super.onCreate(savedInstanceState);

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setSurfaceOnTop(true);

		mActivityWasCreated = true;

		// Set the cookie manager to accept cookies at the start
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// The splash layout is inflated with no parent, and applyViewLayer then attaches it to the
		// main layout as the top layer.
		mBootProgressIndicatorLayout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.splash, null);
		Animation rotation = AnimationUtils.loadAnimation(CYIGladiatorActivity.this, R.anim.activity_indicator_rotation);
		ImageView img = mBootProgressIndicatorLayout.findViewById(R.id.activity_indicator);
		img.setVisibility(View.VISIBLE);
		img.startAnimation(rotation);

		applyViewLayer(mBootProgressIndicatorLayout, BOOT_SCREEN_LAYER_ID);



		Log.i(LOG_TAG, "Creating wrapped application context for DRMManager");
		// DRMManager gets this wrapper, so its getFilesDir points to the localdrmcache subfolder.
		drmApplicationContext = new DRMContextWrapper(getApplicationContext());

		final DRMOperationCompleteCallback drmInitCompleteCallback = new DRMOperationCompleteCallback() {
			@Override
			public void OperationComplete() {
				Log.i(LOG_TAG, "DRM Manager initialized");
			}
		};

		final DRMOperationErrorCallback drmInitErrorCallback = new DRMOperationErrorCallback() {

			@Override
			public void OperationError(long wPSDKMajorCode, long dwNativeCode, Exception cause) {
				String errorMsg = "Error initializing DRM: " + wPSDKMajorCode + " 0x" + Long.toHexString(dwNativeCode) + " "
						+ (cause != null ? cause.getMessage() : "No exception");
				Log.e(LOG_TAG, errorMsg);

				// For these major codes, one DRM reset is tried and its result is only logged. Any
				// other code is only logged.
				if (wPSDKMajorCode == 3321
						|| wPSDKMajorCode == 3322
						|| wPSDKMajorCode == 3323
						|| wPSDKMajorCode == 3326
						|| wPSDKMajorCode == 3346) {
					Log.i(LOG_TAG, "Try to reset DRM");
					DRMManager manager = DRMManager.getSharedManager(drmApplicationContext);
					manager.resetDRM(new DRMOperationErrorCallback() {
						@Override
						public void OperationError(long wPSDKMajorCode, long dwNativeCode, Exception cause) {
							String errorMsg = "Error resetting DRM: " + wPSDKMajorCode + " 0x" + Long.toHexString(dwNativeCode) + " "
									+ (cause != null ? cause.getMessage() : "No exception");
							Log.e(LOG_TAG, errorMsg);
						}
					}, new DRMOperationCompleteCallback() {
						@Override
						public void OperationComplete() {
							Log.i(LOG_TAG, "Resetting DRM was successful");
						}
					});
				}
			}
		};

		// Initialization reports only through the two callbacks above. Later DRM work in
		// _setDrmAuthParameters fetches the same shared manager through drmApplicationContext.
		DRMManager manager = DRMManager.getSharedManager(drmApplicationContext);
		manager.initialize(drmInitErrorCallback, drmInitCompleteCallback);

		mGoogleCastManager = new CYIGoogleCastManager(this, CYIGladiatorActivity.class);

		nativeOnCreate();

		// Created after nativeOnCreate. _startPlayer and _startPlayback later give it the player
		// and the video URL.
		akamaiCallbackHandler = new AKAMediaAnalyticsCallBackHandler();
		analyticsData = new HashMap<String, String>();

		// Any queued copy is removed first, so only one boot check is running.
		mCheckBootProgressHandler.removeCallbacks(mCheckBootProgressTask);
		mCheckBootProgressHandler.postDelayed(mCheckBootProgressTask, BOOT_CHECK_DELAY);

		// Initialize Fabric
		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
	}

	@Override
	protected void onPause() {
		Log.i(LOG_TAG, "Pausing the activity");
		super.onPause();

		// Both boot flags are cleared so the next surfaceChanged reports boot itself and
		// trySetBootCompleted has to pass again.
		mActivityWasCreated = false;
		mBootCompleteCalled = false;
		// Setting isPaused makes the next PLAYING state report a resume to analytics.
		isPaused = true;

		// Unregister Context's receivers, initialized in onResume()
		Context context = getApplicationContext();
		context.unregisterReceiver(networkStateListener);
		context.unregisterReceiver(volumeStateListener);

		// The player is kept; it is only paused and taken out of the view tree. playerFrame is set
		// to null so that createPlayer in onResume wraps the same player view in a new frame.
		if (mediaPlayer != null ) {
			if(mediaPlayer.getStatus() == MediaPlayer.PlayerState.PLAYING) {
				mediaPlayer.pause();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				Log.d(LOG_TAG, "onPause - Keep Screen On: disabled");
			}
			ViewGroup mainLayout = getMainLayout();
			mainLayout.removeView(playerFrame);
			playerFrame.removeView(mediaPlayer.getView());
			playerFrame = null;
		}

		// The overlay is made visible again and removed, so the next surfaceChanged adds it back
		// on top.
		ViewGroup mainLayout = getMainLayout();
		mBootProgressIndicatorLayout.setVisibility(View.VISIBLE);
		mainLayout.removeView(mBootProgressIndicatorLayout);

		nativeOnPause();
	}

	/**
	 * Releases the player and its QOS timer that onResume made, when the native layer has not
	 * ended the player itself.
	 */
	@Override
	protected void onDestroy() {
		destroyPlayer();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real change of orientation sets the flag; other configuration changes leave it
		// alone.
		if (newConfig.orientation != mCurrentOrientation) {
			Log.i(LOG_TAG, "Boot screen orientation has changed");
			mCurrentOrientation = newConfig.orientation;
			mBootScreenOrientationChanged = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode
				+ ")");
		switch (requestCode) {
			case ACTIVITY_ID_ADOBE:
				break;

			case ACTIVITY_ID_SOCIAL: {

				Bundle passData = null;
				String onetimeToken = null;

				// The token reaches native code only when the result intent carries extras.
				// Cookies left by the social login are cleared even when no data came back.
				if (data != null) {
					passData = data.getExtras();
					onetimeToken = data.getStringExtra("onetimeToken");
					if (passData != null) {
						Log.i(LOG_TAG, "ONACTIVITYRESULT : \n onetimeToken: " + onetimeToken);
						nativeSocialOneTimeTokenObtained(onetimeToken);
					}
				}

				// Clear the cookies left by the social login
				CookieManager cm = CookieManager.getInstance();
				cm.removeAllCookie();

				mJobReturned = true;

				break;
			}
			// Coming back from the terms screen is passed to the engine as a back press.
			case ACTIVITY_ID_TOS: {
				nativeOnBackButtonPressed();
				mJobReturned = true;
				break;
			}
			case ACTIVITY_ID_PLAYER:
			default:
				// do nothing
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onResume() {
		Log.i(LOG_TAG, "Resuming the activity");

		// Register Context's receivers after being paused in onPause()
		Context context = getApplicationContext();
		// These registrations are undone in onPause.
		context.registerReceiver(networkStateListener, networkStatusIntent);
		context.registerReceiver(volumeStateListener, volumeStatusIntent);

		// The web view is created once and kept across pauses.
		if (mWebView == null) {
			mWebView = new CYIWebView(this, getMainLayout());
		}

		// Player, QOS timer and frame are set up before super.onResume. createPlayer only fills in
		// pieces that are missing, so repeated resumes do not make duplicates.
		this.createPlayer();

		super.onResume();

		CYISurfaceView surfaceView = getSurfaceView();
		if (surfaceView != null) {
			// Multi-touch is turned off on every resume.
			if (surfaceView.isMultiTouchEnabled()) {
				surfaceView.setMultiTouchEnabled(false);
			}
			CYISurfaceView.postToEngineQueue(new Runnable() {
				@Override
				public void run() {
					nativeForceDraw();
				}
			});
		}

		// With no native surface yet, nativeOnResume is put off until trySetBootCompleted.
		if(!isNativeSurfaceCreated()){
			mDelayOnResume = true;
		}
		else{
			CYISurfaceView.postToEngineQueue(new Runnable() {
				@Override
				public void run() {
					nativeOnResume();
				}
			});
		}

		// A deep link is forwarded once and then reset, so a later resume does not send it again.
		if(!ShomiBootActivity.getDeepLinkingUri().isEmpty()){
			nativeDeepLinkReceived(ShomiBootActivity.getDeepLinkingUri());
			ShomiBootActivity.resetDeepLink();
		}

	}

	/**
	 * The boot and web view layers are added at the end and brought to the front. The player layer
	 * is added, and then the media view is brought forward. Every call adds the view, so the view
	 * must not already have a parent.
	 */
	void applyViewLayer(View view, int layerId) {
		ViewGroup mainLayout = getMainLayout();

		if (layerId == BOOT_SCREEN_LAYER_ID) {
			mainLayout.addView(view);
			mainLayout.bringChildToFront(view);
		}
		else if (layerId == PLAYER_SCREEN_LAYER_ID) {
			mainLayout.addView(view);
			if (mediaPlayer != null) {
				View mediaView = mediaPlayer.getView();
				mainLayout.bringChildToFront(mediaView);
			}
		}
		else if (layerId == WEBVIEW_SCREEN_LAYER_ID) {
			mainLayout.addView(view);
			mainLayout.bringChildToFront(view);
		}

		mainLayout.requestLayout();
		mainLayout.invalidate();
	}

	/**
	 * Opens the store listing through a market URI on the UI thread.
	 */
	void _showAppStore() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(LOG_TAG, "Launching the application store");

				Intent ApplicationStoreIntent = new Intent(Intent.ACTION_VIEW);
				ApplicationStoreIntent.setData(Uri.parse("market://details?id=com.shomi.phone"));
				startActivity(ApplicationStoreIntent);
			}
		});
	}

	/**
	 * Sensor landscape lets the screen follow either landscape direction of the device.
	 */
	void _orientLandscape() {
		class orientLandscapeTask implements Runnable {
			public void run() {
				Log.i(LOG_TAG, "Landscape orientation is requested");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}
		runOnUiThread(new orientLandscapeTask());
	}

	void _orientPortrait() {
		class orientPortraitTask implements Runnable {
			public void run() {
				Log.i(LOG_TAG, "Portrait orientation is requested");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		runOnUiThread(new orientPortraitTask());
	}

	/**
	 * Only stores the flag; onKeyDown acts on it.
	 */
	private void _hideSystemVolumeBar(boolean bhideBar) {
		mShouldHideNativeVolumeControls = bhideBar;
	}

	/**
	 * The mode is captured in a Runnable so the window change happens on the UI thread.
	 */
	private void _configureSystemBarVisibility(int nConfigureSystemBarVisibility) {
		class configureSystemBarVisibility implements Runnable {
			private int nConfigureSystemBarVisibility = 0;

			configureSystemBarVisibility(int configVisibility) {
				nConfigureSystemBarVisibility = configVisibility;
			}

			public void run() {
				configureSystemBarVisibility(nConfigureSystemBarVisibility);
			}
		}
		runOnUiThread(new configureSystemBarVisibility(nConfigureSystemBarVisibility));
	}

	/**
	 * createPlayer reuses whatever already exists. The analytics handler gets an empty URL until
	 * _startPlayback supplies one, and the screen is kept on while a player exists.
	 */
	private void _startPlayer() {
		runOnUiThread(new Runnable() {
			public void run() {
				Log.i(LOG_TAG, "Request to start the player from the native layer");

				createPlayer();

				if (mediaPlayer!= null) {
					akamaiCallbackHandler.setVideoURL("");
					akamaiCallbackHandler.setMediaPlayer(mediaPlayer);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					Log.d(LOG_TAG, "_startPlayer - Keep Screen On: enabled");
				}
			}
		});
	}

	/**
	 * The timer task is cancelled on the calling thread so sampling stops at once, before
	 * destroyPlayer runs on the UI thread.
	 */
	private void _endPlayer() {
		if (videoTimerTask != null) {
			Log.i(LOG_TAG, "Request to end the player from the native layer");
			videoTimerTask.cancel();
		}

		runOnUiThread(new Runnable() {
			public void run() {
				destroyPlayer();
			}
		});
	}

	/**
	 * Example: mode 3 gives FULLSCREEN, LAYOUT_FULLSCREEN, LAYOUT_HIDE_NAVIGATION, HIDE_NAVIGATION
	 * and IMMERSIVE; mode 0, or any unknown value, keeps only the two fullscreen flags. If there
	 * is no window or decor view, the UI is left unchanged.
	 */
	private void configureSystemBarVisibility(int nConfigureSystemBarVisibility) {
		Window goGladiatorWindow = getWindow();
		if (goGladiatorWindow != null) {
			View goDecorView = goGladiatorWindow.getDecorView();
			if (goDecorView != null) {
				int nUiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

				switch (nConfigureSystemBarVisibility) {
					case HIDE_STATUS_AND_NAVIGATION_BAR_LAYOUT_RESIZABLE:
						nUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						break;
					case HIDE_STATUS_AND_NAVIGATION_BAR_LAYOUT_LEANBACK_MODE:
						nUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						break;
					case HIDE_STATUS_AND_NAVIGATION_BAR_LAYOUT_IMMERSIVE_MODE:
						nUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
						break;
					case SHOW_NAVIGATION_BAR_LAYOUT_LEANBACK_MODE:
						nUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
						break;
					case HIDE_STATUS_BAR:
					default:
				}

				goDecorView.setSystemUiVisibility(nUiOptions);
			}
		}
	}

	private void _setClosedCaption(boolean isClosedCaption) {
		// The visibility is chosen on the calling thread. If no player exists when the runnable
		// runs, the setting is dropped rather than stored.
		final MediaPlayer.Visibility setting = isClosedCaption ? MediaPlayer.Visibility.VISIBLE : MediaPlayer.Visibility.INVISIBLE;
		runOnUiThread(new Runnable() {
			public void run() {
				Log.i(LOG_TAG, "Enabling closed captions from the native layer");
				if (mediaPlayer != null) {
					mediaPlayer.setCCVisibility(setting);
				}
			}
		});
	}

	/**
	 * Builds DRM metadata from the content bytes and sets the token against the server URL that
	 * metadata carries. The native layer learns the result through
	 * nativeDrmAuthorizationCompleted, which gets true when the operation completes.
	 */
	private void _setDrmAuthParameters(final String token, final byte[] drmContentData) {
		final DRMOperationCompleteCallback completeCallback = new DRMOperationCompleteCallback() {
			@Override public void OperationComplete() {
				Log.i(LOG_TAG, "DRM authorization has been indicated as finished from the native layer");
				nativeDrmAuthorizationCompleted(true);
			}
		};

		final DRMOperationErrorCallback errorCallback = new DRMOperationErrorCallback() {
			@Override public void OperationError(final long majorErrorCode, long minorErrorCode, Exception e) {
				// The cause may be null, so its message is read only when there is one.
				String errorMessage = e != null ? e.getMessage() : "No exception";
				Log.e(LOG_TAG, "Error loading DRM metadata: " + majorErrorCode + " 0x" + Long.toHexString(minorErrorCode) + " " + errorMessage);
				runOnUiThread(new Runnable() {
					@Override public void run() {
                        // Major codes 3338 to 3342 still count as authorized, with the ABR upper
                        // bound set to BITRATE_MAX_SD. Any other code, such as the 0 sent for a
                        // NullPointerException, reports failure.
                        if (majorErrorCode >= 3338 && majorErrorCode <= 3342) {
                            useMaxBitrate = BITRATE_MAX_SD;
                            nativeDrmAuthorizationCompleted(true);
                        } else {
                            nativeDrmAuthorizationCompleted(false);
                        }
					}
				});
			}
		};

		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					DRMManager drmManager = DRMManager.getSharedManager(drmApplicationContext);
					DRMMetadata drmMetaData = drmManager.createMetadataFromBytes(drmContentData, errorCallback);
					// The token's bytes use the platform default charset.
					drmManager.setAuthenticationToken(drmMetaData, drmMetaData.getServerURL(), token.getBytes(), errorCallback, completeCallback);
				} catch (NullPointerException e) {
					Log.e(LOG_TAG, "NullPointerException occured during drm authentication");
					// A null token or null metadata lands here and takes the error path with codes
					// 0 and 0, so native code is told false.
					errorCallback.OperationError(0, 0, e);
				}
			}
		});
	}

	/**
	 * The rectangle is applied on the UI thread by setPlayerRectangle, which fits the video inside
	 * it.
	 */
	private void _setVideoRectangle(int x, int y, int w, int h) {
		runOnUiThread(new Runnable() {
			public void run() {
				Log.i(LOG_TAG, "Establishing a new viewing rectangle for video from the native layer: [" + x +", " + y + ", " + w + ", " + h + "]");
				setPlayerRectangle(x, y, w, h);
			}
		});
	}

	private void _startPlayback(final String url, final int startTime, final int maxBitrate) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The player frame is moved behind the other views before the new item loads.
				sendPlayerToBack();
				videoURL = url;
				Log.i("STARTPLAYBACK", "@url "+videoURL);
				Log.i("STARTPLAYBACK", "@time "+startTime);
				Log.i("STARTPLAYBACK", "@bitrate "+maxBitrate);

				if (mediaPlayer != null) {
					akamaiCallbackHandler.setVideoURL(videoURL);
					akamaiCallbackHandler.setMediaPlayer(mediaPlayer);
				}

                // The upper bound only goes down. With 3000000 in place, a request for 1500000
                // sets 1500000; a later request for 2000000 keeps 1500000 until a new player is
                // created.
                useMaxBitrate = maxBitrate < useMaxBitrate ? maxBitrate : useMaxBitrate;
                // Setting this to 0 makes the first QOS sample report a bitrate switch for the new
                // item.
                currentBitrate = 0;

				// The product is computed in long, so large start times do not overflow.
				long startTimeInMS = startTime * 1000L;
				prepareMedia(startTimeInMS);
			}
		});
	}

	private boolean _isPaused() {
		// True only in PAUSED; every other state, COMPLETE included, gives false.
		Log.i(LOG_TAG, "Play/Pause isPaused? @"+mediaPlayer.getStatus());
		return (mediaPlayer.getStatus() == MediaPlayer.PlayerState.PAUSED);
	}

	/**
	 * A navigation bar is assumed when the usable height is less than the real height. For
	 * example, 1794 against 1920 gives true. Only heights are compared; when the real size cannot
	 * be read it stays 0, so the result is false.
	 */
	private boolean _hasNavigationOverlayOnBottom() {
		boolean hasNavBarOverlay = false;
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				Point uSize = getUsableScreenSize(display);
				Point rSize = getRealScreenSize(display);
				hasNavBarOverlay = (uSize.y < rSize.y);
			}
		}

		return hasNavBarOverlay;
	}

	/**
	 * Only switches PAUSED to playing and PLAYING to paused; other states are logged and left as
	 * they are.
	 */
	private void _togglePlayPause() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					Log.i(LOG_TAG, "Play/Pause Toggle @"+mediaPlayer.getStatus());
					if( mediaPlayer.getStatus() == MediaPlayer.PlayerState.PAUSED ) {
						Log.i(LOG_TAG, "Play/Pause - Calling play()");
						mediaPlayer.play();
					}
					else if ( mediaPlayer.getStatus() == MediaPlayer.PlayerState.PLAYING) {
						Log.i(LOG_TAG, "Play/Pause - Calling pause()");
						mediaPlayer.pause();
					}
					else {
						Log.i(LOG_TAG, "Play/Pause: Only intended for play <=> pause.");
					}
				}
			}
		});
	}

	/**
	 * A play request in IDLE prepares videoURL from position 0. A play request in other states, or
	 * a pause outside PLAYING, does nothing.
	 */
	private void _onPlayPauseToggled(final boolean play) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					Log.i(LOG_TAG, "Play/Pause "+play+ " Toggle @"+mediaPlayer.getStatus());
					if( play && mediaPlayer.getStatus() == MediaPlayer.PlayerState.PAUSED ) {
						Log.i(LOG_TAG, "Play/Pause - Calling play()");
						mediaPlayer.play();
					}
					else if (play && (mediaPlayer.getStatus() == MediaPlayer.PlayerState.IDLE)) {
						Log.i(LOG_TAG, "Play/Pause - Calling play()");
						prepareMedia(0);
					}
					else if ( !play && (mediaPlayer.getStatus() == MediaPlayer.PlayerState.PLAYING)) {
						Log.i(LOG_TAG, "Play/Pause - Calling pause()");
						mediaPlayer.pause();
					}
				}
			}
		});
	}

	private void _onSeekStart() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					// Only the first call of a seek records the state. Later calls are ignored
					// until onSeekComplete clears isSeekingActive.
					if (isSeekingActive == false) {
						if( mediaPlayer.getStatus() == MediaPlayer.PlayerState.PAUSED ) {
							isPaused = true;
							isCompleteBeforeSeek = false;
						}
						else if( mediaPlayer.getStatus() == MediaPlayer.PlayerState.COMPLETE ) {
							isPaused = false;
							isCompleteBeforeSeek = true;
						}
						else {
							isPaused = false;
							isCompleteBeforeSeek = false;
						}
						isSeekingActive = true;
					}
				}
			}
		});
	}

	private void _onSeekEnd(final float time) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					Log.i("SEEK", "@seek time "+time);
					if(!isCompleteBeforeSeek){
						// The time arrives in seconds, so 3.5 becomes 3500 ms. mediaPlayerSafeSeek
						// posts again, so the seek runs after this runnable has finished.
						mediaPlayerSafeSeek((long) (time * 1000));
						seekFromEndTime = 0;
					}
					else{
						mediaPlayer.reset();
						prepareMedia(0);
						// A completed item is not seeked in place. Instead it is reset and
						// prepared again from zero, and the target is kept for the PREPARED branch
						// of onStateChanged, so 12.7 s is stored as 12700 ms.
						seekFromEndTime = (long) (time * 1000);
					}
				}
			}
		});
	}

	/**
	 * The timeout is the system screen-off setting in milliseconds. When the setting is missing or
	 * not positive, 15000 is used. Once it passes, keep-screen-on is cleared so the device can
	 * sleep while the pause overlay stays up.
	 */
	private void _onPauseOverlayShown() {
		int timeout = 15000; // default to 15 seconds
		try {
			timeout = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			timeout = 15000;
		}
		if (timeout <= 0) {
			timeout = 15000;
		}

		// A timer left by an earlier call is cancelled, so its thread does not linger.
		if (screenTimer != null) {
			screenTimer.cancel();
		}
		screenTimer = new Timer();
		TimerTask screenOffTask = new TimerTask() {
			@Override
			public void run() {
				// If no player exists when the timer fires, the window flags are left alone.
				if (mediaPlayer != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							Log.d(LOG_TAG, "_onPauseOverlayShown - Keep Screen On: disabled");

							// Cancelling from inside the task ends the timer's thread after its
							// single run.
							if (screenTimer != null)
								screenTimer.cancel();
						}
					});
				}
			}
		};

		screenTimer.schedule(screenOffTask, timeout);
	}

	/**
	 * Hiding the overlay stops any pending screen-off and keeps the screen on again.
	 */
	private void _onPauseOverlayHidden() {
		if (screenTimer != null) {
			screenTimer.cancel();
			screenTimer = null;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				Log.d(LOG_TAG, "_onPauseOverlayHidden - Keep Screen On: enabled");
			}
		});
	}

	/**
	 * Every step checks for null, so a second call, such as onDestroy after _endPlayer, does no
	 * harm. The sampling timer stops first so no sample reads a released player. The QOS provider
	 * is detached and the listeners are removed before release.
	 */
	private void destroyPlayer() {
		if(videoTimer != null) {
			videoTimer.cancel();
			videoTimer = null;
		}

		if (IsAkamaiPluginReadyToUse()) {
			ShomiBootActivity.getAkaAnalytics().handlePlayEnd("playback_ended");
		}

		if (mediaQosProvider != null) {
			mediaQosProvider.detachMediaPlayer();
			mediaQosProvider = null;
		}

		if (mediaPlayer != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			Log.d(LOG_TAG, "destroyPlayer - Keep Screen On: disabled");

			mediaPlayer.removeEventListener(MediaPlayer.Event.PLAYBACK, playbackEventListener);
			mediaPlayer.removeEventListener(MediaPlayer.Event.QOS, qosListener);
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (playerFrame != null) {
			playerFrame.removeAllViews();
			ViewGroup mainLayout = getMainLayout();
			mainLayout.removeView(playerFrame);
			playerFrame = null;
		}
	}

	/**
	 * Each piece is created only when missing. After onPause has dropped the frame, a new frame
	 * wraps the existing player's view.
	 */
	private void createPlayer() {
		if (mediaPlayer == null) {
			createMediaPlayer();
		}

		if(videoTimer == null) {
			videoTimer = new Timer();
		}

		if(playerFrame == null) {
			createPlayerFrame();
		}
	}

	private Point getUsableScreenSize(Display display) {
		// getSize may report less than the real size because of system decorations;
		// _hasNavigationOverlayOnBottom relies on that gap.
		Point size = new Point();
		display.getSize(size);

		return size;
	}

	/**
	 * On API 17 and up the real size comes from getRealSize. On API 14 to 16 it is read through
	 * reflection on getRawWidth and getRawHeight. Below 14, or when reflection fails, it stays 0
	 * by 0.
	 */
	private Point getRealScreenSize(Display display) {
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				size.x = (Integer) mGetRawW.invoke(display);
				size.y = (Integer) mGetRawH.invoke(display);
			}
			catch (IllegalAccessException  | InvocationTargetException | NoSuchMethodException ignored) {
				// The real size stays unknown
			}
		}

		return size;
	}

	/**
	 * A new player restores the full ABR upper bound and gets both listeners. The QOS provider is
	 * attached to whichever player is current.
	 */
	private MediaPlayer createMediaPlayer() {

		Log.i(LOG_TAG, "Creating media player.");
		if (mediaPlayer == null) {
			useMaxBitrate = BITRATE_MAX;
			mediaPlayer = DefaultMediaPlayer.create(getApplicationContext());
			mediaPlayer.addEventListener(MediaPlayer.Event.PLAYBACK, playbackEventListener);
			mediaPlayer.addEventListener(MediaPlayer.Event.QOS, qosListener);

		}
		if (mediaQosProvider == null) {
			mediaQosProvider = new QOSProvider(getApplicationContext());
			mediaQosProvider.attachMediaPlayer(mediaPlayer);

		}

		return mediaPlayer;
	}

	private void prepareMedia(long startTime) {
		// Skipped while PREPARING, so a second request does not replace the item part way through.
		if (mediaPlayer != null && mediaPlayer.getStatus() !=  MediaPlayer.PlayerState.PREPARING ) {
			// Have to preserve the initial Start time for the onStateChanged() function so use a class scope here
			Log.i(LOG_TAG, "Preparing media player item: " + videoURL + " start time: " + startTime);

			if (mediaPlayer != null) {
				videoStartTime = startTime;
				ABRControlParameters.ABRPolicy abrPolicy = ABRControlParameters.ABRPolicy.ABR_CONSERVATIVE;
				// ABR starts at 500000 bps, may drop to 0, and is capped at useMaxBitrate, using
				// the conservative policy.
				mediaPlayer.setABRControlParameters(new ABRControlParameters(BITRATE_INITIAL, BITRATE_MIN, useMaxBitrate, abrPolicy));

				MediaResource mediaResource = new MediaResource(videoURL, MediaResource.Type.HLS, null);
				// The URL is loaded as HLS with no metadata. onStateChanged then carries on from
				// INITIALIZED using videoStartTime.
				mediaPlayer.replaceCurrentItem(mediaResource);
			}

		} else {
			Log.w(LOG_TAG, "prepareMedia called with PlayerState.PREPARING or null player");
		}
	}

	/**
	 * Fits the video inside the rectangle while keeping its aspect ratio. With a ratio of 16/9 and
	 * a 1000 by 1000 box, the video is wider, so realw is 1000, realh is 562 and realy is 219.
	 * With a 2000 by 1000 box, realw is 1777, realh is 1000 and realx is 111.
	 */
	public void setPlayerRectangle(int x, int y, int width, int height) {
		float requestedAspectRatio = (float) width / (float) height;
		int realw, realh;

		if(videoAspectRatio <= requestedAspectRatio) {
			realw = (int) (height * videoAspectRatio);
			realh = height;
		}
		else {
			realw = width;
			realh = (int) (width / videoAspectRatio);
		}

		final int realx = x + (width - realw) / 2;
		final int realy = y + (height - realh) / 2;

		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(realw, realh);
		videoParams.leftMargin = realx;
		videoParams.topMargin = realy;

		// When there is no player view, the computed layout is dropped.
		if(mediaPlayer != null && mediaPlayer.getView() != null) {
			mediaPlayer.getView().setLayoutParams(videoParams);
		}
	}

	@Override
	public void onBackPressed() {
		// Let the web view and then the engine handle the back button first;
		// otherwise go to the home screen.
		if (!mWebView.HandleBack() && !nativeOnBackButtonPressed()) {
			// Going to the home screen, rather than finishing, leaves this activity in its task.
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
	}

	/**
	 * viewerId serves as both the viewer id and the diagnostics id, "show" is stored only when it
	 * is not empty, and the device model is added. setAnalyticsData then sends everything now, or
	 * keeps it in the map until the plugin exists.
	 */
	private void _setMediaAnalyticsData(int ContentLength, String ContentType, String accountID, String category, String clientId, String assetID, String viewerId, String playerId,
	                                    String profileId, String platform, String show, String studioName,
	                                    String subCategory, String title) {
		AnalyticsPlugin.setViewerId(viewerId);
		AnalyticsPlugin.setViewerDiagnosticsId(viewerId);
		analyticsData.put("contentLength", Integer.toString(ContentLength));
		analyticsData.put("contentType", ContentType);
		analyticsData.put("accountID", accountID);
		analyticsData.put("category", category);
		analyticsData.put("clientId", clientId);
		analyticsData.put("assetID", assetID);
		analyticsData.put("playerId", playerId);
		analyticsData.put("profileID", profileId);
		if(!show.isEmpty())
			analyticsData.put("show", show);

		analyticsData.put("studioName",studioName);
		analyticsData.put("subCategory",subCategory);
		analyticsData.put("title", title);
		analyticsData.put("device", Build.MODEL);

		setAnalyticsData();
	}

	/**
	 * Returns an empty string when the package info cannot be found.
	 */
	String _getAppVersion() {
		Context context = getApplicationContext();
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String versionName = "";
		try {
			versionName = packageManager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, e.getMessage());
		}

		return versionName;
	}

	// Passes all recorded analytics data to the Akamai plugin
	private void setAnalyticsData() {
		// If Analytics plugin never initialized, we can't send any analytics data...
		if (IsAkamaiPluginReadyToUse()) {
			for (String key : analyticsData.keySet()) {
				ShomiBootActivity.getAkaAnalytics().setData(key, analyticsData.get(key));
			}
			// Clearing means each value is sent once. When the plugin is absent the map keeps its
			// values, and a later call sends them all.
			analyticsData.clear();
		}
	}

	private void _setUserIdentifier(String sAppUserID) {
		// Provide crashlytics with the user identifier
		Crashlytics.setUserIdentifier(sAppUserID);
	}

	String _getDeviceHardwareId() {
		// Returns the ANDROID_ID value from secure settings.
		return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	String _getDeviceType() {
		return getResources().getString(R.string.device_type);
	}

	String _getPlayerId() {
		return ANALYTICS_PLAYER_ID;
	}

	public String _getPSDKVersion() {
		return String.valueOf(Version.getVersion());
	}

	public void _setMediaAnalyticsError(String message) {
		if (IsAkamaiPluginReadyToUse()) {
			ShomiBootActivity.getAkaAnalytics().handleError(message);
		}
	}

	/**
	 * Does nothing unless a player exists and no frame does; the new frame holds only the player's
	 * view.
	 */
	void createPlayerFrame() {
		if (playerFrame == null && mediaPlayer != null) {
			playerFrame = new RelativeLayout(this);
			playerFrame.addView(mediaPlayer.getView());
			applyViewLayer(playerFrame, PLAYER_SCREEN_LAYER_ID);
		}
	}

	/**
	 * Re-adding the frame at index 0 makes it the first child of the main layout, behind the others.
	 */
	void sendPlayerToBack() {
		ViewGroup mainLayout = getMainLayout();
		if (mainLayout != null && playerFrame != null) {
			mainLayout.removeView(playerFrame);
			mainLayout.addView(playerFrame, 0);
		}
	}

	private final MediaPlayer.PlaybackEventListener playbackEventListener = new MediaPlayer.PlaybackEventListener() {
		@Override
		public void onPrepared() {

		}

		@Override
		public void onUpdated() {
		}

		@Override
		public void onSizeAvailable(long width, long height) {
			// The raw size goes to native code before the aspect ratio is worked out.
			nativeUpdateVideoFrameSize((int)width, (int)height);

			// For example, 1280 by 720 gives about 1.778. A zero height falls back to the frame's
			// own ratio, and the video is then fitted into the whole frame.
			if(height != 0) {
				videoAspectRatio = (float)width/(float)height;
			}
			else {
				videoAspectRatio = (float)playerFrame.getWidth() / (float)playerFrame.getHeight();
			}

			setPlayerRectangle(0, 0, playerFrame.getWidth(), playerFrame.getHeight());
		}

		@Override
		public void onPlayStart()
		{
			// Native code receives ordinal 5 here.
			nativePostVideoMessageEvent(PlayerStatus.PLAYBACK_START.ordinal());
		}

		@Override
		public void onPlayComplete()
		{
		}

		@Override
		public void onRateSelected(float requestedPlaybackRate)
		{
			Log.i(LOG_TAG, "Playback rate of "+requestedPlaybackRate+" was selected");
		}

		@Override
		public void onRatePlaying(float playbackRate)
		{
			Log.i(LOG_TAG, "Playback rate changed to "+playbackRate);
		}

		@Override
		public void onTimelineUpdated()
		{
		}

		@Override
		public void onProfileChanged(long profile, long time)
		{
			Log.i(LOG_TAG, "Profile changed to "+profile + " at "+time);
		}

		@Override public void onReplaceMediaPlayerItem() {
		}

		@Override public void onTimedMetadata(TimedMetadata metadata) {
		}

		// Maps each player state to a PlayerStatus ordinal for native code. States with no case
		// are logged and return without posting anything.
		@Override
		public void onStateChanged(MediaPlayer.PlayerState state, MediaPlayerNotification notification) {
			PlayerStatus messageType;

			if (state == null) {
				Log.e(LOG_TAG, "Received error with null state onStateChanged");
				return;
			} else {
				Log.i(LOG_TAG, "state changed to: "+state.toString());
			}

			switch (state) {
				case RELEASED:
					messageType = PlayerStatus.RELEASED;
					break;
				case IDLE:
					messageType = PlayerStatus.IDLE;
					break;
				case INITIALIZED:
					messageType = PlayerStatus.INITIALIZED;
					// A session starts only when the plugin exists. Debug mode is turned on and
					// pending analytics data is flushed on every INITIALIZED.
					if (IsAkamaiPluginReadyToUse()) {
						ShomiBootActivity.getAkaAnalytics().handleSessionInit(akamaiCallbackHandler,false);
					}
					else{
						Log.e(LOG_TAG, "onStateChanged: Trying to initialize an Analytics session when Plugin is null");
					}

					AnalyticsPlugin.enableDebug();
					setAnalyticsData();
					// videoStartTime was stored by prepareMedia; zero means preparing with no
					// start position.
					if (videoStartTime != 0) {
						mediaPlayer.prepareToPlay(videoStartTime);
					} else {
						mediaPlayer.prepareToPlay();
					}
					break;
				case PREPARING:
					messageType = PlayerStatus.PREPARING;
					break;
				case PREPARED:
					messageType = PlayerStatus.PREPARED;

					// Display bitrate profile data
					int nProfileCount = mediaPlayer.getCurrentItem().getProfiles().size();
					for (int i = 0; i < nProfileCount; ++i) {
						Log.i(LOG_TAG, "Profile [" + i + "] : " + mediaPlayer.getCurrentItem().getProfiles().get(i).getBitrate() + " bps");
					}

					// Playback begins as soon as preparation finishes.
					mediaPlayer.play();

					// A seek requested while completed is carried out here, once the media is prepared again
					if (seekFromEndTime != 0) {
						mediaPlayerSafeSeek(seekFromEndTime);
						seekFromEndTime = 0;
						// When a pending seek was carried out, the method returns early and
						// PREPARED is not posted to native code.
						return;
					}

					break;
				case READY:
					messageType = PlayerStatus.READY;
					break;
				case PLAYING:
					messageType = PlayerStatus.PLAYING;
					if (videoTimerTask != null) {
						videoTimerTask.cancel();
					}
					// Sampling restarts after 100 ms and then runs every 500 ms. The old task is
					// cancelled first so only one runs.
					videoTimerTask = new VideoTimerTask();
					videoTimer.schedule(videoTimerTask, 100, 500);

					// isPaused is set by every reported pause, by onPause and by a seek that started
					// while paused; only then is a resume reported to analytics.
					if(isPaused){
						if (IsAkamaiPluginReadyToUse()) {
							ShomiBootActivity.getAkaAnalytics().handleResume(false);
						}
						isPaused = false;
					}
					break;
				case PAUSED:
					messageType = PlayerStatus.PAUSED;

					if (videoTimerTask != null) {
						videoTimerTask.cancel();
						Log.i(LOG_TAG, "Timer cancelled");
					}

					if (IsAkamaiPluginReadyToUse()) {
						ShomiBootActivity.getAkaAnalytics().handlePause();
					}
					// The next PLAYING state uses this flag to report a resume to analytics.
					isPaused = true;
					break;
				case COMPLETE:
					messageType = PlayerStatus.PLAYBACK_COMPLETE;

					if (videoTimerTask != null) {
						videoTimerTask.cancel();
						Log.i(LOG_TAG, "Timer cancelled");
					}

					if (IsAkamaiPluginReadyToUse()) {
						ShomiBootActivity.getAkaAnalytics().handlePlayEnd("playback_ended");
					}
					break;
				case ERROR:
					messageType = PlayerStatus.PLAYBACK_ERROR;
					if(videoTimerTask != null)
						videoTimerTask.cancel();

					// When the notification or its code is missing, the defaults "0" and "" are
					// sent.
					String errorCode = "0";
					String errorDescription = "";

					if (notification != null) {
						if (notification.getCode() != null) {
							errorCode = Long.toString(notification.getCode().getCode());
							Metadata psdkErrorMetaData = notification.getMetadata();
							if (psdkErrorMetaData != null) {
								errorCode = parseErrorCodesFromPSDKError(errorCode, psdkErrorMetaData);
							}
						} else {
							Log.e("VIDEO_PLAYER", "received error with null error code");
						}

						errorDescription = notification.getDescription();
					} else {
						Log.e("VIDEO_PLAYER", "Received error with null player notification");
					}

					nativeReportVideoPlaybackError(errorCode, errorDescription);

					break;
				default:
					Log.w(LOG_TAG, "Unhandled message in onStateChanged: " + state.toString());
					return;
			}

			nativePostVideoMessageEvent(messageType.ordinal());
		}

		// Joins the native codes to the player code with hyphens. With code 1000, native 5 and
		// sub-code 7 the result is "1000-5-7". With only 5 it is "1000-5". With only 7 it is
		// "1000--7". With neither, or a null argument, the input comes back unchanged.
		private String parseErrorCodesFromPSDKError(String errorCode, Metadata psdkErrorMetaData) {
			if (errorCode != null && psdkErrorMetaData != null) {
				String separator = "-";
				StringBuilder errorCodePlusNativeError = new StringBuilder(errorCode);
				boolean nativeErrorCodeAppended = false;

				if (psdkErrorMetaData.containsKey("NATIVE_ERROR_CODE")) {
					String nativeErrorCode = psdkErrorMetaData.getValue("NATIVE_ERROR_CODE");
					if (nativeErrorCode != null && !nativeErrorCode.isEmpty()) {
						errorCodePlusNativeError.append(separator).append(nativeErrorCode);

						nativeErrorCodeAppended = true;
					}
				}

				if (psdkErrorMetaData.containsKey("NATIVE_SUBERROR_CODE")) {
					String nativeSubErrorCode = psdkErrorMetaData.getValue("NATIVE_SUBERROR_CODE");
					if (nativeSubErrorCode != null && !nativeSubErrorCode.isEmpty()) {
						if (!nativeErrorCodeAppended) {
							errorCodePlusNativeError.append(separator);
						}

						errorCodePlusNativeError.append(separator).append(nativeSubErrorCode);
					}
				}

				errorCode = errorCodePlusNativeError.toString();
			}

			return errorCode;
		}
	};

	private final MediaPlayer.QOSEventListener qosListener = new MediaPlayer.QOSEventListener() {

		@Override
		public void onSeekStart()
		{
			// Sampling stops while the seek runs, and the seek start is posted with ordinal 9.
			if(videoTimerTask != null) {
				videoTimerTask.cancel();
				Log.i(LOG_TAG, "Timer cancelled");
			}
			Log.i(LOG_TAG, "Sending Seek Start");
			nativePostVideoMessageEvent(PlayerStatus.SEEK_START.ordinal());

			if(IsAkamaiPluginReadyToUse()){
				ShomiBootActivity.getAkaAnalytics().handleSeekStart(seekFromEndTime);
			}
		}

		@Override
		public void onSeekComplete(long waitTime)
		{
			// After a seek, sampling resumes unless the player is paused. Clearing isSeekingActive
			// lets the next _onSeekStart record the state again.
			if(isPaused == false) {
				if(videoTimerTask != null)
					videoTimerTask.cancel();

				videoTimerTask = new VideoTimerTask();
				videoTimer.schedule(videoTimerTask, 100, 500);
			}

			isSeekingActive = false;

			Log.i(LOG_TAG, "Sending Seek Complete");
			nativePostVideoMessageEvent(PlayerStatus.SEEK_COMPLETE.ordinal());
			if(IsAkamaiPluginReadyToUse()) {
				ShomiBootActivity.getAkaAnalytics().handleSeekEnd(seekFromEndTime);
			}
		}

		@Override
		public void onLoadInfo(LoadInfo info) {
			// Not handling LoadInfo calls yet.
		}

		@Override
		public void onBufferStart()
		{
			Log.i("PlayerQos", "Sending Buffering Start");

			// Buffering start and end are posted as ordinals 11 and 12 and mirrored to analytics
			// when the plugin exists.
			nativePostVideoMessageEvent(PlayerStatus.BUFFER_START.ordinal());

			if(IsAkamaiPluginReadyToUse()){
				ShomiBootActivity.getAkaAnalytics().handleBufferStart();
			}
		}

		@Override
		public void onBufferComplete()
		{
			Log.i("PlayerQos", "Sending Buffering Complete");

			nativePostVideoMessageEvent(PlayerStatus.BUFFER_COMPLETE.ordinal());

			if(IsAkamaiPluginReadyToUse()){
				ShomiBootActivity.getAkaAnalytics().handleBufferEnd();
			}

		}

		@Override
		public void onOperationFailed(MediaPlayerNotification.Warning warning)
		{
		}
	};

	/**
	 * Samples QOS data on the timer thread. Millisecond values are sent as seconds, so 2500 ms
	 * becomes 2.5. Bitrate is divided by 1024, so 2048000 becomes 2000. The player and QOS
	 * provider are read once, as destroyPlayer may null the fields on the UI thread meanwhile.
	 */
	private class VideoTimerTask extends TimerTask {
		@Override
		public void run() {
			final MediaPlayer mediaPlayer = CYIGladiatorActivity.this.mediaPlayer;
			final QOSProvider mediaQosProvider = CYIGladiatorActivity.this.mediaQosProvider;
			// Sampling is skipped while there is no player, no QOS provider or no current item.
			if (mediaPlayer != null && mediaQosProvider != null && mediaPlayer.getCurrentItem() != null) {
				PlaybackInformation qosData = mediaQosProvider.getPlaybackInformation();
				final long bitrate = qosData.getBitrate();
				final float kbitrate = bitrate / 1024f;
				final float framerate = qosData.getFrameRate();
				final long bufferingTime = qosData.getBufferingTime();
				final long bufferLength = qosData.getBufferLength();
				final long bufferTime = qosData.getBufferTime();
				final long timeToLoad = qosData.getTimeToLoad();
				final long timeToStart = qosData.getTimeToStart();
				final AudioTrack curAudioTrack = mediaPlayer.getCurrentItem().getSelectedAudioTrack();
				final long curTime = mediaPlayer.getCurrentTime();

				nativeUpdateVideoFramerate(framerate);
				nativeUpdateVideoBitrate(kbitrate);
				nativeUpdateVideoBufferingTime(bufferingTime / 1000f);
				nativeUpdateVideoBufferLength(bufferLength / 1000f);
				nativeUpdateVideoBufferTime(bufferTime / 1000f);
				nativeUpdateVideoTimeToLoad(timeToLoad / 1000f);
				nativeUpdateVideoTimeToStart(timeToStart / 1000f);
				// The native updates run on the timer thread, not the UI thread.
				nativeUpdateVideoAudioFormat(curAudioTrack.toString());
				nativeUpdateVideoTime(curTime / 1000f);


				// Both analytics calls get the same bitrate cast to int. The first sample after
				// _startPlayback counts as a switch because currentBitrate was set to 0.
				if (currentBitrate != bitrate) {
					if (IsAkamaiPluginReadyToUse()) {
						ShomiBootActivity.getAkaAnalytics().handleSwitchRequested((int)bitrate);
						ShomiBootActivity.getAkaAnalytics().handleSwitchedTo((int)bitrate);
					}

                    currentBitrate = bitrate;
					Log.i(LOG_TAG, "Switched bitrate to "+currentBitrate);
				}
			}
		}
	}

	// Seeks only when the player is in a state that allows it
	private void mediaPlayerSafeSeek(final long seekTime) {
		// Posted to the UI thread, so the seek sees the player state at the time it actually runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null){
					MediaPlayer.PlayerState curPlayerState = mediaPlayer.getStatus();
					// States with no case, such as PREPARING or IDLE, fall out of the switch and
					// the seek is dropped.
					switch (curPlayerState) {
						case COMPLETE:
							// Don't seek
							return;
						case READY:
						case PLAYING:
						case PAUSED:
							mediaPlayer.seek(seekTime);
							break;
					}
				}
			}
		});
	}

	/**
	 * Ready means only that the boot activity's analytics object is not null.
	 */
	private boolean IsAkamaiPluginReadyToUse(){
		return ShomiBootActivity.getAkaAnalytics() != null;
	}

	/**
	 * Works as both the polling Runnable and the listener of the fade animation. run posts itself
	 * again every BOOT_CHECK_DELAY ms until mBootProcessComplete is set. It then fades the
	 * overlay, and onAnimationEnd hides it.
	 */
	class CheckBootProgressTask implements Animation.AnimationListener, Runnable {

		@Override
		public void run() {
			if (mBootProcessComplete) {
				Log.i(LOG_TAG, "Boot progress is complete");
				Animation anim = AnimationUtils.loadAnimation(CYIGladiatorActivity.this, R.anim.activity_indicator_fade);
				anim.setAnimationListener(this);
				mBootProgressIndicatorLayout.startAnimation(anim);
			} else {
				mCheckBootProgressHandler.postDelayed(mCheckBootProgressTask, BOOT_CHECK_DELAY);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Log.i(LOG_TAG, "Boot progress is finished");
			// GONE keeps the overlay in the view tree; onPause makes it visible again before
			// removing it.
			mBootProgressIndicatorLayout.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	/**
	 * Only getFilesDir changes, moving files into the localdrmcache subfolder; every other call
	 * goes to the base context.
	 */
	private class DRMContextWrapper extends ContextWrapper {
		public DRMContextWrapper(Context base) {
			super(base);
		}

		@Override
		public File getFilesDir() {
			return new File(super.getFilesDir(), LOCAL_DRM_CACHE);
		}
	}

	/**
	 * These are bound by JNI to the native engine library, so their names and parameter types must
	 * match the native exports. Renaming one breaks the binding when it is called.
	 */
	private native void nativeAdobeAuthorizationCompleted(String requestorId, String resourceId, String authenticationToken);
	private native void nativeNotifyAdobeError(String errorCode, String errorDetail, String errorDetailedDescription);
	private native String nativeGetProviderId();
	private native String[] nativeGetResourceIds();
	private native void nativeSocialOneTimeTokenObtained(String onetimeToken);
	private native void nativeDrmAuthorizationCompleted(boolean drmWasAuthorized);
	private native void nativeOnPause();
	private native void nativeOnResume();
	private native void nativeDeepLinkReceived(String uri);
	private native void nativeUpdateVideoFrameSize(int width, int height);
	private native void nativeSurfaceResized(int width, int height);
	private native void nativePostVideoMessageEvent(int eventCode);
	private native void nativeUpdateVideoFramerate(float framerate);
	private native void nativeUpdateVideoBitrate(float bitrate);
	private native void nativeUpdateVideoBufferingTime(float bufferingTime);
	private native void nativeUpdateVideoBufferLength(float bufferLength);
	private native void nativeUpdateVideoBufferTime(float bufferTime);
	private native void nativeUpdateVideoTimeToStart(float timeToStart);
	private native void nativeUpdateVideoTimeToLoad(float timeToLoad);
	private native void nativeUpdateVideoTime(float time);
	private native void nativeUpdateVideoAudioFormat(String audioFormat);
	private native void nativeReportVideoPlaybackError(String errorCode, String errorDescription);
	private native void nativeForceDraw();
	private native void nativeOnCreate();
	private native boolean nativeOnBackButtonPressed();
    private native boolean nativeShouldOverrideUrlLoading(String sUrl);
}
