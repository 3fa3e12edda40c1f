/* Stand-in for the player SDK's bitrate profile: one variant of an HLS master playlist. */
package com.adobe.mediacore.info;

public class Profile {
    private final long mBitrate;
    private final int mWidth;
    private final int mHeight;
    private final float mFrameRate;
    private final String mUri;

    public Profile(long bitrate, int width, int height, float frameRate, String uri) {
        mBitrate = bitrate;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mUri = uri;
    }

    public long getBitrate() {
        return mBitrate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public float getFrameRate() {
        return mFrameRate;
    }

    public String getUri() {
        return mUri;
    }
}
