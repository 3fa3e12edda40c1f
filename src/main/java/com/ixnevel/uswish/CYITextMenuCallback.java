/*
 * Offers an action-mode menu that pastes the clipboard's text into the engine. onCreateActionMode
 * reads the first clip item as text and inflates the menu only when that text is non-empty,
 * remembering the id of the menu's first item. A click on that item hands the saved text to the
 * activity and ends the mode, and onDestroyActionMode tells the activity to clear its action mode.
 */
package com.ixnevel.uswish;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.view.ActionMode;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

class CYITextMenuCallback implements ActionMode.Callback
{
    private static final String TAG = "CYITextMenuCallback";

    int mPasteId = 0;
    String mText = null;
    Context mContext = null;
    CYIActivity mActivity = null;

    public CYITextMenuCallback(CYIActivity activity ) {
        mContext = activity;
        mActivity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clip, empty text or failed inflation each returns false, which cancels the
        // action mode so no menu appears.
        if (clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null) {
                ClipData.Item item = clip.getItemAt(0);
                // coerceToText also turns URI or intent items into text; the value saved here is
                // what a later paste sends, even if the clipboard changes in between.
                mText = item.coerceToText(mContext).toString();
                if (mText.length() > 0) {
                    MenuInflater inflater = mode.getMenuInflater();
                    boolean inflated = true;
                    try {
                        inflater.inflate(R.menu.text, menu);
                    } catch (InflateException e) {
                        Log.e(TAG, "Could not inflate menu for resource id ["
                                + R.menu.text + "]");
                        inflated = false;
                    } finally {
                        if (inflated) {
                            // The paste item is taken to be the first entry of the inflated menu;
                            // its id is what onActionItemClicked compares against.
                            MenuItem pasteMenuItem = menu.getItem(0);
                            mPasteId = pasteMenuItem.getItemId();
                        }
                    }
                    return inflated;
                }
            }
        }

        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False means the menu built in onCreateActionMode is left unchanged.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == mPasteId) {
            mActivity.pasteText(mText);
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActivity.clearActionMode();
    }
}
