/*
 * Stand-in for the Cast Companion Library's VideoCastManager (not served by any registry here).
 * A cast device is not rebuilt: this keeps the state a sender keeps (the connected device, the
 * receiver application, the remote player's media status, volume and mute) and calls back its
 * consumers as the library does. Calls that need a connection throw NoConnectionException when
 * there is none. The devices come from the MediaRouter stand-in.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager {
    private static final String TAG = "VideoCastManager";
    /** The queue operation id a media load is reported under. */
    public static final int QUEUE_OPERATION_LOAD = 1;

    private static VideoCastManager sInstance;

    private final Context mContext;
    private final Set<VideoCastConsumer> mConsumers = new CopyOnWriteArraySet<VideoCastConsumer>();
    private CastConfiguration mConfiguration;
    private int mUiCounter;
    private CastDevice mDevice;
    private boolean mApplicationConnected;
    private MediaStatus mMediaStatus;
    private long mStatusSince;
    private double mVolume = 1.0;
    private boolean mMuted;

    private VideoCastManager(Context context) {
        mContext = context;
    }

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (sInstance == null) {
            sInstance = new VideoCastManager(context);
        }
        sInstance.mConfiguration = configuration;
        Log.d(TAG, "initialize: " + configuration);
        return sInstance;
    }

    public static synchronized VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return sInstance;
    }

    /**
     * Only counts here; the library also uses this count to decide when its cast notification is
     * shown.
     */
    public void incrementUiCounter() {
        mUiCounter++;
    }

    public void decrementUiCounter() {
        mUiCounter--;
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        mConsumers.add(consumer);
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(mConfiguration.getApplicationId()))
                .build();
        consumer.onCastAvailabilityChanged(MediaRouter.getInstance(mContext)
                .isRouteAvailable(selector, MediaRouter.AVAILABILITY_FLAG_REQUIRE_MATCH));
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    /** Connects to the device and launches the receiver application; a null device disconnects. */
    public void onDeviceSelected(CastDevice device, RouteInfo route) {
        if (device == null) {
            disconnect();
            return;
        }
        // Everything happens within this call here. In the library, connecting and launching the
        // receiver are asynchronous, so onConnected and onApplicationConnected arrive later, and
        // wasLaunched can be false when it joins an application that is already running.
        MediaRouter.getInstance(mContext).selectRoute(route);
        mDevice = device;
        Log.d(TAG, "Connected to " + device);
        for (VideoCastConsumer consumer : mConsumers) {
            consumer.onDeviceSelected(device, route);
        }
        for (VideoCastConsumer consumer : mConsumers) {
            consumer.onConnected();
        }
        mApplicationConnected = true;
        mMediaStatus = null;
        for (VideoCastConsumer consumer : mConsumers) {
            consumer.onApplicationConnected(new ApplicationMetadata(mConfiguration.getApplicationId()),
                    device.getDeviceId() + "-" + SystemClock.uptimeMillis(), true);
        }
    }

    public void disconnect() {
        if (mDevice == null) {
            return;
        }
        Log.d(TAG, "Disconnected from " + mDevice);
        mDevice = null;
        mApplicationConnected = false;
        mMediaStatus = null;
        for (VideoCastConsumer consumer : mConsumers) {
            consumer.onDisconnected();
        }
    }

    public void stopApplication() throws TransientNetworkDisconnectionException, NoConnectionException {
        requireConnection();
        mApplicationConnected = false;
        mMediaStatus = null;
        Log.d(TAG, "Receiver application stopped on " + mDevice);
    }

    public void leaveApplication() throws TransientNetworkDisconnectionException, NoConnectionException {
        requireConnection();
        mApplicationConnected = false;
        mMediaStatus = null;
        Log.d(TAG, "Left the receiver application on " + mDevice);
    }

    public void sendDataMessage(String message) throws TransientNetworkDisconnectionException, NoConnectionException {
        requireApplication();
        // Only logs: no message reaches any receiver, and nothing here ever calls
        // onDataMessageReceived.
        Log.d(TAG, "sendDataMessage to " + mDevice + " on " + mConfiguration.getNamespaces() + ": " + message);
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        requireApplication();
        // The status changes at once, with no request to a receiver, whereas the library's load
        // completes asynchronously.
        setStatus(new MediaStatus(media, autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                MediaStatus.IDLE_REASON_NONE, 1.0, position));
        for (VideoCastConsumer consumer : mConsumers) {
            consumer.onMediaQueueOperationResult(QUEUE_OPERATION_LOAD, 0);
        }
        reportStatus();
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        changePlayerState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        changePlayerState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        changePlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        requireApplication();
        if (mMediaStatus == null) {
            throw new IllegalStateException("No media loaded");
        }
        setStatus(new MediaStatus(mMediaStatus.getMediaInfo(), mMediaStatus.getPlayerState(),
                mMediaStatus.getIdleReason(), mMediaStatus.getPlaybackRate(), position));
        reportStatus();
    }

    public void setVolume(double volume) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        requireConnection();
        mVolume = volume;
        reportVolume();
    }

    public void setMute(boolean mute) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        requireConnection();
        mMuted = mute;
        reportVolume();
    }

    /** The receiver's player while the application is connected, otherwise null. */
    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return mApplicationConnected ? new RemoteMediaPlayer(mMediaStatus) : null;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        requireApplication();
        if (mMediaStatus == null) {
            return 0;
        }
        long position = mMediaStatus.getStreamPosition();
        if (mMediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.uptimeMillis() - mStatusSince;
        }
        return position;
    }

    public boolean isRemoteStreamLive() throws TransientNetworkDisconnectionException, NoConnectionException {
        requireApplication();
        return mMediaStatus != null && mMediaStatus.getMediaInfo().getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    private void changePlayerState(int playerState, int idleReason)
            throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        requireApplication();
        if (mMediaStatus == null) {
            throw new CastException("No media loaded");
        }
        setStatus(new MediaStatus(mMediaStatus.getMediaInfo(), playerState, idleReason,
                mMediaStatus.getPlaybackRate(), getCurrentMediaPosition()));
        reportStatus();
    }

    private void setStatus(MediaStatus status) {
        mMediaStatus = status;
        mStatusSince = SystemClock.uptimeMillis();
    }

    private void reportStatus() {
        for (VideoCastConsumer consumer : mConsumers) {
            consumer.onRemoteMediaPlayerStatusUpdated();
        }
    }

    private void reportVolume() {
        for (VideoCastConsumer consumer : mConsumers) {
            consumer.onVolumeChanged(mVolume, mMuted);
        }
    }

    private void requireConnection() throws NoConnectionException {
        if (mDevice == null) {
            throw new NoConnectionException("Not connected to a cast device");
        }
    }

    private void requireApplication() throws NoConnectionException {
        requireConnection();
        if (!mApplicationConnected) {
            throw new NoConnectionException("No receiver application is running on " + mDevice);
        }
    }
}
