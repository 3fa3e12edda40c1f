/* Stand-in for the DRM SDK's error callback: a major code, a native code and the cause. */
package com.adobe.ave.drm;

public interface DRMOperationErrorCallback {
    void OperationError(long majorCode, long nativeCode, Exception cause);
}
