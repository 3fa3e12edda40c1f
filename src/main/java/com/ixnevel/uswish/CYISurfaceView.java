/*
 * Hosts the engine's drawing surface and routes input into native code. Key and touch events
 * arrive on the UI thread and go straight to native methods through the attached CYISurfaceThread,
 * while soft-keyboard edits and pastes become Runnables in two static queues. The thread's loop
 * takes one task per pass, high priority first, once the surface is marked ready and the static
 * pause flag is clear. A thread must be attached with setThread before input arrives, and
 * setRunning(true) must come before it is started or run() exits at once.
 */
package com.ixnevel.uswish;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class CYISurfaceView extends SurfaceView {

    /**
     * Chooses which static queue postToEngineQueue adds to; any High task is polled before every
     * Normal task.
     */
    public enum EnginePriority {
        High,
        Normal
    }

    private static final String  LOG_TAG = "CYISurfaceView";
    private CYISurfaceThread mSurfaceThread;

    /**
     * All three constructors go through initView, which makes the view focusable so it can receive
     * key events and the soft keyboard.
     */
    public CYISurfaceView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public CYISurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public CYISurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }
    
    /**
     * Monitor that runQueue notifies after a pass leaves both queues empty; processEngineQueue
     * waits on it.
     */
    static final Object mNotifyEmpty = new Object();
    /**
     * Guards mPaused: the surface thread waits on this monitor while paused, and resume wakes it.
     */
    static final Object mNotifyPaused = new Object();

    /**
     * Static, so it pauses every surface thread; volatile so isPaused and the unsynchronized read
     * in processEngineQueue see the latest value.
     */
    private static volatile boolean mPaused = false;

    public static boolean isPaused() {
        return mPaused;
    }

    /**
     * Only sets the flag; the surface thread sees it at the top of its next pass, so a task
     * already running finishes first.
     */
    public static void pause() {
        synchronized(mNotifyPaused) {
            mPaused = true;
        }
        
    }

    /**
     * notifyAll is done under the same monitor as the thread's wait loop, so a waiting thread
     * cannot miss the change.
     */
    public static void resume() {
        synchronized(mNotifyPaused) {
            mPaused = false;
            mNotifyPaused.notifyAll();
        }
    }

    /**
     * Both queues are posted to and polled under mUpdateQueueLock, and are concurrent so that the
     * engine thread may read their sizes without it. The priority queue is always polled first.
     */
    private static Deque<Runnable> mUpdateQueue = new ConcurrentLinkedDeque<Runnable>();
    private static Deque<Runnable> mPriorityUpdateQueue = new ConcurrentLinkedDeque<Runnable>();
    private static Object mUpdateQueueLock = new Object();

    
    native void nativePasteText(String text);

    /**
     * Defers nativePasteText to the engine thread at normal priority, behind any keyboard edits
     * already queued.
     */
    public void pasteText(final String text) {
        postToEngineQueue(new Runnable() {
            public void run() {
                nativePasteText(text);
            }
        });
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Map the engine's input type codes to Android input types
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        // The default set just above stays for any code outside 1 to 5, e.g. 0 keeps
        // TYPE_CLASS_TEXT; these native queries run on the UI thread, not through the queue.
        int inputType = nativeGetInputType();
        if (inputType == 1) {
            outAttrs.inputType = InputType.TYPE_CLASS_PHONE;
        } else if (inputType == 2) {
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        } else if (inputType == 3) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if (inputType == 4) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        } else if (inputType == 5) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        // Map the engine's action codes to IME actions
        int actionType = nativeGetActionType();
        // Codes outside 1 to 4 add no action; the chosen action is ORed into whatever imeOptions
        // already held.
        if (actionType == 1) {
            outAttrs.imeOptions |=  EditorInfo.IME_ACTION_GO;
        } else if (actionType == 2) {
            outAttrs.imeOptions |=  EditorInfo.IME_ACTION_SEARCH;
        } else if (actionType == 3) {
            outAttrs.imeOptions |=  EditorInfo.IME_ACTION_NEXT;
        } else if (actionType == 4) {
            outAttrs.imeOptions |=  EditorInfo.IME_ACTION_DONE;
        }
        // Keeps the keyboard from switching to the full-screen extract editor, so the engine
        // surface stays visible while typing.
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
        // A new connection is built each time the keyboard binds, so input and action types are
        // re-read from the engine every time.
        return new CYIInputConnection(this, true);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true tells the framework this view accepts text input, so a soft keyboard can
        // be shown for it.
        return true;
    }

    /**
     * This form always uses the normal queue; keyboard edits and pastes come through here.
     */
    public static void postToEngineQueue(Runnable run) {
        synchronized(mUpdateQueueLock) {
            mUpdateQueue.add(run);
        }
    }

    public static void postToEngineQueue(Runnable run, EnginePriority priority) {
        synchronized(mUpdateQueueLock) {
            if (priority == EnginePriority.High) {
                mPriorityUpdateQueue.add(run);
            } else {
                mUpdateQueue.add(run);
            }
        }
    }

    /**
     *  Will queue a high priority thread and wait until it finishes executing. WARNING: this may stall the main thread
     * @param run
     */
    public static void processEngineQueue(Runnable run) {
        // Saved so a caller that had paused the engine finds it paused again after the wait.
        boolean oldPause = mPaused;
        if (mPaused) {
            // Without resuming, the surface thread would stay blocked on mNotifyPaused and the
            // wait below would not return.
            resume();
        }
        try {
            // The task is posted while holding mNotifyEmpty, and the surface thread must take the
            // same monitor to notify, so the notification cannot come before wait releases it. The
            // wait ends when a pass leaves both queues empty, which may be after other queued
            // tasks as well as run.
            synchronized(mNotifyEmpty) {
                postToEngineQueue(run, EnginePriority.High);
                mNotifyEmpty.wait();
            }
        } catch (InterruptedException e) {
            // After an interrupt the method carries on, so the task may still be pending when it
            // returns.
            Log.e(LOG_TAG, "Interrupted during engine queue processing");
        }
        if (oldPause) {
            pause();
        }
    }


    /**
     * Read by doTouchEvent on each event; when false only pointer id 0 is forwarded.
     */
    private boolean mMultiTouchEnabled = true;
    
    public void setMultiTouchEnabled(boolean multiTouch) {
	mMultiTouchEnabled = multiTouch;
    }

    public boolean isMultiTouchEnabled() {
        return mMultiTouchEnabled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // mSurfaceThread must have been set through setThread; the key, pre-IME and touch handlers
        // all use it.
        return mSurfaceThread.doKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mSurfaceThread.doKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        return mSurfaceThread.doKeyPreIme(keyCode, event);
    }

    /**
     * Values passed as the action argument of nativeOnKeyEvent.
     */
    private static final int YI_KEY_DOWN = 0;
    private static final int YI_KEY_UP = 1;
    private static final int YI_KEY_INPUT = 2;

    /**
     * Touch action codes for nativeOnTouchEvent; the platform's several down, up and cancel
     * actions are collapsed onto these three.
     */
    private static final int YI_ACTION_DOWN = 0;
    private static final int YI_ACTION_UP = 1;
    private static final int YI_ACTION_MOVE = 2;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mSurfaceThread.doTouchEvent(event);
    }

    public CYISurfaceThread getThread() {
        return mSurfaceThread;
    }

    public void setThread(CYISurfaceThread thread) {
        mSurfaceThread = thread;
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        setFocusable(true);
    }

    native void nativeOnTouchEvent(float x, float y, int pointerId, int action);
    native int nativeGetInputType();
    native int nativeGetActionType();
    native void nativeOnKeyEvent(int keyCode, int unicode, int action, boolean shiftOn, boolean altOn, boolean ctrlOn, boolean metaOn);
    native boolean nativeBackKeyPressedPreIME();

    /**
     * Inner class so its handlers can call the enclosing view's native methods and read
     * mMultiTouchEnabled; the queues and pause flag it reads are static and shared by every
     * instance.
     */
    public class CYISurfaceThread extends Thread {

        /**
         * Loop condition: set true before start(), and set false to let run() exit after the
         * current pass.
         */
        private volatile boolean mSurfaceThreadRunning = false;
        /**
         * Until this is set, the loop sleeps in 200 ms steps and posted tasks build up in the
         * queues.
         */
        private volatile boolean mSurfaceReady = false;
        private Object mSurfaceReadyLock = new Object();

        @Override
        public void run() {
            while(mSurfaceThreadRunning) {

                // Block while the engine is paused
                synchronized (mNotifyPaused) {
                    // A while loop, so a spurious wakeup or an interrupt rechecks the flag rather
                    // than carrying on while paused.
                    while (mPaused) {
                        try {
                            mNotifyPaused.wait();
                        } catch (InterruptedException e) {
                            Log.e(LOG_TAG, "Surface thread has been interrupted");
                        }
                    }
                }
                
                // Each ready pass runs at most one task and then rechecks running and pause, so a
                // pause takes effect between tasks.
                if (mSurfaceReady) {
                    runQueue();
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) { }
                }
            }
        }

        public boolean isSurfaceReady() {
            return mSurfaceReady;
        }

        public boolean isRunning() {
            return mSurfaceThreadRunning;
        }

        public void setRunning(boolean running) {
            mSurfaceThreadRunning = running;
        }

        public void setSurfaceReady(boolean isReady) {
            mSurfaceReady = isReady;
        }

        boolean doKeyDown(int keycode, KeyEvent event) {
            boolean bResult = false;

            // Back is left out here and in doKeyUp; it reaches native code only through
            // doKeyPreIme. Returning false leaves the event unhandled, so the framework's default
            // handling goes on.
            if (keycode != KeyEvent.KEYCODE_BACK) {
                onKeyEvent(keycode, event, YI_KEY_DOWN);
            }

            return bResult;
        }

        boolean doKeyUp(int keycode, KeyEvent event) {
            boolean bResult = false;

            if (keycode == KeyEvent.KEYCODE_BACK ) {
                // Back is handled in doKeyPreIme
            } else {
                onKeyEvent(keycode, event, YI_KEY_UP);
            }

            return bResult;
        }

        boolean doKeyPreIme(int keycode, KeyEvent event) {
            boolean bResult = false;

            // Only the up action of Back is forwarded, before the keyboard sees it; if native code
            // returns true the event is consumed there.
            if (keycode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                bResult = nativeBackKeyPressedPreIME();

            }

            return bResult;
        }

        private void onKeyEvent(int keycode, KeyEvent event, int action) {
            int metaState = event.getMetaState();

            // Using the event's own meta state applies Shift or Alt, e.g. the A key with Shift
            // gives 'A'; keys with no character give 0. Ctrl and Meta are always reported as
            // false.
            int character = event.getUnicodeChar(metaState);
            boolean shiftPressed = event.isShiftPressed();
            boolean ctrlPressed = false;
            boolean altPressed = event.isAltPressed();
            boolean metaPressed = false;
            nativeOnKeyEvent(keycode, character, action, shiftPressed, altPressed, ctrlPressed, metaPressed);
        }

        public boolean doTouchEvent(MotionEvent event) {
            // The masked action drops the pointer-index bits so POINTER_DOWN and POINTER_UP match
            // the cases below; the pointer comes from getActionIndex.
            final int action = event.getActionMasked();

            switch(action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:{
                    int index = event.getActionIndex();
                    final float touched_x = event.getX(index);
                    final float touched_y = event.getY(index);
                    int pointerID = event.getPointerId(index);
                    // && binds tighter than ||, so any id passes when multi-touch is on and only
                    // id 0 when it is off, e.g. a second finger with id 1 is dropped.
                    if( pointerID >= 0 && mMultiTouchEnabled == true || pointerID == 0 && mMultiTouchEnabled == false ) {
                        nativeOnTouchEvent(touched_x, touched_y, pointerID, YI_ACTION_DOWN);
                    }
                    break;
                }
                // Outside, cancel and up all map to YI_ACTION_UP, so native code releases the
                // pointer in each case.
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:{
                    int index = event.getActionIndex();
                    final float touched_x = event.getX(index);
                    final float touched_y = event.getY(index);
                    int pointerID = event.getPointerId(index);
                    if( pointerID >= 0 && mMultiTouchEnabled == true || pointerID == 0 && mMultiTouchEnabled == false ) {
                        nativeOnTouchEvent(touched_x, touched_y, pointerID, YI_ACTION_UP);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:{
                    int pointerCount = event.getPointerCount();
                    // With multi-touch off, only the first pointer index in the event is reported, and
                    // only while it is pointer id 0, whose down was forwarded.
                    if( mMultiTouchEnabled == false ) pointerCount = 1;
                    for(int i=0; i<pointerCount; i++) {
                        final float touched_x = event.getX(i);
                        final float touched_y = event.getY(i);
                        int pointerID = event.getPointerId(i);
                        if( mMultiTouchEnabled == true || pointerID == 0 ) {
                            nativeOnTouchEvent(touched_x, touched_y, pointerID, YI_ACTION_MOVE);
                        }
                    }
                    break;
                }
            }
            // Always claims the event, so the view keeps receiving the rest of the gesture.
            return true;
        }

        private void runQueue() {

            // Sizes are read without the lock, which the concurrent deques allow; the poll below
            // rechecks emptiness under the lock.
            if (mUpdateQueue.size() > 0 || mPriorityUpdateQueue.size() > 0) {
                Runnable r = null;
                synchronized(mUpdateQueueLock) {
                    /* poll: "null if this deque is empty" */
                    r = mPriorityUpdateQueue.poll();
                    if (r == null)
                        r = mUpdateQueue.poll();
                }
                        
                if (r!=null) {
                    // Runs outside mUpdateQueueLock so posters on other threads are not held up
                    // while a task executes.
                    r.run();
                }
                
                /* notify that queue is empty */
                if (mPriorityUpdateQueue.size() == 0 && mUpdateQueue.size() == 0) {
                    // The check comes after the task ran, so a task that posts more work delays
                    // this wake-up; notifyAll wakes every waiting processEngineQueue caller.
                    synchronized(mNotifyEmpty) {
                        mNotifyEmpty.notifyAll();
                    }
                }
            }
        }
    }

}
