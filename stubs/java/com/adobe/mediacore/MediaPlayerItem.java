/* Stand-in for the player SDK's current item: the variant profiles read from the playlist. */
package com.adobe.mediacore;

import com.adobe.mediacore.info.AudioTrack;
import com.adobe.mediacore.info.Profile;

import java.util.List;

public class MediaPlayerItem {
    private final MediaResource mResource;
    private final List<Profile> mProfiles;
    private final AudioTrack mAudioTrack;

    public MediaPlayerItem(MediaResource resource, List<Profile> profiles, AudioTrack audioTrack) {
        mResource = resource;
        mProfiles = profiles;
        mAudioTrack = audioTrack;
    }

    public MediaResource getResource() {
        return mResource;
    }

    public List<Profile> getProfiles() {
        return mProfiles;
    }

    public AudioTrack getSelectedAudioTrack() {
        return mAudioTrack;
    }
}
