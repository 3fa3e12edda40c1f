/* Stand-in for the Cast Companion Library's consumer base class: every callback does nothing. */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;

public class VideoCastConsumerImpl implements VideoCastConsumer {
    public void onConnected() {}
    public void onDisconnected() {}
    public void onConnectionFailed(ConnectionResult result) {}
    public void onConnectionSuspended(int cause) {}
    public void onConnectivityRecovered() {}
    public void onCastDeviceDetected(RouteInfo info) {}
    public void onCastDeviceRemoved(RouteInfo info) {}
    public void onCastAvailabilityChanged(boolean castPresent) {}
    public void onRouteRemoved(RouteInfo info) {}
    public void onReconnectionStatusChanged(int status) {}
    public void onDeviceSelected(CastDevice device, RouteInfo routeInfo) {}
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {}
    public void onApplicationConnectionFailed(int errorCode) {}
    public void onApplicationStatusChanged(String appStatus) {}
    public void onApplicationDisconnected(int errorCode) {}
    public void onDataMessageReceived(String message) {}
    public void onMediaQueueOperationResult(int operationId, int statusCode) {}
    public void onRemoteMediaPlayerStatusUpdated() {}
    public void onFailed(int resourceId, int statusCode) {}
    public void onVolumeChanged(double value, boolean isMute) {}
}
