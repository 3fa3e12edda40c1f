/*
 * Drives the video player through the activity's engine entry points, called by name. It checks
 * the outcome in three places: the player's own state and times, the window and layout, and the
 * engine lines, chiefly the video message codes that events extracts. Playback uses the base
 * class's temporary three-variant playlist. Time moves through Robolectric's main looper by
 * runUntil, idle, or idleFor for the stream's 60 s end, while the QOS and pause-overlay tests also
 * wait on wall-clock time.
 */
package com.ixnevel.uswish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.adobe.mediacore.DefaultMediaPlayer;
import com.adobe.mediacore.MediaPlayer;
import com.akamai.android.analytics.AnalyticsPlugin;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player, its controls, rectangle, QOS, errors, screen timeout, DRM and pause. */
public class PlayerTest extends EngineTestBase {
    /**
     * The codes from nativePostVideoMessageEvent lines, in order: nativePostVideoMessageEvent(12)
     * gives "12".
     */
    private List<String> events() {
        List<String> events = new ArrayList<String>();
        for (String line : engine()) {
            if (line.startsWith("nativePostVideoMessageEvent(")) {
                // 28 is the length of "nativePostVideoMessageEvent(", and the last character cut
                // off is the closing parenthesis.
                events.add(line.substring(28, line.length() - 1));
            }
        }
        return events;
    }

    private boolean keepsScreenOn() {
        // Reads the window's keep-screen-on bit, which playback sets and ending the player clears.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void playbackPlaysTheHighestVariantWithinTheCapWhichOnlyGoesDown() throws IOException {
        startApp();
        String url = playlist();
        clearEngine();
        // A cap of 2000000 bps admits 800000 and 1500000, and the higher of the two, 1500000, is
        // the one asserted below.
        DefaultMediaPlayer player = play(url, 30, 2000000);
        assertTrue(keepsScreenOn());
        // The player's frame sits at index 0 of the main layout, beneath every other view.
        assertEquals(0, activity.getMainLayout().indexOfChild((View) player.getView().getParent()));
        assertEquals(Arrays.asList("1", "2", "11", "12", "3", "7"), events());
        assertEquals(1500000, player.getPlayedProfile().getBitrate());
        assertTrue(player.getCurrentTime() >= 20000);

        // A second playback with a cap above every variant still plays 1500000, so a raised cap is
        // not taken up.
        call(activity, "_startPlayback", url, 0, 3000000);
        // Twelve codes: six from the first start and six from this one.
        runUntil(() -> events().size() == 12);
        assertEquals(1500000, player.getPlayedProfile().getBitrate());
        // 2147484 s times 1000 is 2147484000 ms, past Integer.MAX_VALUE of 2147483647, so the
        // product must be formed as a long; field returns it boxed as a Long to match 2147484000L.
        call(activity, "_startPlayback", url, 2147484, 3000000);
        assertEquals(2147484000L, field(activity, "videoStartTime"));

        // Ending releases the player, detaches its view and clears keep-screen-on.
        call(activity, "_endPlayer");
        idle();
        assertEquals(MediaPlayer.PlayerState.RELEASED, player.getStatus());
        assertNull(player.getView().getParent());
        assertFalse(keepsScreenOn());
    }

