package com.ixnevel.uswish.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixnevel.uswish.CYIGladiatorActivity;
import com.ixnevel.uswish.ShomiBootActivity;
import com.shomi.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric, doing the system's part and no more: it launches
 * ShomiBootActivity (from a VIEW intent when -Ddeeplink is given), follows the intent it starts to
 * CYIGladiatorActivity, delivers the native surface, runs the main looper until the boot
 * indicator is hidden, then takes the surface and the activity down again. The app's log lines
 * and the engine stand-in's lines go to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        // Installed at target SDK 22, the app holds the permissions its manifest asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String deepLink = System.getProperty("deeplink", "");
        Intent intent = deepLink.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        intent.setClass(RuntimeEnvironment.getApplication(), ShomiBootActivity.class);
        ActivityController<ShomiBootActivity> boot = Robolectric.buildActivity(ShomiBootActivity.class, intent).setup();

        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(boot.get()).getNextStartedActivity()) != null);
        System.out.println("Launcher: ShomiBootActivity started " + next[0]);

        ActivityController<CYIGladiatorActivity> engine = Robolectric.buildActivity(CYIGladiatorActivity.class, next[0]).setup();
        CYIGladiatorActivity activity = engine.get();
        SurfaceHolder holder = deliverSurface(activity, 1080, 1920);
        View splash = (View) activity.findViewById(R.id.activity_indicator).getParent();
        runUntil(() -> splash.getVisibility() == View.GONE);

        activity.surfaceDestroyed(holder);
        holder.getSurface().release();
        engine.pause().stop().destroy();
        boot.pause().stop().destroy();
        System.out.println("Launcher: finished");
    }

    /**
     * Hands the activity its surface as the system does: created, then changed to the given size.
     * Robolectric's SurfaceView holder has no Surface, so a valid one stands in for it.
     */
    public static SurfaceHolder deliverSurface(CYIGladiatorActivity activity, int width, int height) {
        SurfaceHolder viewHolder = activity.getSurfaceView().getHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(viewHolder, args));
        activity.surfaceCreated(holder);
        activity.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        return holder;
    }

    /** Runs the main looper, a frame at a time, while the engine thread works, until done or 20 s have passed. */
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
