/* Stand-in for the Cast Companion Library's ReconnectionService: a plain service that the app stops. */
package com.google.android.libraries.cast.companionlibrary.cast.reconnection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ReconnectionService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
