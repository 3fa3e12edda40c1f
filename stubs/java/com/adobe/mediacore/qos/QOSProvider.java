/* Stand-in for the player SDK's QOS provider: samples the attached stand-in player. */
package com.adobe.mediacore.qos;

import android.content.Context;

import com.adobe.mediacore.DefaultMediaPlayer;
import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.info.Profile;

public class QOSProvider {
    private DefaultMediaPlayer mPlayer;

    public QOSProvider(Context context) {
    }

    public void attachMediaPlayer(MediaPlayer player) {
        // Any player other than DefaultMediaPlayer throws ClassCastException here, unlike the
        // SDK's provider.
        mPlayer = (DefaultMediaPlayer) player;
    }

    public void detachMediaPlayer() {
        mPlayer = null;
    }

    public PlaybackInformation getPlaybackInformation() {
        Profile profile = mPlayer == null ? null : mPlayer.getPlayedProfile();
        if (profile == null) {
            return new PlaybackInformation(0, 0, 0, 0);
        }
        return new PlaybackInformation(profile.getBitrate(), profile.getFrameRate(),
                mPlayer.getTimeToLoad(), mPlayer.getTimeToStart());
    }
}
