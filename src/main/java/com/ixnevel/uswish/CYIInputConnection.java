/*
 * Forwards soft-keyboard editing calls for the engine surface into native code. Each override puts
 * a task on the normal-priority engine queue, where the surface thread later calls the matching
 * native method, and then delegates straight to BaseInputConnection so the platform's own editable
 * and return value stay in step. The native call therefore runs after the super call has returned,
 * on another thread, in the same order the calls were posted.
 */
package com.ixnevel.uswish;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class CYIInputConnection extends BaseInputConnection {
    private final static String TAG = "CYIInputConnection";

    private CYISurfaceView surfaceView = null;

    /**
     * targetView must be a CYISurfaceView or the cast throws ClassCastException;
     * CYISurfaceView.onCreateInputConnection passes itself with fullEditor true.
     */
    public CYIInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
        surfaceView = (CYISurfaceView) targetView;
    }

    @Override
    public boolean commitText(final CharSequence text, final int newCursorPosition) {
        // The parameters are final so the task can capture them; toString runs on the engine
        // thread when the queued task executes, not here.
        CYISurfaceView.postToEngineQueue(new Runnable() {
            public void run() {
                nativeCommitText(text.toString(), newCursorPosition);
            }
        });
        // The result comes from the base class, not from native code, which has not run yet at
        // this point.
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
        CYISurfaceView.postToEngineQueue(new Runnable() {
            public void run() {
                nativeDeleteSurroundingText(beforeLength, afterLength);
            }
        });
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean finishComposingText() {
        CYISurfaceView.postToEngineQueue(new Runnable() {
            public void run() {
                nativeFinishComposingText();
            }
        });
        return super.finishComposingText();
    }

    @Override
    public boolean setComposingText(final CharSequence text, final int newCursorPosition) {
        CYISurfaceView.postToEngineQueue(new Runnable() {
            public void run() {
                nativeSetComposingText(text.toString(), newCursorPosition);
            }
        });
        return super.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingRegion(final int start, final int end) {
        CYISurfaceView.postToEngineQueue(new Runnable() {
            public void run() {
                nativeSetComposingRegion(start, end);
            }
        });
        // Like every override here, native handling is deferred while the base class updates its
        // region at once.
        return super.setComposingRegion(start, end);
    }

    native void nativeSetComposingText(String text, int cursorPosition);
    native void nativeCommitText(String text, int cursorPosition);
    native void nativeSetComposingRegion(int start, int end);
    native void nativeDeleteSurroundingText(int leftLength, int rightLength);
    native void nativeFinishComposingText();
    native void nativeOnKeyEvent(int keyCode, int unicode, int action, boolean shiftOn, boolean altOn, boolean ctrlOn, boolean metaOn);

}
