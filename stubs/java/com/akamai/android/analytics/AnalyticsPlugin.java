/*
 * Stand-in for the media analytics plugin (not served by any registry here). It sends nothing:
 * it keeps the config URL, the session data and the callbacks of the open session, and logs one
 * line per beacon naming what it carries.
 */
package com.akamai.android.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AnalyticsPlugin {
    private static final String TAG = "AnalyticsPlugin";

    private static String sViewerId;
    private static String sViewerDiagnosticsId;
    private static boolean sDebug;

    private final String mConfigUrl;
    private final Map<String, String> mData = new TreeMap<String, String>();
    private AnalyticsCallBacks mCallBacks;

    /**
     * Only keeps the URL; the real plugin loads its beacon configuration from it.
     */
    public AnalyticsPlugin(Context context, String configUrl) {
        mConfigUrl = configUrl;
        Log.i(TAG, "created with config " + configUrl);
    }

    public static void setViewerId(String viewerId) {
        sViewerId = viewerId;
    }

    public static void setViewerDiagnosticsId(String viewerDiagnosticsId) {
        sViewerDiagnosticsId = viewerDiagnosticsId;
    }

    public static void enableDebug() {
        sDebug = true;
    }

    public void setData(String key, String value) {
        mData.put(key, value);
    }

    public void handleSessionInit(AnalyticsCallBacks callBacks, boolean isLive) {
        mCallBacks = callBacks;
        beacon("sessionInit live=" + isLive + " viewer=" + sViewerId + "/" + sViewerDiagnosticsId);
    }

    public void handlePause() {
        beacon("pause");
    }

    public void handleResume(boolean isLive) {
        beacon("resume live=" + isLive);
    }

    public void handleSeekStart(long position) {
        beacon("seekStart " + position);
    }

    public void handleSeekEnd(long position) {
        beacon("seekEnd " + position);
    }

    public void handleBufferStart() {
        beacon("bufferStart");
    }

    public void handleBufferEnd() {
        beacon("bufferEnd");
    }

    public void handleSwitchRequested(int bitrate) {
        beacon("switchRequested " + bitrate);
    }

    public void handleSwitchedTo(int bitrate) {
        beacon("switchedTo " + bitrate);
    }

    public void handlePlayEnd(String reason) {
        beacon("playEnd " + reason);
        mCallBacks = null;
    }

    public void handleError(String message) {
        beacon("error " + message);
    }

    private void beacon(String what) {
        String stream = mCallBacks == null ? "no session"
                : "url=" + mCallBacks.streamURL() + " position=" + mCallBacks.streamHeadPosition();
        Log.i(TAG, what + " " + stream + " data=" + mData + (sDebug ? " config=" + mConfigUrl : ""));
    }
}
