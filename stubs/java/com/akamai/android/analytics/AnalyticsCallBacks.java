/* Stand-in for the media analytics plugin's callbacks: what its session asks of the app about the stream. */
package com.akamai.android.analytics;

public interface AnalyticsCallBacks {
    /** The URL of the stream the session measures. */
    String streamURL();

    /** The play head position, in seconds. */
    float streamHeadPosition();
}
