/* Stand-in for the player SDK's adaptive bitrate settings: keeps the maximum. */
package com.adobe.mediacore;

public class ABRControlParameters {
    public enum ABRPolicy {ABR_CONSERVATIVE, ABR_MODERATE, ABR_AGGRESSIVE}

    private final int mMaxBitRate;

    /** The stand-in plays one variant, so only the maximum matters to it. */
    public ABRControlParameters(int initialBitRate, int minBitRate, int maxBitRate, ABRPolicy policy) {
        mMaxBitRate = maxBitRate;
    }

    public int getMaxBitRate() {
        return mMaxBitRate;
    }
}
