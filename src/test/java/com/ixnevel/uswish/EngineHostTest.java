/*
 * Runs CYIGladiatorActivity on a delivered surface through startApp and checks the native calls
 * the engine records, including their order where it matters. It covers the lifecycle with saved
 * state, memory and orientation, the update loop, the engine queue, and the boot indicator. It
 * also covers touch, keys and the input connection, the paste menu, window flags and Back. Some
 * tests bypass startApp or subclass CYISurfaceView to reach states startApp does not give.
 */
package com.ixnevel.uswish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The engine host, its surface, input, window and Back. */
public class EngineHostTest extends EngineTestBase {

    @Test
    public void lifecycleSavedStateMemoryAndOrientationReachTheEngine() {
        // Saved state under com.ixnevel:native_state reaches nativeOnCreate as byte[3]. Saving
        // again asks the engine but writes no such key into the bundle.
        Bundle saved = new Bundle();
        saved.putByteArray("com.ixnevel:native_state", new byte[]{1, 2, 3});
        startApp(saved);
        assertTrue(engine().contains("nativeOnCreate(\"" + activity.getFilesDir() + "\", \""
                + Environment.getExternalStorageDirectory() + "\", 35, \"1.0\", object, byte[3])"));
        assertTrue(said("nativeOnStart()"));

        Bundle out = new Bundle();
        controller.saveInstanceState(out);
        assertTrue(said("nativeOnSaveInstanceState()"));
        assertFalse(out.containsKey("com.ixnevel:native_state"));

        // onLowMemory reaches the engine as level 80, and onTrimMemory passes its own level
        // through; each call arrives once.
        activity.onLowMemory();
        activity.onTrimMemory(20);
        assertEquals(1, count("nativeOnLowMemory(80)"));
        assertEquals(1, count("nativeOnLowMemory(20)"));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Applying the same landscape change twice gives a single call with false, so an unchanged
        // orientation is not reported again.
        controller.configurationChange(landscape);
        controller.configurationChange(landscape);
        assertEquals(1, count("nativeOnOrientationChanged(false)"));

        activity.surfaceDestroyed(holder);
        holder.getSurface().release();
        controller.pause().stop().destroy();
        // In the engine's lines nativeSurfaceDestroyed comes after nativeOnStop, even though
        // surfaceDestroyed was called first, and two nativeOnPause calls come before stop.
        List<String> lines = nonUpdates();
        int paused = lines.indexOf("nativeOnPause()");
        assertEquals(Arrays.asList("nativeOnPause()", "nativeOnPause()", "nativeOnStop()", "nativeSurfaceDestroyed()", "nativeOnDestroy()"),
                lines.subList(paused, lines.size()));
    }

    @Test
    public void surfaceReachesTheEngineAndTheUpdateLoopTicksUntilReset() throws InterruptedException {
        startApp();
        // The 1 is PixelFormat.RGBA_8888, and 1080 by 1920 is the size deliverSurface passes.
        assertTrue(said("nativeSurfaceCreated(object, "));
        assertTrue(said("nativeSurfaceChanged(object, 1, 1080, 1920, "));

        clearEngine();
        long second = System.currentTimeMillis() + 1000;
        runUntil(() -> System.currentTimeMillis() > second);
        // In one second the loop must tick more than 5 and at most 63 times. After
        // resetUpdateTimer and 100 ms to settle, 200 ms must pass with no tick.
        int ticks = count("nativeUpdate(true)");
        assertTrue("ticks " + ticks, ticks > 5 && ticks <= 63);

        activity.resetUpdateTimer();
        long settle = System.currentTimeMillis() + 100;
        runUntil(() -> System.currentTimeMillis() > settle);
        clearEngine();
        long later = System.currentTimeMillis() + 200;
        runUntil(() -> System.currentTimeMillis() > later);
        assertEquals(0, count("nativeUpdate(true)"));
    }

    @Test
    public void engineThreadRunsHighPriorityFirstAndBlocksWhilePaused() throws InterruptedException {
        startApp();
        List<String> order = Collections.synchronizedList(new ArrayList<String>());
        // Tasks posted while the engine is paused do not run. On resume, the High task runs before
        // the normal one posted earlier.
        CYISurfaceView.pause();
        Thread.sleep(100);
        CYISurfaceView.postToEngineQueue(() -> order.add("normal"));
        CYISurfaceView.postToEngineQueue(() -> order.add("high"), CYISurfaceView.EnginePriority.High);
        Thread.sleep(100);
        assertTrue(order.isEmpty());

        CYISurfaceView.resume();
        runUntil(() -> order.size() == 2);
        assertEquals(Arrays.asList("high", "normal"), order);
    }

