/* Stand-in for the player SDK's audio track: the name and language given in the playlist. */
package com.adobe.mediacore.info;

public class AudioTrack {
    private final String mName;
    private final String mLanguage;

    public AudioTrack(String name, String language) {
        mName = name;
        mLanguage = language;
    }

    @Override
    public String toString() {
        return mName + " (" + mLanguage + ")";
    }
}
