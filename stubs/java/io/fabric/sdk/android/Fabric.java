/*
 * Stand-in for the crash reporting framework (not served by any registry here): it keeps and logs
 * the kits it was started with and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static List<Kit> sKits;

    public static void with(Context context, Kit... kits) {
        sKits = Arrays.asList(kits);
        Log.i("Fabric", "started with " + sKits);
    }
}