    @Test
    public void bootIndicatorStaysOnTopUntilBootThenShowsAgainAfterResume() {
        // Built without startApp, so the indicator can be seen before any surface exists: it is
        // visible and resume has reached the engine once.
        controller = org.robolectric.Robolectric.buildActivity(CYIGladiatorActivity.class).setup();
        activity = controller.get();
        assertEquals(View.VISIBLE, splash().getVisibility());
        assertEquals(1, count("nativeOnResume()"));

        holder = com.ixnevel.uswish.start.Launcher.deliverSurface(activity, 1080, 1920);
        ViewGroup main = activity.getMainLayout();
        // The indicator must be the main layout's last child, so it is drawn above the surface
        // view. Boot completion then hides it, and a second nativeOnResume follows.
        assertEquals(splash(), main.getChildAt(main.getChildCount() - 1));
        runUntil(() -> splash().getVisibility() == View.GONE && count("nativeOnResume()") == 2);

        controller.pause().resume();
        // A surface change after resume shows the indicator again until boot completes anew.
        activity.surfaceChanged(holder, 1, 1920, 1080);
        assertEquals(View.VISIBLE, splash().getVisibility());
        runUntil(() -> splash().getVisibility() == View.GONE);
        // Two completions, each logged once, though onCreate and the surface change both started a poll.
        assertEquals(2, ShadowLog.getLogsForTag("CYIGladiatorActivity").stream()
                .filter(item -> item.msg.equals("Boot progress is complete")).count());
    }