    @Test
    public void controlsPauseResumeSeekAndRestartFromIdleOrComplete() throws IOException {
        startApp();
        String url = playlist();
        DefaultMediaPlayer player = play(url, 0, 3000000);

        call(activity, "_togglePlayPause");
        assertEquals(true, call(activity, "_isPaused"));
        // Passing true from the engine resumes playback.
        call(activity, "_onPlayPauseToggled", true);
        assertEquals(MediaPlayer.PlayerState.PLAYING, player.getStatus());
        call(activity, "_setClosedCaption", true);
        idle();

        clearEngine();
        // A seek sends 9 at its start and 10 at its end. The argument is in seconds, so 12.7 lands
        // near 12700 ms.
        call(activity, "_onSeekStart");
        call(activity, "_onSeekEnd", 12.7f);
        idle();
        assertEquals(Arrays.asList("9", "10"), events());
        assertEquals(12700, player.getCurrentTime(), 100);

        // Advancing the looper clock by the stream's full 60 s carries playback to COMPLETE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(MediaPlayer.PlayerState.COMPLETE, player.getStatus());
        clearEngine();
        call(activity, "_onSeekStart");
        call(activity, "_onSeekEnd", 12.7f);
        runUntil(() -> events().contains("10"));
        // Seeking from COMPLETE first replays the start sequence 0, 1, 2, 11, 12, 7 and then the
        // seek's 9 and 10, still landing at 12.7 s.
        assertEquals(Arrays.asList("0", "1", "2", "11", "12", "7", "9", "10"), events());
        assertEquals(12700, player.getCurrentTime(), 100);

        call(activity, "_endPlayer");
        // The fresh player created after _endPlayer starts out IDLE.
        call(activity, "_startPlayer");
        DefaultMediaPlayer idle = (DefaultMediaPlayer) field(activity, "mediaPlayer");
        assertEquals(MediaPlayer.PlayerState.IDLE, idle.getStatus());
        // Toggling play on an IDLE player starts playback from 0 s.
        call(activity, "_onPlayPauseToggled", true);
        runUntil(() -> idle.getStatus() == MediaPlayer.PlayerState.PLAYING);
        assertEquals(0, idle.getCurrentTime(), 100);
    }

