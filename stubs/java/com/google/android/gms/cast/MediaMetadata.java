/* Stand-in for the Cast SDK's media metadata: string values and images. */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mMediaType;
    private final Map<String, String> mValues = new HashMap<String, String>();
    private final List<WebImage> mImages = new ArrayList<WebImage>();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    /**
     * Values and images cannot be read back here, unlike the Cast SDK's getString and getImages.
     */
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }
}
