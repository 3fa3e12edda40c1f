/* Stand-in for the DRM SDK's content metadata: the bytes it was made from and the license server they name. */
package com.adobe.ave.drm;

public class DRMMetadata {
    private final byte[] mBytes;
    private final String mServerURL;

    DRMMetadata(byte[] bytes, String serverURL) {
        mBytes = bytes;
        mServerURL = serverURL;
    }

    public String getServerURL() {
        return mServerURL;
    }
}
