/* Stand-in for the Cast Companion Library's consumer: what the cast manager reports. */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;

/**
 * This stub declares only these callbacks, while the library's consumer interface has more, such
 * as media queue updates.
 */
public interface VideoCastConsumer {
    void onConnected();
    void onDisconnected();
    void onConnectionFailed(ConnectionResult result);
    void onConnectionSuspended(int cause);
    void onConnectivityRecovered();
    void onCastDeviceDetected(RouteInfo info);
    void onCastDeviceRemoved(RouteInfo info);
    void onCastAvailabilityChanged(boolean castPresent);
    void onRouteRemoved(RouteInfo info);
    void onReconnectionStatusChanged(int status);
    void onDeviceSelected(CastDevice device, RouteInfo routeInfo);
    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);
    void onApplicationConnectionFailed(int errorCode);
    void onApplicationStatusChanged(String appStatus);
    void onApplicationDisconnected(int errorCode);
    void onDataMessageReceived(String message);
    void onMediaQueueOperationResult(int operationId, int statusCode);
    void onRemoteMediaPlayerStatusUpdated();
    void onFailed(int resourceId, int statusCode);
    void onVolumeChanged(double value, boolean isMute);
}
