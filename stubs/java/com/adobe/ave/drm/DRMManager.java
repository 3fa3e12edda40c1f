/*
 * Stand-in for the DRM SDK's manager (not served by any registry here). It keeps its store in the
 * files dir of the context it is given. The license server is not rebuilt: as a licence server's
 * stand-in it always refuses authentication.
 */
package com.adobe.ave.drm;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DRMManager {
    private static final String TAG = "DRMManager";

    /** This stand-in's own error codes. */
    public static final long ERROR_STORE_UNAVAILABLE = 3000;
    public static final long ERROR_NO_METADATA = 3001;
    public static final long ERROR_AUTHENTICATION_REFUSED = 3002;

    private final File mStore;

    private DRMManager(File store) {
        mStore = store;
    }

    public static DRMManager getSharedManager(Context context) {
        // Each call makes a new manager here, while the SDK returns one shared manager.
        return new DRMManager(context.getFilesDir());
    }

    public void initialize(DRMOperationErrorCallback error, DRMOperationCompleteCallback complete) {
        if (mStore.isDirectory() || mStore.mkdirs()) {
            Log.i(TAG, "DRM store ready in " + mStore);
            complete.OperationComplete();
        } else {
            error.OperationError(ERROR_STORE_UNAVAILABLE, 0, new IOException("Cannot create " + mStore));
        }
    }

    public void resetDRM(DRMOperationErrorCallback error, DRMOperationCompleteCallback complete) {
        // This deletes every plain file in the files dir, DRM data or not, while the SDK clears
        // only its own DRM data.
        File[] files = mStore.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        Log.i(TAG, "DRM store emptied in " + mStore);
        complete.OperationComplete();
    }

    public DRMMetadata createMetadataFromBytes(byte[] bytes, DRMOperationErrorCallback error) {
        if (bytes == null || bytes.length == 0) {
            error.OperationError(ERROR_NO_METADATA, 0, new IllegalArgumentException("No DRM metadata bytes"));
            return null;
        }
        Matcher url = Pattern.compile("https?://[^\\s\"<>]+").matcher(new String(bytes, StandardCharsets.UTF_8));
        return new DRMMetadata(bytes, url.find() ? url.group() : null);
    }

    public void setAuthenticationToken(DRMMetadata metadata, String serverURL, byte[] token,
                                       DRMOperationErrorCallback error, DRMOperationCompleteCallback complete) {
        Log.i(TAG, "Authentication with " + serverURL + " refused (license server stand-in)");
        // Every token is refused here, while the SDK sends the token to the license server.
        error.OperationError(ERROR_AUTHENTICATION_REFUSED, 0, new SecurityException("License server refused the token"));
    }
}
