/* Stand-in for the Cast SDK's receiver application metadata. */
package com.google.android.gms.cast;

public class ApplicationMetadata {
    private final String mApplicationId;

    public ApplicationMetadata(String applicationId) {
        mApplicationId = applicationId;
    }
}
