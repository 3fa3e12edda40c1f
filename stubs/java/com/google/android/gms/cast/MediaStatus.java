/* Stand-in for the Cast SDK's remote media status: one snapshot of the receiver's player. */
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_CANCELED = 2;

    private final MediaInfo mMediaInfo;
    private final int mPlayerState;
    private final int mIdleReason;
    private final double mPlaybackRate;
    private final long mStreamPosition;

    /**
     * A public constructor exists only in this stub; the Cast SDK fills MediaStatus from receiver
     * messages and offers no such constructor.
     */
    public MediaStatus(MediaInfo mediaInfo, int playerState, int idleReason, double playbackRate, long streamPosition) {
        mMediaInfo = mediaInfo;
        mPlayerState = playerState;
        mIdleReason = idleReason;
        mPlaybackRate = playbackRate;
        mStreamPosition = streamPosition;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    public double getPlaybackRate() {
        return mPlaybackRate;
    }

    public long getStreamPosition() {
        return mStreamPosition;
    }
}
