package com.ixnevel.uswish.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Reports information on the current network connection. */
public class CYINetworkInformationBridge extends BroadcastReceiver {

    /**
     * The declaration order is the integer contract with native code: ordinals 0 to 3 are NONE,
     * WIFI, MOBILE and OTHER, so reordering changes every reported value.
     */
    enum NetworkType {NONE, WIFI, MOBILE, OTHER}

    /** Returns an integer whose value determines the current network type. See the NetworkType enum
     * values. */
    public static int getNetworkType(Context context) {
        //Determines the current network type.
        //The possible return values are:
        //0 -- NONE. Means there is no network connection.
        //1 -- WIFI. Means the network type is WiFi.
        //2 -- MOBILE. Means the network type is Cellular network.
        //3 -- OTHER. Means currently the network is connected by other ways.

        NetworkType networkType = NetworkType.NONE;

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( connectivityManager != null )
        {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as connected, so a non-NONE type can be
            // reported before traffic flows.
            if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting()))
            {
                switch (networkInfo.getType())
                {
                    case ConnectivityManager.TYPE_WIFI:
                    // WiMAX is reported as WIFI, not as OTHER.
                    case ConnectivityManager.TYPE_WIMAX:
                        networkType = NetworkType.WIFI;
                        break;

                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        networkType = NetworkType.MOBILE;
                        break;

                    default:
                        networkType = NetworkType.OTHER;
                        break;
                }
            }
        }

        // The ordinal is returned, so a mobile connection yields 2.
        return networkType.ordinal();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast this receiver gets re-queries the current type rather than reading the
        // intent's extras.
        nativeNetworkStateEvent(getNetworkType(context));
    }

    /** Notify native interface when the network state has changed.
     * @param networkNewState New network state (see return value of getNetworkType()).
     */
    private native void nativeNetworkStateEvent(int networkNewState);
}
