/*
 * Launch activity that prepares the app before handing off to the engine activity. onCreate first
 * records any deep-link URI from the launch intent, then, only when this activity is the task
 * root, shows a splash spinner, creates the analytics plugin and starts a background copy of
 * bundled assets. When the copy finishes, the task's onPostExecute sends message 0 to a handler,
 * which starts CYIGladiatorActivity with CLEAR_TOP and a fade transition.
 */
package com.ixnevel.uswish;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.akamai.android.analytics.AnalyticsPlugin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * ShomiBootActivity extends Activity and is used for initializing the application and common libraries
 */
public class ShomiBootActivity extends Activity {

    private static final String LOG_TAG = "ShomiBootActivity";

    private static final String ANALYTICS_URL = "http://ma98-r.analytics.edgesuite.net/config/beacon-BEACON_ID.xml";

    static {
        // Loaded once when the class is initialised, before onCreate runs.
        System.loadLibrary("shomi");
    }

    ///Akamai Analytics
    private static AnalyticsPlugin mAkaAnalyticsPlugin = null;
    /**
     * Static so other classes can reach the plugin; it stays null until onCreate runs as task
     * root.
     */
    public static final AnalyticsPlugin getAkaAnalytics() {return mAkaAnalyticsPlugin;}

    ///Deep Linking
    private static String mDeepLinkingUri= "";
    /**
     * An empty string, not null, means no pending link; resetDeepLink puts that value back.
     */
    public static final String getDeepLinkingUri() { return mDeepLinkingUri; }
    public static void resetDeepLink()
    {
        mDeepLinkingUri = "";
    }

    protected void onDeepLinking(Intent intent) {
        // A null intent, action or data string, or an empty data string, leaves the stored link as
        // it was.
        boolean bIsInValidUrl = intent == null || intent.getAction() == null || intent.getDataString() == null || intent.getDataString().isEmpty();
        if(!bIsInValidUrl)
        {
            String action = intent.getAction();
            try
            {
                // Percent-decodes the data string as UTF-8, and '+' becomes a space, e.g. "a%20b+c"
                // gives "a b c". A malformed escape clears the stored link.
                String strUri = URLDecoder.decode(intent.getDataString(), "UTF-8");
                // Only ACTION_VIEW intents keep the decoded link; any other action clears it.
                if(Intent.ACTION_VIEW.equals(action) && strUri != null)
                {
                    mDeepLinkingUri = strUri;
                }
                else
                {
                    mDeepLinkingUri = "";
                }
            }
            catch(UnsupportedEncodingException | IllegalArgumentException e)
            {
                mDeepLinkingUri = "";
                Log.i(LOG_TAG, "Invalid Uri");
            }
            Log.i(LOG_TAG, mDeepLinkingUri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the task-root check, so an intent that reaches a second boot instance still
        // records its link before that instance finishes.
        onDeepLinking(getIntent());

        // When launched into an existing task this instance closes without repeating the splash,
        // analytics or asset setup.
        if(!this.isTaskRoot()) {
            Log.d(LOG_TAG, "Not a Task Root, finishing Boot Activity");
            finish();
        } else {
            // Show the splash layout and start rotating the activity indicator
            setContentView(com.shomi.phone.R.layout.splash);
            ImageView activityIndicator = findViewById(com.shomi.phone.R.id.activity_indicator);
            Animation activityIndicatorRotation = AnimationUtils.loadAnimation(this, com.shomi.phone.R.anim.activity_indicator_rotation);
            activityIndicator.startAnimation(activityIndicatorRotation);

            Log.i("INIT", "Init Akamai Analytics");
            mAkaAnalyticsPlugin = new AnalyticsPlugin(getApplicationContext(), ANALYTICS_URL);
            Log.i("INIT", "Akamai Analytics Init Complete");

            // Started last, so the analytics plugin already exists when boot completes.
            new CopyAssetTask().execute();
        }
    }

    private class CopyAssetTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Falls back to "0" when the package lookup fails; the version goes to copyAssets
            // along with the internal and external storage paths and the user.json name.
            String versionName = "0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
                versionName = pInfo.versionName;
            }
            catch(PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "You.i Engine package not found");
            }

            CYIActivity.copyAssets(ShomiBootActivity.this.getFilesDir().toString(),
                    Environment.getExternalStorageDirectory().toString(),
                    getAssets(), versionName,
                    new String[]{"user.json"});
            // Always true; onPostExecute does not read the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread; the message is then handled by copyAssetHandler
            // on the main looper.
            copyAssetHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it handles messages on the main looper; only what 0 leads to bootCompleted.
     */
    Handler copyAssetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    bootCompleted();
                    break;
                default:
                    break;
            }
        }
    };

    protected void bootCompleted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent engineIntent = new Intent(ShomiBootActivity.this, CYIGladiatorActivity.class);
                // CLEAR_TOP finishes any activities above an existing CYIGladiatorActivity in the
                // task before it is shown.
                engineIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(engineIntent);
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }
        });
    }
}
