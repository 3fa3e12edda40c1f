/* Stand-in for the crash reporting kit: keeps and logs the user identifier, reports nothing. */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static String sUserIdentifier;

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
        Log.i("Crashlytics", "user identifier " + identifier);
    }
}