    @Test
    public void videoFitsTheRectangleAtItsAspectRatio() throws IOException {
        startApp();
        DefaultMediaPlayer player = play(playlist(), 0, 2000000);
        // The frame size is the played variant's RESOLUTION, 1280x720 for 1500000 bps.
        assertTrue(said("nativeUpdateVideoFrameSize(1280, 720)"));

        // A 16:9 rectangle matches the 1280x720 frame exactly, so the view fills it with no
        // margins.
        call(activity, "_setVideoRectangle", 0, 0, 1920, 1080);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) player.getView().getLayoutParams();
        assertEquals(Arrays.asList(1920, 1080, 0, 0), Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));

        call(activity, "_setVideoRectangle", 0, 0, 1080, 1080);
        params = (RelativeLayout.LayoutParams) player.getView().getLayoutParams();
        // For a 1080 square, the height is 1080 × 720 / 1280 = 607.5, cut to 607. The top margin
        // (1080 − 607) / 2 = 236.5, cut to 236, centres the view vertically.
        assertEquals(Arrays.asList(1080, 607, 0, 236), Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));

        // A variant without RESOLUTION reports no height: the video takes the frame's own ratio.
        File plain = folder.newFile("plain.m3u8");
        Files.write(plain.toPath(), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n".getBytes(StandardCharsets.UTF_8));
        call(activity, "_startPlayback", plain.toURI().toString(), 0, 2000000);
        // Waits until the new playback reports a 0 by 0 frame.
        waitFor("nativeUpdateVideoFrameSize(0, 0)");
        View frame = (View) player.getView().getParent();
        params = (RelativeLayout.LayoutParams) player.getView().getLayoutParams();
        // Compared as ratios with 0.01 of slack, since both sizes are whole pixels.
        assertEquals((float) frame.getWidth() / frame.getHeight(), (float) params.width / params.height, 0.01);
    }

    @Test
    public void qosSamplesReachTheEngineAndTheSwitchIsReportedOnce() throws IOException {
        // Stored in a static field of ShomiBootActivity before startApp so the app uses this
        // plugin; it is set back to null at the end of the test.
        setField(ShomiBootActivity.class, "mAkaAnalyticsPlugin", new AnalyticsPlugin(activityContext(), "config"));
        startApp();
        play(playlist(), 5, 2000000);
        // 1464.84 matches 1500000 / 1024 = 1464.84375 shown to two places; waiting for two such
        // lines shows that sampling repeats.
        runUntil(() -> count("nativeUpdateVideoBitrate(1464.84)") >= 2);
        // 25 is the FRAME-RATE of the mid variant.
        assertTrue(said("nativeUpdateVideoFramerate(25)"));
        // Built from the EXT-X-MEDIA entry's NAME and LANGUAGE.
        assertTrue(said("nativeUpdateVideoAudioFormat(\"English (en)\")"));
        // A prefix, so any reported time whose text starts with 5 passes.
        assertTrue(said("nativeUpdateVideoTime(5"));
        assertTrue(said("nativeUpdateVideoBufferLength(0)"));
        // The switch to 1500000 is read from Robolectric's captured log for the AnalyticsPlugin
        // tag. It must appear once even though the bitrate samples repeat.
        int switches = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsPlugin")) {
            switches += item.msg.startsWith("switchedTo 1500000") ? 1 : 0;
        }
        assertEquals(1, switches);

        call(activity, "_endPlayer");
        idle();
        clearEngine();
        // 700 ms of real time with no bitrate line shows that sampling stopped along with the
        // player.
        long later = System.currentTimeMillis() + 700;
        runUntil(() -> System.currentTimeMillis() > later);
        assertFalse(said("nativeUpdateVideoBitrate"));
        setField(ShomiBootActivity.class, "mAkaAnalyticsPlugin", null);
    }

    private static android.content.Context activityContext() {
        // Returns the application context.
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void playbackErrorsJoinTheCodeWithTheNativeCodes() throws IOException {
        startApp();
        // Port 0 picks a free port. With no handlers registered, the JDK server answers every path
        // with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
        try {
            call(activity, "_startPlayer");
            call(activity, "_startPlayback", "file:/nonexistent/master.m3u8", 0, 2000000);
            // A missing file gives code 101-1, with the exception in the message.
            waitFor("nativeReportVideoPlaybackError(\"101-1\", \"Cannot read playlist: java.io.FileNotFoundException");
            // Code 13 is also posted as a video message.
            assertTrue(events().contains("13"));

            call(activity, "_startPlayback", "http://localhost:" + server.getAddress().getPort() + "/none.m3u8", 0, 2000000);
            // For an HTTP failure, the status 404 is appended to the code.
            waitFor("nativeReportVideoPlaybackError(\"101-1-404\"");
        } finally {
            // Stopped in finally so the port is freed even when a wait fails.
            server.stop(0);
        }
    }

    @Test
    public void pauseOverlayClearsKeepScreenOnAfterTheScreenOffTimeout() {
        startApp();
        call(activity, "_startPlayer");
        // With a timeout of 0, the screen is still kept on after 200 ms of real time.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
        call(activity, "_onPauseOverlayShown");
        long later = System.currentTimeMillis() + 200;
        runUntil(() -> System.currentTimeMillis() > later);
        assertTrue(keepsScreenOn());
        call(activity, "_onPauseOverlayHidden");

        // With a 50 ms timeout, the flag is cleared while the overlay shows, and hiding the
        // overlay sets it again.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 50);
        call(activity, "_onPauseOverlayShown");
        runUntil(() -> !keepsScreenOn());
        call(activity, "_onPauseOverlayHidden");
        assertTrue(keepsScreenOn());
    }

    @Test
    public void drmInitializesInTheLocalCacheAndTheRefusingServerReportsNotAuthorized() {
        startApp();
        // Booting alone creates the localdrmcache folder in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "localdrmcache").isDirectory());

        // With these parameters authorization fails: exactly one false completion is reported.
        call(activity, "_setDrmAuthParameters", "token", "license https://localhost/license".getBytes(StandardCharsets.UTF_8));
        idle();
        assertEquals(1, count("nativeDrmAuthorizationCompleted(false)"));

        // Null parameters bring the count to 3, which is two more failures, and no success is ever
        // reported.
        call(activity, "_setDrmAuthParameters", "token", null);
        idle();
        assertEquals(3, count("nativeDrmAuthorizationCompleted(false)"));
        assertFalse(said("nativeDrmAuthorizationCompleted(true)"));
    }

    @Test
    public void pausingDetachesThePlayingPlayerAndResumingFramesItAgain() throws IOException {
        startApp();
        DefaultMediaPlayer player = play(playlist(), 0, 2000000);
        // Pausing the activity pauses a playing player and takes its view off screen.
        controller.pause();
        assertEquals(MediaPlayer.PlayerState.PAUSED, player.getStatus());
        assertNull(player.getView().getParent());

        controller.resume();
        // Resuming keeps the same player object and puts its view back inside a frame in the main
        // layout.
        assertSame(player, field(activity, "mediaPlayer"));
        View frame = (View) player.getView().getParent();
        assertEquals(activity.getMainLayout(), frame.getParent());
    }
}