    /**
     * Pointer i sits at (10+20i, 20+20i), so pointer 0 is at (10,20) and pointer 1 at (30,40).
     */
    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 20 + 20 * i;
        }
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesFollowMultiTouchAndKeysReachTheEngine() {
        startApp();
        CYISurfaceView view = activity.getSurfaceView();
        assertFalse(view.isMultiTouchEnabled());
        // ACTION_POINTER_DOWN carrying pointer index 1 in the index bits.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

        view.setMultiTouchEnabled(true);
        clearEngine();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        view.onTouchEvent(touch(secondDown, 2));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
        // Each line is x, y, pointer id and action. A down sends only the pointer that went down,
        // as action 0 even for the pointer-down event, while a move sends every pointer as 2.
        assertEquals(Arrays.asList("nativeOnTouchEvent(10, 20, 0, 0)", "nativeOnTouchEvent(30, 40, 1, 0)",
                "nativeOnTouchEvent(10, 20, 0, 2)", "nativeOnTouchEvent(30, 40, 1, 2)"), touches());

        view.setMultiTouchEnabled(false);
        clearEngine();
        view.onTouchEvent(touch(secondDown, 2));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 1));
        // Without multi-touch, the second pointer's down is dropped, and moves and ups send
        // pointer 0 only, with up as 1.
        assertEquals(Arrays.asList("nativeOnTouchEvent(10, 20, 0, 2)", "nativeOnTouchEvent(10, 20, 0, 1)"), touches());

        view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // KEYCODE_A is 29 and its unicode character 'a' is 97.
        assertTrue(said("nativeOnKeyEvent(29, 97, 0, false, false, false, false)"));
        view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back through onKeyUp does not reach the engine. Only onKeyPreIme sends it, once, and
        // that call returns false.
        assertFalse(said("nativeBackKeyPressedPreIME"));
        assertFalse(view.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, count("nativeBackKeyPressedPreIME()"));
    }

    /**
     * Touch lines in the order the engine got them, with every other kind of line left out.
     */
    private List<String> touches() {
        List<String> touches = new ArrayList<String>();
        for (String line : engine()) {
            if (line.startsWith("nativeOnTouchEvent")) {
                touches.add(line);
            }
        }
        return touches;
    }

    @Test
    public void keyboardAndInputConnectionReachTheEngineInOrder() {
        startApp();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        activity._showKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        activity._hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertTrue(activity._setSelection(1, 2));

        EditorInfo info = new EditorInfo();
        InputConnection connection = activity.getSurfaceView().onCreateInputConnection(info);
        // The default answer is plain text with no fullscreen editor, and the view counts as a
        // text editor.
        assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType);
        assertEquals(EditorInfo.IME_FLAG_NO_FULLSCREEN, info.imeOptions);
        assertTrue(activity.getSurfaceView().onCheckIsTextEditor());

        int[] inputTypes = {InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD};
        int[] actions = {EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE, 0};
        for (int code = 1; code <= 5; code++) {
            final int engineCode = code;
            // The overrides make the engine answer with codes 1 to 5. Each code maps to the
            // entries at index code-1, so 5 gives a password field with no action, always with
            // IME_FLAG_NO_FULLSCREEN added.
            CYISurfaceView answering = new CYISurfaceView(activity) {
                @Override
                int nativeGetInputType() {
                    return engineCode;
                }

                @Override
                int nativeGetActionType() {
                    return engineCode;
                }
            };
            EditorInfo mapped = new EditorInfo();
            answering.onCreateInputConnection(mapped);
            assertEquals(inputTypes[code - 1], mapped.inputType);
            assertEquals(actions[code - 1] | EditorInfo.IME_FLAG_NO_FULLSCREEN, mapped.imeOptions);
        }

        clearEngine();
        // Each connection call reaches the engine with its arguments, in call order. Waiting for
        // the last one is enough to see all five.
        connection.setComposingText("he", 1);
        connection.commitText("hello", 1);
        connection.setComposingRegion(0, 5);
        connection.deleteSurroundingText(1, 0);
        connection.finishComposingText();
        waitFor("nativeFinishComposingText()");
        assertEquals(Arrays.asList("nativeSetComposingText(\"he\", 1)", "nativeCommitText(\"hello\", 1)",
                "nativeSetComposingRegion(0, 5)", "nativeDeleteSurroundingText(1, 0)", "nativeFinishComposingText()"), nonUpdates());
    }

    @Test
    public void pasteMenuOffersClipboardTextAndSendsItToTheEngine() {
        startApp();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "pasted"));

        // The app's resource ids match com.shomi.phone.R, so either set finds the same menu and
        // item.
        assertEquals(Arrays.asList(R.drawable.ic_action_paste, R.menu.text, R.id.paste), Arrays.asList(
                com.shomi.phone.R.drawable.ic_action_paste, com.shomi.phone.R.menu.text, com.shomi.phone.R.id.paste));
        activity._showSelectionMenu(true);
        ActionMode mode = (ActionMode) field(activity, "mActionMode");
        assertEquals("Paste", mode.getMenu().findItem(R.id.paste).getTitle().toString());
        // Choosing Paste sends the clip text to the engine and closes the mode. With an empty
        // clipboard no mode opens at all.
        mode.getMenu().performIdentifierAction(R.id.paste, 0);
        waitFor("nativePasteText(\"pasted\")");
        assertNull(field(activity, "mActionMode"));

        activity._showSelectionMenu(true);
        assertNotNull(field(activity, "mActionMode"));
        activity._hideSelectionMenu();
        assertNull(field(activity, "mActionMode"));

        clipboard.clearPrimaryClip();
        activity._showSelectionMenu(true);
        assertNull(field(activity, "mActionMode"));
    }

    @Test
    public void windowFlagsSystemBarsOrientationAndNavigationOverlay() {
        startApp();
        activity.setStatusBarVisibility(true);
        // Showing the status bar leaves only FORCE_NOT_FULLSCREEN of the two flags, and hiding it
        // leaves only FULLSCREEN.
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
        activity.setStatusBarVisibility(false);
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));

        int fullscreen = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Modes 0 to 4 each add navigation flags to the same fullscreen base, and only mode 3 adds
        // IMMERSIVE.
        int[] expected = {fullscreen,
                fullscreen | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                fullscreen | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                fullscreen | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE,
                fullscreen | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION};
        for (int mode = 0; mode < expected.length; mode++) {
            call(activity, "_configureSystemBarVisibility", mode);
            assertEquals(expected[mode], activity.getWindow().getDecorView().getSystemUiVisibility());
        }

        activity._orientLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        activity._orientPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        assertEquals(false, call(activity, "_hasNavigationOverlayOnBottom"));
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        // A real display height 48 pixels taller than the usable height makes a bottom navigation
        // overlay count as present.
        display.setRealHeight(activity.getWindowManager().getDefaultDisplay().getHeight() + 48);
        assertEquals(true, call(activity, "_hasNavigationOverlayOnBottom"));
    }

    @Test
    public void backGoesToTheWebViewSessionThenTheEngineThenHome() {
        startApp();
        // With no web view session, Back is reported to the engine and also starts the home
        // screen.
        activity.onBackPressed();
        assertTrue(said("nativeOnBackButtonPressed()"));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // Once the web view runs, Back only posts message event 3 to it and starts no activity.
        call(field(activity, "mWebView"), "_startWebView");
        idle();
        clearEngine();
        activity.onBackPressed();
        assertEquals(Arrays.asList("nativePostWebViewMessageEvent(3)"), nonUpdates());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
