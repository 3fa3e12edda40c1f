/*
 * Boots CYIGladiatorActivity under Robolectric and lets subclasses watch and drive the engine
 * through it. Before each test, captureEngine replaces System.out so that every println(String)
 * lands in engineLines. The helpers engine, nonUpdates, count, said and waitFor then read
 * snapshots of that list under its lock. startApp builds the activity, gives it a surface through
 * Launcher and spins the main looper until boot has settled, and stopApp undoes this after each
 * test and puts System.out back. call, field and setField search the whole superclass chain by
 * name, so tests reach private and inherited members.
 */
package com.ixnevel.uswish;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.adobe.mediacore.DefaultMediaPlayer;
import com.adobe.mediacore.MediaPlayer;
import com.ixnevel.uswish.start.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as Android and the engine drive it: the engine stand-in's lines are captured from
 * System.out, and the engine's calls into Java are made by name, whatever their access.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so playlists never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A master playlist of 800000, 1500000 and 2500000 bps variants, each 60 s long. */
    protected String playlist() throws IOException {
        File master = folder.newFile("master.m3u8");
        Files.write(master.toPath(), ("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,FRAME-RATE=25\nmid.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1920x1080\nhigh.m3u8\n").getBytes(StandardCharsets.UTF_8));
        for (String variant : new String[]{"low", "mid", "high"}) {
            // Each variant file holds the same two 30 s segments and sits next to the master, so
            // the master's relative URIs resolve to it.
            Files.write(new File(folder.getRoot(), variant + ".m3u8").toPath(),
                    "#EXTM3U\n#EXTINF:30.0,\na.ts\n#EXTINF:30.0,\nb.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
        }
        // A file: URI string, the form _startPlayback is given in these tests.
        return master.toURI().toString();
    }

    protected DefaultMediaPlayer play(String url, int startSeconds, int maxBitrate) {
        // The player is read from the activity only after _startPlayer, since that call is what
        // fills mediaPlayer; _startPlayback then loads url on it with the start time and bitrate
        // cap.
        call(activity, "_startPlayer");
        DefaultMediaPlayer player = (DefaultMediaPlayer) field(activity, "mediaPlayer");
        call(activity, "_startPlayback", url, startSeconds, maxBitrate);
        // Blocks until the player reports PLAYING, driving the looper through Launcher.runUntil.
        runUntil(() -> player.getStatus() == MediaPlayer.PlayerState.PLAYING);
        return player;
    }

    /**
     * The capturing stream appends to this list and the test helpers read it; every access locks
     * the list itself.
     */
    private final List<String> engineLines = new ArrayList<String>();
    /**
     * Kept so stopApp can put the real stream back.
     */
    private PrintStream originalOut;
    protected ActivityController<CYIGladiatorActivity> controller;
    protected CYIGladiatorActivity activity;
    protected SurfaceHolder holder;

    @Before
    public void captureEngine() {
        originalOut = System.out;
        // The wrapper prints through to the original stream with autoflush on. Only
        // println(String) is overridden, so print, printf and println of non-String values are not
        // recorded.
        System.setOut(new PrintStream(originalOut, true) {
            @Override
            public void println(String line) {
                synchronized (engineLines) {
                    engineLines.add(line);
                }
                // Echoing keeps the engine's lines visible in the test output.
                super.println(line);
            }
        });
    }

    @After
    public void stopApp() {
        // Teardown of the app is skipped when the test never started it or already destroyed it,
        // but System.out is restored either way.
        if (activity != null && !activity.isDestroyed()) {
            // The player is ended and its posted work drained before the surface goes away.
            call(activity, "_endPlayer");
            idle();
            if (holder != null) {
                // The activity is told its surface is destroyed before the surface itself is
                // released.
                activity.surfaceDestroyed(holder);
                holder.getSurface().release();
            }
            // Walks the lifecycle down in Android's order: pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
        System.setOut(originalOut);
    }

    /** Creates, starts and resumes CYIGladiatorActivity, delivers its surface and waits for boot. */
    protected CYIGladiatorActivity startApp() {
        return startApp(null);
    }

    protected CYIGladiatorActivity startApp(android.os.Bundle savedState) {
        controller = Robolectric.buildActivity(CYIGladiatorActivity.class);
        // setup() runs the activity through create, start and resume; the bundle form also hands
        // it the saved state.
        controller = savedState == null ? controller.setup() : controller.setup(savedState);
        activity = controller.get();
        // A 1080 by 1920 surface; the holder is kept so stopApp can destroy it.
        holder = Launcher.deliverSurface(activity, 1080, 1920);
        // Settled: the indicator is hidden, the surface size and the deferred resume have reached the engine.
        runUntil(() -> splash().getVisibility() == View.GONE && said("nativeSurfaceChanged(") && count("nativeOnResume()") == 2);
        return activity;
    }

    protected View splash() {
        return (View) activity.findViewById(com.shomi.phone.R.id.activity_indicator).getParent();
    }

    protected List<String> engine() {
        synchronized (engineLines) {
            // Returns a copy, so callers can iterate while the capturing stream keeps appending.
            return new ArrayList<String>(engineLines);
        }
    }

    /**
     * Tests clear the list before an action so that later checks see only the lines that action
     * caused.
     */
    protected void clearEngine() {
        synchronized (engineLines) {
            engineLines.clear();
        }
    }

    /** The engine's lines without the update loop's ticks. */
    protected List<String> nonUpdates() {
        List<String> lines = new ArrayList<String>();
        for (String line : engine()) {
            // The prefix also drops every other nativeUpdate line, such as
            // nativeUpdateVideoBitrate(...), not only the ticks.
            if (!line.startsWith("nativeUpdate")) {
                lines.add(line);
            }
        }
        return lines;
    }

    protected int count(String line) {
        int n = 0;
        for (String said : engine()) {
            // Whole-line equality: count("x(2)") does not count a line x(20).
            if (said.equals(line)) {
                n++;
            }
        }
        return n;
    }

    protected boolean said(String prefix) {
        for (String said : engine()) {
            // A prefix match: said("nativeUpdateVideoTime(5") is true for 5.3 and also for 50.
            if (said.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    protected void waitFor(String prefix) {
        // The predicate re-reads the captured lines on every round of runUntil.
        runUntil(() -> said(prefix));
    }

    protected static void runUntil(java.util.function.BooleanSupplier done) {
        Launcher.runUntil(done);
    }

    protected static void idle() {
        // Runs the main looper's tasks that are due at the current clock time; delayed ones stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method by name and argument count, as the engine does through JNI. */
    protected static Object call(Object target, String name, Object... args) {
        // The runtime class is searched first, then each superclass. The first method with the
        // right name and argument count wins, so overloads that differ only in parameter types
        // can't be told apart.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        // Lifts the access check so private methods can be invoked.
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // The method's own exception is passed on as the cause instead of the
                        // reflective wrapper.
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        // Reached only when no class in the chain declares a method with that name and argument
        // count.
        throw new AssertionError("No method " + name);
    }

    protected static Object field(Object target, String name) {
        try {
            // A Class target means a static field of that class, read with a null receiver, as in
            // setField(ShomiBootActivity.class, ...).
            Field field = findField(target instanceof Class ? (Class<?>) target : target.getClass(), name);
            return field.get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    protected static void setField(Object target, String name, Object value) {
        try {
            findField(target instanceof Class ? (Class<?>) target : target.getClass(), name)
                    .set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        // Stops at the nearest declaration, so a subclass field hides a superclass field of the
        // same name.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only after the search has gone through Object as well.
        throw new AssertionError("No field " + name);
    }
}
