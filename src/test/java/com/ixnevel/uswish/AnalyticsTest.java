/*
 * Calls CYIGladiatorActivity's analytics, crash-reporting and identity entry points, then checks
 * what reaches the analytics plugin's log and the engine. logs gathers the messages for one log
 * tag, beacon picks a plugin message by prefix, and buffered reads the activity's pending
 * analyticsData map. Together they tell data still held back apart from beacons already sent. The
 * first test clears ShomiBootActivity's static plugin before startApp, so building the boot
 * activity later is what brings a plugin into being part-way through.
 */
package com.ixnevel.uswish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.adobe.mediacore.DefaultMediaPlayer;
import com.adobe.mediacore.MediaPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Media analytics, crash reporting and the identity the engine asks for. */
public class AnalyticsTest extends EngineTestBase {

    /**
     * Messages in the order ShadowLog holds them for the tag, or an empty list when nothing was
     * logged under it.
     */
    private List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Prefix match: the earliest plugin message starting with name wins. Null means no such beacon
     * was logged, and runUntil polls on exactly that.
     */
    private String beacon(String name) {
        for (String message : logs("AnalyticsPlugin")) {
            if (message.startsWith(name)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Passes all fourteen arguments _setMediaAnalyticsData takes, and only the show value varies,
     * so an empty show can be checked for leaving the key out.
     */
    private void setData(String show) {
        call(activity, "_setMediaAnalyticsData", 3600, "movie", "account", "drama", "client", "asset-1", "viewer-1",
                "player", "profile", "android", show, "studio", "thriller", "Title");
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> buffered() {
        return (Map<String, String>) field(activity, "analyticsData");
    }

    @Test
    public void analyticsDataWaitsForThePluginAndEveryPlaybackEventReachesIt() throws IOException {
        setField(ShomiBootActivity.class, "mAkaAnalyticsPlugin", null);
        startApp();
        setData("");
        call(activity, "_setMediaAnalyticsError", "before any plugin");
        // With no plugin, both the data and the error are held back. Twelve keys wait in
        // analyticsData, there is no show key for the empty show, device comes from Build.MODEL,
        // and the plugin logs nothing.
        assertEquals(12, buffered().size());
        assertFalse(buffered().containsKey("show"));
        assertEquals(Build.MODEL, buffered().get("device"));
        assertTrue(logs("AnalyticsPlugin").isEmpty());

        // Building the boot activity creates the plugin. The first playback then empties the
        // buffer into the session, so bufferStart carries device and title but no show.
        Robolectric.buildActivity(ShomiBootActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertNotNull(ShomiBootActivity.getAkaAnalytics());
        String url = playlist();
        DefaultMediaPlayer player = play(url, 0, 2000000);
        assertTrue(beacon("sessionInit").contains("url=" + url));
        assertTrue(buffered().isEmpty());
        String bufferStart = beacon("bufferStart");
        assertTrue(bufferStart.contains("device=" + Build.MODEL) && bufferStart.contains("title=Title"));
        assertFalse(bufferStart.contains("show="));

        // A pause then a resume yields exactly one resume beacon. The second pause is followed by
        // a seek to 5 s and a resume, and the test waits for the switch to 1500000 before checking
        // every playback beacon.
        call(activity, "_togglePlayPause");
        idle();
        call(activity, "_togglePlayPause");
        idle();
        assertEquals(1, logs("AnalyticsPlugin").stream().filter(message -> message.startsWith("resume")).count());
        call(activity, "_togglePlayPause");
        idle();
        call(activity, "_onSeekStart");
        call(activity, "_onSeekEnd", 5f);
        call(activity, "_togglePlayPause");
        runUntil(() -> beacon("switchedTo") != null);
        assertEquals(player.getStatus(), MediaPlayer.PlayerState.PLAYING);
        for (String name : new String[]{"pause", "seekStart", "seekEnd", "resume", "bufferEnd", "switchRequested 1500000", "switchedTo 1500000"}) {
            assertNotNull(name, beacon(name));
        }

        // Once the plugin exists, new data goes straight to it and is not buffered, which is why
        // the later playEnd beacon carries show=Show.
        setData("Show");
        assertTrue(buffered().isEmpty());
        call(activity, "_setMediaAnalyticsError", "decoder failed");
        assertNotNull(beacon("error decoder failed"));
        call(activity, "_endPlayer");
        idle();
        assertTrue(beacon("playEnd playback_ended").contains("show=Show"));
    }

    @Test
    public void crashReportingStartsWithBothKitsAndGetsTheUserIdentifier() {
        startApp();
        assertTrue(logs("Fabric").contains("started with [Crashlytics, CrashlyticsNdk]"));
        // The identifier the engine sets is expected in a Crashlytics log line, after Fabric's
        // start line has named both kits.
        call(activity, "_setUserIdentifier", "user-42");
        assertTrue(logs("Crashlytics").contains("user identifier user-42"));
    }

    @Test
    public void identityForTheEngine() {
        startApp();
        // ANDROID_ID is written only after startApp and is still returned, so the hardware id is
        // not fixed at start-up.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("1.0", activity._getAppVersion());
        assertEquals("a1b2c3", activity._getDeviceHardwareId());
        assertEquals("phone", activity._getDeviceType());
        assertEquals("_android_" + com.adobe.mediacore.Version.getApiVersion(), activity._getPlayerId());
        assertEquals(com.adobe.mediacore.Version.getVersion(), activity._getPSDKVersion());
    }
}
