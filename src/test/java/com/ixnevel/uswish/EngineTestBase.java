package com.ixnevel.uswish;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixnevel.uswish.start.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as Android and the engine drive it: the engine stand-in's lines are captured from
 * System.out, and the engine's calls into Java are made by name, whatever their access.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    private final List<String> engineLines = new ArrayList<String>();
    private PrintStream originalOut;
    protected ActivityController<CYIGladiatorActivity> controller;
    protected CYIGladiatorActivity activity;
    protected SurfaceHolder holder;

    @Before
    public void captureEngine() {
        originalOut = System.out;
        System.setOut(new PrintStream(originalOut, true) {
            @Override
            public void println(String line) {
                synchronized (engineLines) {
                    engineLines.add(line);
                }
                super.println(line);
            }
        });
    }

    @After
    public void stopApp() {
        if (activity != null && !activity.isDestroyed()) {
            if (holder != null) {
                activity.surfaceDestroyed(holder);
            }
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
        controller = savedState == null ? controller.setup() : controller.setup(savedState);
        activity = controller.get();
        holder = Launcher.deliverSurface(activity, 1080, 1920);
        runUntil(() -> splash().getVisibility() == View.GONE);
        return activity;
    }

    protected View splash() {
        return (View) activity.findViewById(com.shomi.phone.R.id.activity_indicator).getParent();
    }

    protected List<String> engine() {
        synchronized (engineLines) {
            return new ArrayList<String>(engineLines);
        }
    }

    protected void clearEngine() {
        synchronized (engineLines) {
            engineLines.clear();
        }
    }

    protected int count(String line) {
        int n = 0;
        for (String said : engine()) {
            if (said.equals(line)) {
                n++;
            }
        }
        return n;
    }

    protected boolean said(String prefix) {
        for (String said : engine()) {
            if (said.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    protected void waitFor(String prefix) {
        runUntil(() -> said(prefix));
    }

    protected static void runUntil(java.util.function.BooleanSupplier done) {
        Launcher.runUntil(done);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method by name and argument count, as the engine does through JNI. */
    protected static Object call(Object target, String name, Object... args) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("No method " + name);
    }

    protected static Object field(Object target, String name) {
        try {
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
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("No field " + name);
    }
}
