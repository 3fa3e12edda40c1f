/*
 * Connects a native layer to Google Cast through the Cast Companion Library's VideoCastManager and
 * the support MediaRouter. Native code calls the underscore methods, and most of them post their
 * work to the activity's UI thread. Library and router callbacks report back through the native
 * methods at the end. The static route list mRouteInfo, mSelectedDevice, mApplicationStarted and a
 * one-second position timer are shared between commands and callbacks. _startDiscovery must run
 * first: it initializes VideoCastManager and creates the router, the selector and the consumer,
 * and until then getVideoCastManagerInstance returns null.
 */
package com.ixnevel.uswish.googlecast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.ProviderInfo;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.reconnection.ReconnectionService;
import com.google.android.libraries.cast.companionlibrary.notification.VideoCastNotificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CYIGoogleCastManager
{
	/**
	 * Router callback whose mbIsActive flag records whether it is registered with mMediaRouter.
	 * That flag keeps addCallback in onCastAvailabilityChanged paired with removeCallback in
	 * _teardown and _stopDiscovery. Its route events keep mRouteInfo in step and forward online
	 * and offline events to native code.
	 */
	private class MediaRouterCallback extends MediaRouter.Callback
	{
		/**
		 * True only between a successful addCallback and the matching removeCallback; set by the
		 * code that registers or removes this object, never by the router.
		 */
		private boolean mbIsActive = false;

		public boolean isActive()
		{
			return mbIsActive;
		}

		public void setActive(boolean isActive)
		{
			mbIsActive = isActive;
		}

		/**
		 * Only routes whose extras hold a CastDevice are reported. notifyDeviceDetected adds a new
		 * one to mRouteInfo and sends an online event even when the device is already known, so a
		 * changed route re-announces the device.
		 */
		@Override
		public void onRouteChanged(MediaRouter router, RouteInfo route)
		{
			Log.d(TAG, "RouteChanged->" + route.toString());
			CastDevice device = CastDevice.getFromBundle(route.getExtras());
			Log.d(TAG, "onRouteChanged:RouteInfo->" + route.toString());
			if (device != null) {
				notifyDeviceDetected(route);
				Log.d(TAG, "onRouteChanged:Found Device->" + device.getFriendlyName());
			}
			else
				Log.d(TAG, "onRouteChanged: Device ID is NULL ");
		}

		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo info)
		{
			Log.d(TAG, "onRouteAdded: info=" + info);
    		// Appended as is, without the CastDevice duplicate check that notifyDeviceDetected
    		// applies, and without any native notification.
    		mRouteInfo.add(info);
		}

		@Override
		public void onRouteRemoved(MediaRouter router, RouteInfo info)
		{
			Log.d(TAG, "onRouteRemoved: info=" + info);
			// Matches by RouteInfo.equals and removes only the first match; the break is needed
			// because remove(i) shifts later entries down. An offline event is sent only when the
			// route was listed and its extras hold a CastDevice.
			synchronized (this) {
				for (int i = 0; i < mRouteInfo.size(); i++) {
					RouteInfo routeInfo = mRouteInfo.get(i);
					if (routeInfo.equals(info)) {
						mRouteInfo.remove(i);
						CastDevice device = CastDevice.getFromBundle(info.getExtras());
						Log.d(TAG, "onRouteRemoved:Removing Device->" + info.toString());
						if (device != null) {
							nativeNotifyOffline(device.getDeviceId());
						}
						break;
					}
				}
			}
		}

		@Override
		public void onRouteSelected(MediaRouter router, RouteInfo info)
		{
			Log.d(TAG, "onRouteSelected: info=" + info);
			// Null when the selected route is not a cast route, which makes onConnected skip its
			// native notification.
			mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
		}

		@Override
		public void onRouteUnselected(MediaRouter router, RouteInfo info)
		{
			Log.d(TAG, "onRouteUnselected: info=" + info);
			mSelectedDevice = null;
		}

		@Override
		public void onProviderChanged(MediaRouter router, ProviderInfo provider)
		{
			Log.d(TAG, "onProviderChanged->Provider->" + provider.toString());
			Log.d(TAG, "onProviderChanged->Router" + router.toString());
			Log.d(TAG, "onProviderChanged->Router->Routes->" + router.getRoutes().toString());
			// Scans the router's full route list only when at least one route matches the cast
			// selector. Every cast route found is reported through notifyDeviceDetected, so
			// devices already known produce repeated online events on each provider change.
			if (router.isRouteAvailable(mMediaRouteSelector, MediaRouter.AVAILABILITY_FLAG_REQUIRE_MATCH)) {
				Log.d(TAG, "onProviderChanged->Route is Available");
				List<RouteInfo> routes = router.getRoutes();
				for (int i = 0; i < routes.size(); i++) {
					RouteInfo route = routes.get(i);
					CastDevice device = CastDevice.getFromBundle(route.getExtras());
					if (device != null) {
						Log.d(TAG, "onProviderChanged->Found Device->" + device.getFriendlyName());
						notifyDeviceDetected(route);
					}
				}
			}
			else
				Log.d(TAG, "onProviderChanged->No route available");
		}

		@Override
		public void onProviderAdded(MediaRouter router, ProviderInfo provider)
		{
			Log.d(TAG, "onProviderAdded->Provider->" + provider.toString());
			Log.d(TAG, "onProviderAdded->Router" + router.toString());
		}

		@Override
		public void onProviderRemoved(MediaRouter router, ProviderInfo provider)
		{
			Log.d(TAG, "onProviderRemoved->Provider->" + provider.toString());
			Log.d(TAG, "onProviderRemoved->Router" + router.toString());
		}
	}

	/**
	 * Log tag for every message in this class.
	 */
	static private final String TAG = CYIGoogleCastManager.class.getSimpleName();
	/**
	 * Cast application id; set by _startDiscovery and read by initializeCastManager for both the
	 * configuration and the route selector category.
	 */
	private String mAppId = "";
	/**
	 * Namespace added to the cast configuration; changes only take effect the next time
	 * initializeCastManager runs.
	 */
	private String mReceiverNameSpace = "";
	/**
	 * Guards _startDiscovery against re-initializing; set on the calling thread there, cleared on
	 * the UI thread by _stopDiscovery.
	 */
	private boolean mDiscoveryStarted = false;
	/**
	 * Set by onApplicationConnected and cleared by disconnect, stop, leave and teardown; this is
	 * the value _isConnectedToApplication reports.
	 */
	private boolean mApplicationStarted = false;
	/**
	 * Device used for connected and failure reports; written by router selection, _connectToDevice
	 * and onDeviceSelected, and cleared by notifyDisconnected.
	 */
	private CastDevice mSelectedDevice;
	private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouterCallback mMediaRouterCallback;
	private Activity mActivity = null;
	private VideoCastConsumer mCastConsumer;
	@SuppressWarnings("rawtypes") private Class mTargetActivity = null;
    /**
     * Static, so it is shared by every instance and outlives one; initializeCastManager clears it
     * so routes from an earlier start do not linger.
     */
    private static ArrayList<RouteInfo> mRouteInfo = new ArrayList<RouteInfo>();
    /**
     * Null whenever no position polling is running; start and stop both test this to stay
     * idempotent.
     */
    private Timer mStreamPositionUpdateTimer = null;

	/**
	 * The activity is dereferenced right away, so it must not be null. nativeSetup is called only
	 * after both fields are assigned, so native code may call back into this object at once.
	 */
	@SuppressWarnings("rawtypes")
	public CYIGoogleCastManager(Activity activity, Class targetActivity)
	{
		Log.d(TAG, "CYIGoogleCastManager()->Main Activity->" + activity.getLocalClassName());
		mActivity = activity;
		mTargetActivity = targetActivity;
		nativeSetup();
	}

	/**
	 * VideoCastManager.getInstance throws IllegalStateException before initialize has run; that
	 * case is logged and null is returned. Callers that dereference the result directly depend on
	 * _startDiscovery having already run initializeCastManager.
	 */
	@Nullable
	private final VideoCastManager getVideoCastManagerInstance()
	{
		VideoCastManager videoCastManager = null;
		try {
			videoCastManager = VideoCastManager.getInstance();
		} catch (IllegalStateException e) {
			Log.e(TAG, "VideoCastManager Instance is NULL, did you call initilize()?");
		}
		finally {
			return videoCastManager;
		}
	}

	/**
	 * Builds the library configuration from mAppId and mReceiverNameSpace, initializes
	 * VideoCastManager and prepares the router, selector and callback. The callback is not
	 * registered here; registration waits for onCastAvailabilityChanged(true).
	 */
	@SuppressWarnings("deprecation")
	private void initializeCastManager()
	{
		Log.d(TAG, "initializeCastManager(), appId=" + mAppId + ", receiverNameSpace=" + this.mReceiverNameSpace);
		CastConfiguration options = new CastConfiguration.Builder(mAppId)
            .addNamespace(mReceiverNameSpace)
            .enableAutoReconnect()
            .enableCaptionManagement()
            .enableDebug()
            .enableLockScreen()
            .enableNotification()
            .enableWifiReconnection()
            .setCastControllerImmersive(true)
            .setLaunchOptions(false, Locale.getDefault())
            .setNextPrevVisibilityPolicy(2)
            .addNotificationAction(5, false)
            .addNotificationAction(1, true)
            .addNotificationAction(4, true)
            .setForwardStep(10) //seek 10 seconds
            .setTargetActivity(mTargetActivity)
            .build();
		// Initialized with the application context, so the library is not tied to this activity's
		// lifecycle.
		VideoCastManager.initialize(mActivity.getApplicationContext(), options);
		// Cleared here because the list is static and a restart should begin discovery with no
		// remembered routes.
		mRouteInfo.clear();
		//Initialize MediaRouter
		mMediaRouter = MediaRouter.getInstance(mActivity.getApplicationContext());
		// Media Control Route
		mMediaRouteSelector = new MediaRouteSelector.Builder()
           .addControlCategory(CastMediaControlIntent.categoryForCast(mAppId))
           .build();
        //Media Router Callback
		mMediaRouterCallback = new MediaRouterCallback();
		// On Lollipop and earlier the UI counter is incremented once per initialization; _teardown
		// decrements it under the same version test, so the two stay balanced.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
	        getVideoCastManagerInstance().incrementUiCounter();
		}
	}

	/**
	 * Reads the device id before clearing mSelectedDevice, so the native side learns which device
	 * dropped; an empty string is sent when none was selected. The timer is stopped first so no
	 * position update follows the disconnect event.
	 */
	private void notifyDisconnected()
	{
		Log.d(TAG, "notifyDisconnected");

		String deviceId = "";
		if (mSelectedDevice != null) {
			deviceId = mSelectedDevice.getDeviceId();
			mSelectedDevice = null;
		}
		mApplicationStarted = false;
		// Stop the timer
		stopStreamPositionUpdateTimer();
		nativeNotifyDisconnected(deviceId);
    }

	/**
	 * Most cleanup runs later on the UI thread, but mApplicationStarted is cleared right away on
	 * the calling thread. mDiscoveryStarted is left set, so a later _startDiscovery is ignored
	 * unless _stopDiscovery has run.
	 */
	void _teardown()
    {
    	Log.d(TAG, "_teardown");
    	if (mActivity != null){
    		mActivity.runOnUiThread(new Runnable() {
				public void run() {
					//Stop the timer
					stopStreamPositionUpdateTimer();
					// Matches the incrementUiCounter in initializeCastManager, using the same
					// Lollipop-or-earlier test.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && getVideoCastManagerInstance() != null) {
						getVideoCastManagerInstance().decrementUiCounter();
					}
					if (getVideoCastManagerInstance() != null) {
	    	        	// Only unregisters the consumer; mCastConsumer is kept, so a later
	    	        	// _startDiscovery registers the same object again.
	    	        	getVideoCastManagerInstance().removeVideoCastConsumer(mCastConsumer);
					}
		            // removeCallback is called only when onCastAvailabilityChanged registered the
		            // callback, so the two stay paired. Before any discovery there is no callback.
		            if(mMediaRouterCallback != null && mMediaRouterCallback.isActive())
		            {
		                Log.d(TAG, "_teardown()->removing mMediaRouterCallback");
		                mMediaRouter.removeCallback(mMediaRouterCallback);
		                mMediaRouterCallback.setActive(false);
		            }
		    	    //Stop the reconnection and notification services
		            if(mActivity.getApplicationContext() != null) {
		    	        Log.d(TAG, "stopReconnectionService()");
		    	        Intent reconnectionIntent = new Intent(mActivity.getApplicationContext(), ReconnectionService.class);
		    	        reconnectionIntent.setPackage(mActivity.getApplicationContext().getPackageName());
		    	        mActivity.getApplicationContext().stopService(reconnectionIntent);
		    	        Log.d(TAG, "stopVideoCastNotificationService()");
		    	        Intent notificationIntent = new Intent(mActivity.getApplicationContext(), VideoCastNotificationService.class);
		    	        notificationIntent.setPackage(mActivity.getApplicationContext().getPackageName());
		    	        mActivity.getApplicationContext().stopService(notificationIntent);
		            }
				}
    		});
    	}
    	mApplicationStarted = false;
    }

	/**
	 * The flag is set on the calling thread before the runnable is posted, so a second call made
	 * before the UI thread runs the first is also ignored. The consumer is created only once per
	 * instance and is added to the library on every accepted start.
	 */
	void _startDiscovery(String appId, String receiverNameSpace)
	{
    	if (mActivity != null && !mDiscoveryStarted) {
    		this.mAppId = appId;
    		this.mReceiverNameSpace = receiverNameSpace;
    		mDiscoveryStarted = true;
    		Log.d(TAG, "_startDiscovery, appId=" + appId + ", receiverNameSpace=" + receiverNameSpace);
    		mActivity.runOnUiThread(new Runnable() {
				public void run() {
					initializeCastManager();
			        // Cast Listener to monitor events and change in connectivity state
			        if (mCastConsumer == null) {
				        mCastConsumer = new VideoCastConsumerImpl() {

				            @Override
				            public void onConnected() {
								Log.d(TAG, "onConnected");
								// Reports only when a device was already recorded;
								// onDeviceSelected also sends nativeNotifyConnected, so native
								// code can receive two connected events for one connection.
								if (mSelectedDevice != null)
								{
									Log.d(TAG, "nativeNotifyConnected: " + mSelectedDevice.getFriendlyName());
									nativeNotifyConnected(mSelectedDevice.getDeviceId(), mSelectedDevice.getFriendlyName());
								}
				            }

				            @Override
				            public void onDisconnected() {
								Log.d(TAG, "onDisconnected");
								notifyDisconnected();
				            }

				            @Override
				            public void onConnectionFailed(ConnectionResult result)
				            {
								Log.d(TAG, "onConnectionFailed");
								// Empty strings stand in for a missing device or result, so the
								// native call never receives null.
								String deviceId = mSelectedDevice == null ? "" : mSelectedDevice.getDeviceId();
								String deviceFriendlyName = mSelectedDevice == null ? "" : mSelectedDevice.getFriendlyName();
								String strResult = result == null ? "" : result.toString();

								nativeNotifyConnectionFailed(deviceId, deviceFriendlyName, strResult);
				            }

				            @Override
				            public void onConnectionSuspended(int cause)
				            {
				                Log.d(TAG, "onConnectionSuspended() was called with cause: " + cause);
				                // Position polling stops while suspended; it restarts only when a
				                // later status callback reports playing or buffering.
				                stopStreamPositionUpdateTimer();
								nativeNotifyConnectionSuspended(cause);
				            }

				            @Override
				            public void onConnectivityRecovered()
				            {
				                Log.d(TAG, "onConnectivityRecovered() was called");
								nativeNotifyConnectionRecovered();
								// After recovery, native code is told first and then
								// _requestMediaStatusUpdate is posted.
								_requestMediaStatusUpdate();
				            }

				            @Override
				            public void onCastDeviceDetected(final RouteInfo info)
				            {
								Log.d(TAG, "onCastDeviceDetected: " + info);
								// Routes whose id contains DEFAULT_ROUTE are skipped here and in
								// onCastDeviceRemoved.
								if (!info.getId().contains("DEFAULT_ROUTE"))
								{
									notifyDeviceDetected(info);
								}
				            }

				            @Override
				            public void onCastDeviceRemoved(final RouteInfo info)
				            {
								Log.d(TAG, "onCastDeviceRemoved: " + info);
								// Removes the first equal entry; break is needed because the index
								// shifts after remove.
								for (int i = 0; i < mRouteInfo.size(); i++) {
									RouteInfo routeInfo = mRouteInfo.get(i);
									if (routeInfo.equals(info)) {
										mRouteInfo.remove(i);
										break;
									}
								}
								if (!info.getId().contains("DEFAULT_ROUTE"))
								{
									// The route's extras are expected to hold a CastDevice here,
									// since getDeviceId is called without a null check.
									CastDevice device = CastDevice.getFromBundle(info.getExtras());
									nativeNotifyOffline(device.getDeviceId());
								}
				            }

				            @Override
				            public void onCastAvailabilityChanged(boolean castPresent)
				            {
				            	Log.d(TAG, "onCastAvailabilityChanged: " + castPresent);
				            	// On true, the router callback is registered with a discovery
				            	// request only if not already active, and the selected route is
				            	// refreshed against the selector. On false nothing is
				            	// unregistered. Native code is notified in both cases.
				            	if (castPresent) {
					            	if (!mMediaRouterCallback.isActive())
					            	{
					                    Log.d(TAG, "onCastAvailabilityChanged:Starting Discovery");
							        	mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
							        	mMediaRouterCallback.setActive(true);
					            	}
					            	else
					            	{
					                    Log.d(TAG, "onCastAvailabilityChanged:Discovery already active");
					            	}
					            	// updateSelectedRoute's result is dereferenced for logging, so
					            	// it must return a route.
					            	RouteInfo r = mMediaRouter.updateSelectedRoute(mMediaRouteSelector);
					                Log.d(TAG, "onCastAvailabilityChanged:RouteInfo->" + r.toString());
				            	}
								nativeOnCastAvailabilityChanged(castPresent);
				            }

				            @Override
				            public final void onRouteRemoved(RouteInfo info)
				            {
				                super.onRouteRemoved(info);
					        	Log.d(TAG, "onRouteRemoved: " + info.getName());
				            }

				            @Override
				            public void onReconnectionStatusChanged(int status)
				            {
				            	Log.d(TAG, "onReconnectionStatusChanged(): " + status);
				            }

				            // A null device clears mSelectedDevice without any native event; a
				            // non-null one is reported as connected before it is stored.
				            @Override
				            public void onDeviceSelected(CastDevice device, RouteInfo routeInfo) {
								if (device != null)
								{
				            		Log.d(TAG, "onDeviceSelected: " + device.getFriendlyName());
									nativeNotifyConnected(device.getDeviceId(), device.getFriendlyName());
								}
				            	mSelectedDevice = device;
				            }

				            @Override
				            public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched)
				            {
				                Log.d(TAG, "onApplicationConnected: sessionId: " + sessionId);
								// Only this callback sets the flag true.
								mApplicationStarted = true;
				            	nativeNotifyApplicationLaunched();
				            }

				            @Override
				            public void onApplicationConnectionFailed(int errorCode)
				            {
				                Log.d(TAG, "onApplicationConnectionFailed: errorCode: " + errorCode);
				            	// The int is sent as decimal text, for example 2005 becomes
				            	// "2005".
				            	nativeNotifyApplicationLaunchFailed(errorCode + "");
				            }

				            @Override
				            public void onApplicationStatusChanged(String appStatus)
				            {
				                Log.d(TAG, "onApplicationStatusChanged()" + appStatus);
				            }

				            @Override
				            public void onApplicationDisconnected(int errorCode)
				            {
				                Log.d(TAG, "onApplicationDisconnected: errorCode: " + errorCode);
				            	nativeNotifyApplicationDisconnected(errorCode + "");
				            }

				            @Override
				            public void onDataMessageReceived(String message)
				            {
				                Log.d(TAG, "onMessageReceived: " + message);
				                nativeNotifyTextControlMessageReceived(message);
				            }

		                    @Override
		                    public void onMediaQueueOperationResult(int operationId, int statusCode)
		                    {
								Log.d(TAG, "onMediaQueueOperationResult->ID->" + operationId + ",CODE->" + statusCode);
    	    		        	// Only the pair operationId 1 with statusCode 0 is handled, and
    	    		        	// the code logs it as a successful load; every other combination
    	    		        	// is ignored here. Failures reach native code through onFailed.
    	    		        	if(operationId == 1 && statusCode == 0)
    	    		        	{
									Log.d(TAG, "onLoadSuccessful");
									MediaStatus status = getVideoCastManagerInstance().getRemoteMediaPlayer().getMediaStatus();
									// Notify that Load media successfully completed
									if (status != null)
									{
										// The completion report carries the current player state;
										// playing or buffering starts the one-second timer and any
										// other state stops it.
										nativeNotifyLoadMediaCompleted(status.getPlayerState(), status.getIdleReason(), status.getPlaybackRate(), status.getStreamPosition());
										if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING || status.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING)
											startStreamPositionUpdateTimer();
										else
											stopStreamPositionUpdateTimer();
									}
    	    		        	}
		                    }

    						@Override
    						public void onRemoteMediaPlayerStatusUpdated()
    						{
    							// Each status change is forwarded with the content id and custom
    							// data, empty strings when the media info or its custom data is
    							// missing. The timer follows the same rule as a completed load: it
    							// runs only while playing or buffering.
    							MediaStatus status = getVideoCastManagerInstance().getRemoteMediaPlayer().getMediaStatus();
    							if (status != null)
    							{
    			                  	String sContentId = "";
    			                  	String sCustomData = "";
    			                  	if (status.getMediaInfo() != null)
    			                  	{
    			                  		sContentId = status.getMediaInfo().getContentId();
    			                  		if (status.getMediaInfo().getCustomData() != null)
    			                  			sCustomData = status.getMediaInfo().getCustomData().toString();
    			                  	}
    			                  	nativeNotifyMediaControlChannelUpdated(sContentId, status.getPlayerState(), status.getIdleReason(), status.getPlaybackRate(),status.getStreamPosition(), sCustomData);
    			                	Log.d(TAG,"onRemoteMediaPlayerStatusUpdated: Status:" + status.getPlayerState());
    			                	// Define the timer behavior
    			            		if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING || status.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING)
    			            			startStreamPositionUpdateTimer();
    			            		else
    			            			stopStreamPositionUpdateTimer();
    							}
    							else
    							{
    			                	Log.d(TAG,"onRemoteMediaPlayerStatusUpdated: status is null.");
    							}
    						}

    						@Override
    						public void onFailed(int resourceId, int statusCode)
    						{
    							Log.d(TAG, "onFailed: statusCode: " + statusCode);
    							// resourceId is dropped; only the status code reaches native code,
    							// as text.
    							nativeNotifyLoadMediaFailed(statusCode + "");
    						}

    						@Override
    						public void onVolumeChanged(double value, boolean isMute) {
    				    		nativeNotifyVolumeChanged(value, isMute);
    						}
				        };
			        }
			    	getVideoCastManagerInstance().addVideoCastConsumer(mCastConsumer);
				}
    		});
    	}
    	else
            Log.d(TAG,"_startsDiscovery() Already Started, ignoring restart");
	}

	/**
	 * Clears the flag so that a later _startDiscovery call is accepted again, and removes the
	 * active router callback. The cast consumer remains registered.
	 */
	void _stopDiscovery()
	{
    	Log.d(TAG, "_stopDiscovery()");
    	if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Cleared on the UI thread, so a _startDiscovery made before this runnable
					// runs still sees the flag set and is ignored. The consumer and library stay
					// initialized.
					mDiscoveryStarted = false;
					if (mMediaRouterCallback != null && mMediaRouterCallback.isActive()) {
						mMediaRouter.removeCallback(mMediaRouterCallback);
						mMediaRouterCallback.setActive(false);
					}
				}
			});
    	}
	}

	/**
	 * Matches by substring of the route id and does not stop at the first hit, so every matching
	 * route is selected in turn and the last one wins. For example, "abc" matches ids containing
	 * "abc" and also those containing "abcd".
	 */
	void _connectToDevice(String deviceId)
	{
    	Log.d(TAG, "_connectToDevice()");
    	if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					//Stop the timer before doing anything
		           	stopStreamPositionUpdateTimer();
					for (int i = 0; i < mRouteInfo.size(); i++) {
						RouteInfo info = mRouteInfo.get(i);
						if(info.getId().contains(deviceId))
						{
							Log.d(TAG, "_connectToDevice");
							mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
							getVideoCastManagerInstance().onDeviceSelected(mSelectedDevice, info);
						}
					}
				}
			});
    	}
	}

	void _disconnectFromDevice()
	{
    	Log.d(TAG, "_disconnectFromDevice()");
    	if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					getVideoCastManagerInstance().disconnect();
					//Stop the timer
		           	stopStreamPositionUpdateTimer();
				}
			});
    	}
	}

	/**
	 * Only logs; appId is not used, and launch results arrive through onApplicationConnected or
	 * onApplicationConnectionFailed.
	 */
	void _launchApplication(String appId)
	{
        Log.d(TAG,"_launchApplication, appId=" + appId);
	}

	void _stopApplication()
	{
    	Log.d(TAG,"_stopApplication()");
        if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					//Stop the timer
		           	stopStreamPositionUpdateTimer();
					try {
						getVideoCastManagerInstance().stopApplication();
						// Cleared only when stopApplication returned without throwing; on either
						// exception the flag keeps its value.
						mApplicationStarted = false;
					} catch (TransientNetworkDisconnectionException e) {
						Log.e(TAG, "TransientNetworkDisconnectionException", e);
					} catch (NoConnectionException e) {
						Log.e(TAG, "NoConnectionException", e);
					}
				}
			});
        }
	}

	void _joinApplication()
	{
    	Log.d(TAG,"_joinApplication()");
    	// Nothing to do
	}

	void _leaveApplication()
	{
    	Log.d(TAG,"_leaveApplication()");
        if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					//Stop the timer
		           	stopStreamPositionUpdateTimer();
					try {
						getVideoCastManagerInstance().leaveApplication();
						// As with stop, the flag is cleared only when leaveApplication did not
						// throw.
						mApplicationStarted = false;
					} catch (TransientNetworkDisconnectionException e) {
						Log.e(TAG, "TransientNetworkDisconnectionException", e);
					} catch (NoConnectionException e) {
						Log.e(TAG, "NoConnectionException", e);
						Log.e(TAG, "Exception while creating media channel", e);
					}

				}
			});
        }
	}

	/**
	 * Reads the flag as last set by callbacks and commands; it may lag behind work still queued on
	 * the UI thread.
	 */
	boolean _isConnectedToApplication()
	{
		return mApplicationStarted;
	}

	/**
	 * Stores the namespace only; requestId is not used, and the value reaches the library only
	 * when initializeCastManager next runs.
	 */
	void _setupTextControlChannel(String receiverNameSpace, int requestId)
	{
        if (mActivity != null) {
        	mReceiverNameSpace = receiverNameSpace;
        }
	}

	/**
	 * Send failures are logged only; native code receives no failure event.
	 */
	void _sendTextControlMessage(String message)
	{
    	Log.d(TAG,"_sendTextControlMessage: " + message);
        if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
			            getVideoCastManagerInstance().sendDataMessage(message);
					} catch (IllegalStateException e) {
                        Log.e(TAG, "Problem occurred with media during loading", e);
					} catch (TransientNetworkDisconnectionException e) {
                        Log.e(TAG, "TransientNetworkDisconnectionException", e);
					} catch (NoConnectionException e) {
                        Log.e(TAG, "NoConnectionException", e);
					}
				}
			});
        }
	}

	/**
	 * Both custom data strings must parse as JSON objects. If either fails, a JSONException is
	 * printed and nothing is loaded. The load requests bAutoPlay, with nPosition as the start
	 * position.
	 */
	void _loadMedia(String title, String contentId, String imageUrl, boolean bAutoPlay, int nPosition, String secureCustomData, String generalCustomData)
	{
    	Log.d(TAG,"_loadMedia: " + title);
        if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					//Stop the timer
		           	stopStreamPositionUpdateTimer();
		           	//Define the media data to be sent to Chromecast
		    		MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		    		mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
		    		mediaMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
		    		JSONObject secureJsonObj;
		    		JSONObject generalJsonObj;
		            try
		            {
		    			secureJsonObj = new JSONObject(secureCustomData);
		    			generalJsonObj = new JSONObject(generalCustomData);
		    			//Define the MediaInfo
		            	MediaInfo mediaInfo = new MediaInfo.Builder(contentId)
		                	.setContentType("video/mp4")
		                	.setStreamType(MediaInfo.STREAM_TYPE_NONE)
		                	.setMetadata(mediaMetadata)
		                	.setCustomData(generalJsonObj)
		                	.build();
            			getVideoCastManagerInstance().loadMedia(mediaInfo, bAutoPlay, nPosition, secureJsonObj);
					} catch (JSONException ex) {
						// A JSON parse failure only prints the stack trace; no native failure
						// event is sent and nothing is loaded.
						ex.printStackTrace();
					} catch (IllegalStateException e) {
                        Log.e(TAG, "Problem occurred with media during loading", e);
					} catch (Exception e) {
                        Log.e(TAG, "Problem opening media during loading", e);
					}
				}
			});
        }
	}

	/**
	 * Returns true whenever the command was posted, before play runs; exceptions thrown later are
	 * logged and never change the returned value.
	 */
	boolean _play()
	{
    	Log.d(TAG,"_play()");
    	boolean bResult = false;
        if (mActivity != null) {
        	bResult = true;
        	mActivity.runOnUiThread(new Runnable() {
				public void run() {
		           	try {
				       	getVideoCastManagerInstance().play();
					} catch (CastException e) {
						Log.e(TAG, "CastException", e);
					} catch (TransientNetworkDisconnectionException e) {
						Log.e(TAG, "TransientNetworkDisconnectionException", e);
					} catch (NoConnectionException e) {
						Log.e(TAG, "NoConnectionException", e);
					}
				}
        	});
        }
        return bResult;
    }

	boolean _pause()
	{
    	Log.d(TAG,"_pause()");
    	boolean bResult = false;
        if (mActivity != null) {
        	bResult = true;
        	mActivity.runOnUiThread(new Runnable() {
				public void run() {
		           	try {
		           		getVideoCastManagerInstance().pause();
					} catch (CastException e) {
						Log.e(TAG, "CastException", e);
					} catch (TransientNetworkDisconnectionException e) {
						Log.e(TAG, "TransientNetworkDisconnectionException", e);
					} catch (NoConnectionException e) {
						Log.e(TAG, "NoConnectionException", e);
					}
				}
        	});
        }
		return bResult;
	}

	/**
	 * The seek is sent only when the current media status has a content id; otherwise nothing
	 * happens and true is still returned. nResumeState is not used.
	 */
	boolean _seekPosition(int nPosition, int nResumeState)
	{
    	boolean bResult = false;
        if (mActivity != null) {
        	bResult = true;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
	            	if(getVideoCastManagerInstance().getRemoteMediaPlayer() != null)
	            	{
	            		MediaStatus status = getVideoCastManagerInstance().getRemoteMediaPlayer().getMediaStatus();
	            		if(status != null && status.getMediaInfo() != null  &&  status.getMediaInfo().getContentId() != null)
	            		{
	    		           	try {
	    		           		getVideoCastManagerInstance().seek(nPosition);
	    					} catch (TransientNetworkDisconnectionException e) {
								Log.e(TAG, "TransientNetworkDisconnectionException", e);
	    					} catch (NoConnectionException e) {
								Log.e(TAG, "NoConnectionException", e);
	    					} catch (IllegalStateException e) {
								Log.e(TAG, "IllegalStateException", e);
	    					}
	            		}
	            	}
				}
			});
        }
		return bResult;
	}

    /**
     * The timer is stopped before the stop command, even if that command then fails.
     */
    boolean _stop()
    {
    	Log.d(TAG,"_stop()");
    	boolean bResult = false;
        if (mActivity != null) {
        	bResult = true;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
        			// Stop the timer
		           	stopStreamPositionUpdateTimer();
		           	try {
		           		getVideoCastManagerInstance().stop();
					} catch (CastException e) {
						Log.e(TAG, "CastException", e);
					} catch (TransientNetworkDisconnectionException e) {
						Log.e(TAG, "TransientNetworkDisconnectionException", e);
					} catch (NoConnectionException e) {
						Log.e(TAG, "NoConnectionException", e);
					}
                }
        	});
        }
        return bResult;
    }

	/**
	 * dVolume is passed unchanged to setVolume; the result of the change arrives through
	 * onVolumeChanged.
	 */
	boolean _setDeviceVolume(double dVolume)
	{
    	boolean bResult = false;
        if (mActivity != null) {
        	bResult = true;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
		           	try {
		           		getVideoCastManagerInstance().setVolume(dVolume);
					} catch (CastException e) {
						Log.e(TAG, "CastException", e);
					} catch (TransientNetworkDisconnectionException e) {
						Log.e(TAG, "TransientNetworkDisconnectionException", e);
					} catch (NoConnectionException e) {
						Log.e(TAG, "NoConnectionException", e);
					}
				}
        	});
        }
        return bResult;
	}

	boolean _setDeviceMuted(boolean bMuted)
	{
    	boolean bResult = false;
        if (mActivity != null) {
        	bResult = true;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
		           	try {
		           		getVideoCastManagerInstance().setMute(bMuted);
					} catch (CastException e) {
						Log.e(TAG, "CastException", e);
					} catch (TransientNetworkDisconnectionException e) {
						Log.e(TAG, "TransientNetworkDisconnectionException", e);
					} catch (NoConnectionException e) {
						Log.e(TAG, "NoConnectionException", e);
					}
				}
        	});
        }
        return bResult;
	}

	/**
	 * Does nothing when a timer already exists. Otherwise a new Timer thread fires at once and
	 * then every 1000 ms. Each tick posts a runnable to the UI thread that reads the media status
	 * and sends the content id and current position. Connection exceptions stop the timer.
	 */
	private void startStreamPositionUpdateTimer()
	{
		if (mStreamPositionUpdateTimer == null){
	       	Log.d(TAG, "Start Timer");
			mStreamPositionUpdateTimer = new Timer();
			mStreamPositionUpdateTimer.schedule(new TimerTask() {
			  @Override
			  public void run()
			  {
				  if (mActivity != null){
					  mActivity.runOnUiThread(new Runnable()
		    	      {
		    	        @Override
		    	        public void run() {
		    		    	try
		    		    	{
		    		    		RemoteMediaPlayer remoteMediaPlayer = getVideoCastManagerInstance().getRemoteMediaPlayer();
		    		    		if (remoteMediaPlayer != null)
		    		    		{
		    		    			MediaStatus status = remoteMediaPlayer.getMediaStatus();
		    		    			if (status != null && status.getMediaInfo() != null)
		    		    			{
					    	    		// Sent only when both the remote player and its media info
					    	    		// exist; a tick without them only logs.
					    	    		nativeNotifyStreamPositionUpdate(status.getMediaInfo().getContentId(), getVideoCastManagerInstance().getCurrentMediaPosition());
					    	    		Log.d(TAG, "nativeNotifyStreamPositionUpdate, position=" + getVideoCastManagerInstance().getCurrentMediaPosition());
		    		    			}
		    		    			else
		    		    				Log.d(TAG, "nativeNotifyStreamPositionUpdate failed");
		    		    		}
		    		    	} catch (TransientNetworkDisconnectionException e) {
		    		    		Log.e(TAG, "TransientNetworkDisconnectionException", e);
		    			    	// Something went wrong stop the timer
		    		    		stopStreamPositionUpdateTimer();
		    				} catch (NoConnectionException e) {
		    					Log.e(TAG, "NoConnectionException", e);
		    			    	// Something went wrong stop the timer
		    		    		stopStreamPositionUpdateTimer();
		    				}
		    	        }
		    	      });
			  }
			  }
			}, 0, 1000);	// Execute every second
		}
	}

	/**
	 * The cancelled Timer is dropped, because a cancelled java.util.Timer cannot schedule again;
	 * the next start creates a fresh one.
	 */
	private void stopStreamPositionUpdateTimer()
	{
    	//Stop the timer
    	if (mStreamPositionUpdateTimer != null){
    		mStreamPositionUpdateTimer.cancel();
    		mStreamPositionUpdateTimer = null;
    		Log.d(TAG, "Stop timer");
    	}
	}

	/**
	 * The boolean from isRemoteStreamLive is discarded, and this method returns true whether or
	 * not the runnable was posted.
	 */
	private boolean _requestMediaStatusUpdate()
	{
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						getVideoCastManagerInstance().isRemoteStreamLive();
					} catch (TransientNetworkDisconnectionException e) {
						Log.e(TAG, "TransientNetworkDisconnectionException", e);
					} catch (NoConnectionException e) {
						Log.e(TAG, "NoConnectionException", e);
					}
				}
			});
        }
		return true;
	}

	/**
	 * Sends an online event for every stored route; each entry's extras must hold a CastDevice,
	 * because the result is dereferenced without a check.
	 */
	private void notifyDiscoveredDevices()
	{
		Log.d(TAG, "notifyDiscoveredDevices()");
      	for (int i = 0; i < mRouteInfo.size(); i++) {
    		RouteInfo info = mRouteInfo.get(i);
    		CastDevice device = CastDevice.getFromBundle(info.getExtras());
    		nativeNotifyOnline(device.getDeviceId(), device.getFriendlyName(), info.getDescription());
			Log.d(TAG, "notifyDiscoveredDevices()->" + device.getFriendlyName());
    	}
	}

	/**
	 * A device counts as known when any stored route carries an equal CastDevice; only unknown
	 * ones are added. The online event is sent in both cases, so callers may report the same
	 * device repeatedly. A null route, or one without a CastDevice, is ignored.
	 */
	private void notifyDeviceDetected(RouteInfo route)
	{
		if (route != null){
			CastDevice targetDevice = CastDevice.getFromBundle(route.getExtras());
			if (targetDevice != null){
				boolean deviceAlreadyDiscovered = false;
				CastDevice findDevice = null;
				for (int i = 0; i < mRouteInfo.size(); i++) {
					findDevice = CastDevice.getFromBundle(mRouteInfo.get(i).getExtras());
    				if (findDevice != null && findDevice.equals(targetDevice))
    				{
    					deviceAlreadyDiscovered = true;
    					Log.d(TAG, "notifyDeviceDetected->Device Already Discovered->" + findDevice.getFriendlyName());
    					break;
    				}
				}
				if (!deviceAlreadyDiscovered){
					Log.d(TAG, "notifyDeviceDetected->nativeNotifyOnline()->" + targetDevice.getFriendlyName());
					mRouteInfo.add(route);
				}
				nativeNotifyOnline(targetDevice.getDeviceId(), targetDevice.getFriendlyName(), route.getDescription());
			}
		}
	}

	/**
	 * Implemented in native code; nativeSetup is called from the constructor and the rest deliver
	 * events from the callbacks above.
	 */
	private native void nativeSetup();
	private native void nativeNotifyApplicationLaunched();
	private native void nativeNotifyApplicationLaunchFailed(String errorCode);
	private native void nativeNotifyApplicationDisconnected(String errorCode);
	private native void nativeNotifyApplicationStatusReceived(String status);
	private native void nativeNotifyOnline(String deviceId, String deviceName, String description);
	private native void nativeNotifyOffline(String deviceId);
	private native void nativeNotifyConnected(String deviceId, String deviceName);
	private native void nativeNotifyDisconnected(String deviceId);
	private native void nativeNotifyConnectionFailed(String deviceId, String deviceName, String result);
	private native void nativeNotifyConnectionSuspended(int cause);
	private native void nativeNotifyConnectionRecovered();
	private native void nativeNotifyTextControlMessageReceived(String message);
	private native void nativeNotifyLoadMediaCompleted(int playerState, int idleReason, double playBackRate, long streamPosition);
	private native void nativeNotifyStreamPositionUpdate(String contentId, long streamPosition);
	private native void nativeNotifyLoadMediaFailed(String errorCode);
    private native void nativeNotifyMediaControlChannelUpdated (String contentId, int playerState, int idleReason, double playbackRate, long streamPosition, String customData);
	private native void nativeNotifyVolumeChanged(double volume, boolean muted);
	private native void nativeOnCastAvailabilityChanged(boolean castPresent);
}
