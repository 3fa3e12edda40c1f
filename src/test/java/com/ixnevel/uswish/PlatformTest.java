/*
 * Checks the platform bridges and the activity hooks from two sides: Android state as
 * Robolectric's shadows see it, and the lines the engine prints. Some static bridge calls on the
 * application context run before startApp. Parts that need a running app start it first, then send
 * broadcasts, invoke engine entry points by name through call, or press keys. Tests idle the main
 * looper before checking results that the app posts.
 */
package com.ixnevel.uswish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnevel.uswish.network.CYINetworkInformationBridge;
import com.ixnevel.uswish.platform.CYIAudioVolumeBridge;
import com.ixnevel.uswish.platform.CYILocaleBridge;
import com.ixnevel.uswish.platform.CYISecureStorageItemBridge;
import com.ixnevel.uswish.platform.CYIWebBridge;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

/** The platform bridges, the web view, activity results and the volume keys. */
public class PlatformTest extends EngineTestBase {
    /**
     * The application context, which every bridge call here is handed.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void bothSecureStorageBridgesShareOnePreferencesFile() {
        // Each value is written through one bridge and read back through the other, in both
        // directions, so separate storage in either one would fail.
        SecureStorageItemBridge.storeValue("token", "t1", app);
        assertEquals("t1", CYISecureStorageItemBridge.retrieveValue("token", app));
        CYISecureStorageItemBridge.storeValue("user", "u1", app);
        assertEquals("u1", SecureStorageItemBridge.retrieveValue("user", app));

        // A removal through either class is seen by the other, and a removed key reads as null.
        CYISecureStorageItemBridge.removeValue("token", app);
        assertNull(SecureStorageItemBridge.retrieveValue("token", app));
        SecureStorageItemBridge.removeValue("user", app);
        assertNull(CYISecureStorageItemBridge.retrieveValue("user", app));
        // A key that was never stored also reads as null.
        assertNull(SecureStorageItemBridge.retrieveValue("unknown", app));
    }

    private void network(int type) {
        // A negative type stands for no active network at all (null info); any other value is a
        // connected network of that type.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    @Test
    public void networkTypeMapsTheActiveNetworkAndBroadcastsReachTheEngine() {
        // Pairs of Android network type and expected bridge code: none gives 0, WiFi and WiMAX
        // give 1, both mobile types give 2, and ethernet gives 3.
        int[][] types = {{-1, 0}, {ConnectivityManager.TYPE_WIFI, 1}, {ConnectivityManager.TYPE_WIMAX, 1},
                {ConnectivityManager.TYPE_MOBILE, 2}, {ConnectivityManager.TYPE_MOBILE_HIPRI, 2}, {ConnectivityManager.TYPE_ETHERNET, 3}};
        for (int[] type : types) {
            network(type[0]);
            assertEquals(type[1], CYINetworkInformationBridge.getNetworkType(app));
        }

        startApp();
        network(ConnectivityManager.TYPE_MOBILE);
        // The connectivity broadcast reaches the app only once the main looper is idled.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // count matches whole lines, so this requires exactly two nativeNetworkStateEvent(2) lines
        // since boot, whatever sent them; events with other codes are not counted.
        assertEquals(2, count("nativeNetworkStateEvent(2)"));
    }

    @Test
    public void volumeIsSetReadMutedAndNewValuesReachTheEngine() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Half of the 15-step music range is 7.5. The assertions expect the stream to hold 7 and
        // getVolume to return 7 / 15, so the value read back is the stored step, not the 0.5 that
        // was set.
        CYIAudioVolumeBridge.adjustVolume(0.5f, app);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7f / 15f, CYIAudioVolumeBridge.getVolume(app), 0.0001);
        CYIAudioVolumeBridge.setMute(true, app);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        startApp();
        // The base intent carries only the previous volume, 7. The first two broadcasts add a new
        // value, and the third is sent without one.
        Intent changed = new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 7);
        app.sendBroadcast(new Intent(changed).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 9));
        app.sendBroadcast(new Intent(changed).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 7));
        app.sendBroadcast(changed);
        idle();
        // A change from 7 to 9 reaches the engine.
        assertTrue(said("nativeVolumeChangedEvent(9)"));
        // A change from 7 to 7 is not reported.
        assertFalse(said("nativeVolumeChangedEvent(7)"));
        // Exactly one volume event overall, so the broadcast without a new value produced none
        // either.
        assertEquals(1, engine().stream().filter(line -> line.startsWith("nativeVolumeChangedEvent")).count());
    }

    @Test
    public void localeAndLinksOpenTheRightPages() {
        Locale original = Locale.getDefault();
        // The default locale is global to the JVM, so it is restored in finally even if the
        // assertion fails.
        Locale.setDefault(Locale.CANADA_FRENCH);
        try {
            // The bridge returns language and country as two strings, fr and CA here.
            assertArrayEquals(new String[]{"fr", "CA"}, CYILocaleBridge.getLocale());
        } finally {
            Locale.setDefault(original);
        }

        startApp();
        CYIWebBridge.launchWebURL("example.com", activity);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com", web.getDataString());
        CYIWebBridge.launchWebURL("https://example.com/a", activity);
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());

        call(activity, "_showAppStore");
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void webViewStartsLoadsShowsHidesReportsPagesAndClearsData() {
        startApp();
        // Two fields share this name: the activity's holds the web bridge object, and that
        // object's holds the WebView.
        Object web = field(activity, "mWebView");
        WebView view = (WebView) field(web, "mWebView");
        // The bridge posts its view work to the main looper, hence the idle after each call.
        call(web, "_startWebView");
        idle();
        // Once started, the view is the last child of the main layout, so it is drawn above the
        // rest.
        assertEquals(view, activity.getMainLayout().getChildAt(activity.getMainLayout().getChildCount() - 1));
        assertEquals(View.VISIBLE, view.getVisibility());

        call(web, "_loadUrl", "http://localhost/page");
        idle();
        assertEquals("http://localhost/page", shadowOf(view).getLastLoadedUrl());
        call(web, "_loadHtml", "<p>hi</p>");
        idle();
        // HTML is loaded with loadDataWithBaseURL rather than loadUrl.
        assertEquals("<p>hi</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        call(web, "_hideWebView");
        idle();
        assertEquals(View.GONE, view.getVisibility());
        call(web, "_showWebView");
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());

        // Cleared so the list below holds only what the client callbacks send.
        clearEngine();
        // The client is called directly, as the WebView would call it.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "http://localhost/page", null);
        client.onPageFinished(view, "http://localhost/page");
        client.onPageFinished(view, "http://localhost/page");
        client.onReceivedError(view, -2, "failed", "http://localhost/missing");
        // Each callback sends a URL and then an event code: 0 for started, 1 for finished, 2 for
        // error. The error sends its failing URL, not the page's, and the second onPageFinished
        // adds nothing. nonUpdates keeps update ticks out of the comparison.
        assertEquals(java.util.Arrays.asList("nativeSetLastRequestUrl(\"http://localhost/page\")", "nativePostWebViewMessageEvent(0)",
                "nativeSetLastRequestUrl(\"http://localhost/page\")", "nativePostWebViewMessageEvent(1)",
                "nativeSetLastRequestUrl(\"http://localhost/missing\")", "nativePostWebViewMessageEvent(2)"),
                nonUpdates());

        CookieManager.getInstance().setCookie("http://localhost", "session=1");
        // _clearData removes cookies along with the view's other data.
        call(web, "_clearData");
        idle();
        assertNull(CookieManager.getInstance().getCookie("http://localhost"));
        call(web, "_stopWebView");
        idle();
        // Stopping detaches the view from the layout.
        assertNull(view.getParent());
    }

    @Test
    public void socialLoginResultHandsOnTheTokenAndTermsResultSendsBack() {
        startApp();
        CookieManager.getInstance().setCookie("http://localhost", "social=1");
        // onActivityResult is invoked through call because Activity declares it protected. Request
        // 301 with RESULT_OK passes the onetimeToken extra to the engine and also wipes cookies.
        call(activity, "onActivityResult", 301, Activity.RESULT_OK, new Intent().putExtra("onetimeToken", "once"));
        assertTrue(said("nativeSocialOneTimeTokenObtained(\"once\")"));
        assertNull(CookieManager.getInstance().getCookie("http://localhost"));

        // Request 303 is given null data, and the engine receives a back-button press.
        call(activity, "onActivityResult", 303, Activity.RESULT_OK, null);
        assertTrue(said("nativeOnBackButtonPressed()"));
    }

    @Test
    public void hiddenVolumeBarLetsVolumeKeysChangeTheMusicStream() {
        startApp();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Starts from step 5 so that both directions can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // With the system bar hidden, the activity consumes volume keys itself and moves the music
        // stream one step per press.
        call(activity, "_hideSystemVolumeBar", true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Keys other than volume keys are not consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        call(activity, "_hideSystemVolumeBar", false);
        // With the bar shown again, the key is not consumed and the stream stays at 5.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
