package com.ixnevel.uswish;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Static helpers over one SharedPreferences file opened in MODE_PRIVATE. Every call
 * reopens it by name.
 */
public class SecureStorageItemBridge {
    private static String TAG = "SecureStorageItemBridge";

    /**
     * Stores a key/value pair in secure storage.
     * @param key
     * @param value
     * @param appContext
     */
    public static void storeValue(String key, String value, Context appContext) {
        SharedPreferences sp = appContext.getSharedPreferences("shomi", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            // SharedPreferences treats a null value as removing the key.
            spEditor.putString(key, value);
            // On SDK 9 and later commitChange always returns true, so this error is logged only on
            // the commit() path.
            boolean didCommit = commitChange(spEditor);
            if(!didCommit) {
                Log.e(TAG, "Failed to commit '" + key + "' to secure storage");
            }
        } else {
            Log.e(TAG, "Failed to find secure storage file when storing a value");
        }
    }

    /**
     * Retrieves an item from secure storage using the key
     * @param key
     * @param appContext
     * @return the String value if successful, and null, otherwise
     */
    public static String retrieveValue(String key, Context appContext) {
        SharedPreferences sp = appContext.getSharedPreferences("shomi", Context.MODE_PRIVATE);
        String res = null;
        if(sp != null) {
            // A missing key returns null, the same as a missing file.
            res = sp.getString(key, null);
        } else {
            Log.e(TAG, "Failed to find secure storage file when retrieving a value");
        }
        return res;
    }

    /**
     * Removes a key/value pair
     * @param key
     * @param appContext
     */
    public static void removeValue(String key, Context appContext) {
        SharedPreferences sp = appContext.getSharedPreferences("shomi", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.remove(key);
            boolean didCommit = commitChange(spEditor);
            if(!didCommit) {
                Log.e(TAG, "Failed to remove '" + key + "' from secure storage");
            }
        } else {
            Log.e(TAG, "Failed to find secure storage file when removing a value");
        }
    }

    /**
     * apply() is only supported from SDK 9; older devices use commit() to write changes.
     * @param spEditor
     * @return true if the changes were written or scheduled
     */
    private static boolean commitChange(SharedPreferences.Editor spEditor) {
        boolean res = false;
        // apply() updates memory at once and writes to disk in the background without reporting
        // failure, so true here means only that the write was scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            spEditor.apply();
            res = true;
        } else {
            res = spEditor.commit();
        }
        return res;
    }
}
