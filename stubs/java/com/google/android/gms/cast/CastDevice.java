/* Stand-in for the Cast SDK's device: its id and friendly name, carried in a route's extras. */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Serializable here and passed through putSerializable; the Cast SDK's CastDevice is Parcelable
 * and has no public constructor.
 */
public class CastDevice implements Serializable {
    private static final String EXTRA = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String mDeviceId;
    private final String mFriendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA);
    }

    public void putInBundle(Bundle extras) {
        extras.putSerializable(EXTRA, this);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CastDevice && mDeviceId.equals(((CastDevice) other).mDeviceId);
    }

    @Override
    public int hashCode() {
        return mDeviceId.hashCode();
    }

    @Override
    public String toString() {
        return "\"" + mFriendlyName + "\" (" + mDeviceId + ")";
    }
}
