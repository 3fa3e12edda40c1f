/* Stand-in for the player SDK's QOS sample: figures of the played variant, in bps and ms. */
package com.adobe.mediacore.qos;

public class PlaybackInformation {
    private final long mBitrate;
    private final float mFrameRate;
    private final long mTimeToLoad;
    private final long mTimeToStart;

    public PlaybackInformation(long bitrate, float frameRate, long timeToLoad, long timeToStart) {
        mBitrate = bitrate;
        mFrameRate = frameRate;
        mTimeToLoad = timeToLoad;
        mTimeToStart = timeToStart;
    }

    public long getBitrate() {
        return mBitrate;
    }

    public float getFrameRate() {
        return mFrameRate;
    }

    /** The stand-in measures no buffering: 0. */
    public long getBufferingTime() {
        return 0;
    }

    /** The stand-in holds no buffer: 0. */
    public long getBufferLength() {
        return 0;
    }

    /** The stand-in holds no buffer: 0. */
    public long getBufferTime() {
        return 0;
    }

    public long getTimeToLoad() {
        return mTimeToLoad;
    }

    public long getTimeToStart() {
        return mTimeToStart;
    }
}
