/* Stand-in for the player SDK's media resource: the URL, its type and its metadata. */
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.Metadata;

public class MediaResource {
    public enum Type {HLS}

    private final String mUrl;
    private final Type mType;
    private final Metadata mMetadata;

    public MediaResource(String url, Type type, Metadata metadata) {
        mUrl = url;
        mType = type;
        mMetadata = metadata;
    }

    public String getUrl() {
        return mUrl;
    }

    public Type getType() {
        return mType;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }
}
