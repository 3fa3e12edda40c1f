/* Stand-in for the player SDK's media resource: the URL of a playlist. */
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.Metadata;

public class MediaResource {
    public enum Type {HLS}

    private final String mUrl;

    /** The stand-in reads every URL as an HLS master playlist. */
    public MediaResource(String url, Type type, Metadata metadata) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
