/*
 * Opens a URL string in whichever activity handles an ACTION_VIEW intent.
 */
package com.ixnevel.uswish.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CYIWebBridge {

    public static void launchWebURL(String sURL, Context context) {
        if ( !( sURL.startsWith("http://") ) && !( sURL.startsWith("https://")) )
            sURL = "http://" + sURL;

        Uri uri = Uri.parse(sURL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

}
