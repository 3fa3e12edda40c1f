/* Stand-in for the player SDK's notification: the code, description and metadata of an error. */
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.Metadata;

public class MediaPlayerNotification {

    /** This stand-in's own error codes. */
    public enum Code {
        /**
         * The SDK defines many more codes than these two.
         */
        PLAYLIST_LOAD_FAILED(101),
        NO_PLAYABLE_PROFILE(102);

        private final long mCode;

        Code(long code) {
            mCode = code;
        }

        public long getCode() {
            return mCode;
        }
    }

    public static class Warning extends MediaPlayerNotification {
        public Warning(Code code, String description, Metadata metadata) {
            super(code, description, metadata);
        }
    }

    private final Code mCode;
    private final String mDescription;
    private final Metadata mMetadata;

    public MediaPlayerNotification(Code code, String description, Metadata metadata) {
        mCode = code;
        mDescription = description;
        mMetadata = metadata;
    }

    public Code getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }
}
