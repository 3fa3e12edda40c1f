/* Stand-in for the Cast SDK's remote media player: the receiver's current media status. */
package com.google.android.gms.cast;

public class RemoteMediaPlayer {
    private final MediaStatus mMediaStatus;

    public RemoteMediaPlayer(MediaStatus mediaStatus) {
        mMediaStatus = mediaStatus;
    }

    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }
}
