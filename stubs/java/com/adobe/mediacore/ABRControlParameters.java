/* Stand-in for the player SDK's adaptive bitrate settings: keeps what it is given. */
package com.adobe.mediacore;

public class ABRControlParameters {
    public enum ABRPolicy {ABR_CONSERVATIVE, ABR_MODERATE, ABR_AGGRESSIVE}

    private final int mInitialBitRate;
    private final int mMinBitRate;
    private final int mMaxBitRate;
    private final ABRPolicy mPolicy;

    public ABRControlParameters(int initialBitRate, int minBitRate, int maxBitRate, ABRPolicy policy) {
        mInitialBitRate = initialBitRate;
        mMinBitRate = minBitRate;
        mMaxBitRate = maxBitRate;
        mPolicy = policy;
    }

    public int getMaxBitRate() {
        return mMaxBitRate;
    }

    @Override
    public String toString() {
        return "ABR[" + mInitialBitRate + ", " + mMinBitRate + ", " + mMaxBitRate + ", " + mPolicy + "]";
    }
}
