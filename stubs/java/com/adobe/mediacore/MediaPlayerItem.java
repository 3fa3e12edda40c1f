/* Stand-in for the player SDK's current item: the variant profiles read from the playlist. */
package com.adobe.mediacore;

import com.adobe.mediacore.info.AudioTrack;
import com.adobe.mediacore.info.Profile;

import java.util.List;

public class MediaPlayerItem {
    private final List<Profile> mProfiles;
    private final AudioTrack mAudioTrack;

    public MediaPlayerItem(List<Profile> profiles, AudioTrack audioTrack) {
        mProfiles = profiles;
        mAudioTrack = audioTrack;
    }

    public List<Profile> getProfiles() {
        return mProfiles;
    }

    public AudioTrack getSelectedAudioTrack() {
        return mAudioTrack;
    }
}
