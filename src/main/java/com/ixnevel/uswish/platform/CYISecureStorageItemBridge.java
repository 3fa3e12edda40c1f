package com.ixnevel.uswish.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Provides an interface to interact with the Android secure storage system
 */
public class CYISecureStorageItemBridge {

  private static String TAG = "SecureStorageItemBridge";

  /**
   * Stores the provided value into the secure storage system under the given key.
   */
  public static void storeValue(String key, String value, Context context) {
    // All three methods must use the same file name and MODE_PRIVATE, or values written by one
    // are not seen by the others.
    SharedPreferences secureStorage = context.getSharedPreferences("shomi", Context.MODE_PRIVATE);
    if (secureStorage != null) {
      SharedPreferences.Editor editor = secureStorage.edit();
      editor.putString(key, value);
      // On API 9 and later commitChange always returns true, so this error can only be logged
      // where the synchronous commit ran.
      if (commitChange(editor) == false) {
        Log.e(TAG, "Failed to commit '" + key + "' to secure storage");
      }
    } else {
      Log.e(TAG, "Failed to find secure storage file when storing a value");
    }
  }

  /**
   * Retrieves the value stored in the secure storage system that corresponds to the provided key.
   *
   * @return the stored value, or null if there is none
   */
  public static String retrieveValue(String key, Context context) {
    String storedItem = null;
    SharedPreferences secureStorage = context.getSharedPreferences("shomi", Context.MODE_PRIVATE);
    if (secureStorage != null) {
      // A key that was never stored, or that has been removed, yields null.
      storedItem = secureStorage.getString(key, null);
    } else {
      Log.e(TAG, "Failed to find secure storage file when retrieving a value");
    }

    return storedItem;
  }

  /**
   * Removes the entry in the secure storage system that has the corresponding key
   */
  public static void removeValue(String key, Context context) {
    SharedPreferences secureStorage = context.getSharedPreferences("shomi", Context.MODE_PRIVATE);
    if (secureStorage != null) {
      SharedPreferences.Editor editor = secureStorage.edit();
      editor.remove(key);
      if (commitChange(editor) == false) {
        Log.e(TAG, "Failed to remove '" + key + "' from secure storage");
      }
    } else {
      Log.e(TAG, "Failed to find secure storage file when removing a value");
    }
  }


  /**
   * Where apply is used, true is returned without knowing the outcome: the change reaches the
   * in-memory preferences at once and the disk later.
   */
  private static boolean commitChange(SharedPreferences.Editor editor) {
    boolean didCommit = true;
    // apply writes asynchronously and reports no result; commit is only used where apply is unavailable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      editor.apply();
    } else {
      didCommit = editor.commit();
    }

    return didCommit;
  }

}
