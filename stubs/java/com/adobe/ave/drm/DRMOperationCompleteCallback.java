/* Stand-in for the DRM SDK's completion callback. */
package com.adobe.ave.drm;

public interface DRMOperationCompleteCallback {
    void OperationComplete();
}
