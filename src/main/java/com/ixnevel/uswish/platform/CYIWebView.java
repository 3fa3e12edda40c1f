/*
 * Hosts a WebView inside a parent layout for native code, and reports page loads, load errors and
 * back-press dismissal through native callbacks. The constructor builds the view hidden and calls
 * nativeSetup. After that, _startWebView attaches the view to the parent, _loadUrl or _loadHtml
 * fill it, _showWebView and _hideWebView toggle it, and _stopWebView detaches it. The start, stop,
 * show, hide, load and clear steps are posted to the parent layout's queue, so they run later and
 * in call order on that queue's thread. bWebViewInProgress is set by the start step and cleared by
 * the stop step, and it decides whether HandleBack consumes a back press.
 */
package com.ixnevel.uswish.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//Popup is fixed size, no resize programmed: it fills the whole parent layout.
public class CYIWebView {

    /**
     * Native code receives these ordinals, so the order matters: LOAD_STARTED is 0 and DISMISSED
     * is 3.
     */
    enum WebViewEvent {LOAD_STARTED, LOAD_FINISHED, LOAD_ERROR, DISMISSED}

    /**
     * Holds the URL last reported as finished. Each page start resets it to empty, so the next
     * finish is reported again.
     */
    private String sLastResponseUrl;
    private boolean bWebViewInProgress = false;

    // Reports page load events and urls to the native side.
    private final WebViewClient m_WebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            sLastResponseUrl = "";
            nativeSetLastRequestUrl(url);
            nativePostWebViewMessageEvent(WebViewEvent.LOAD_STARTED.ordinal());

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Repeated finish callbacks for the same URL after one start are dropped, so native
            // code gets a single LOAD_FINISHED for that URL.
            if (!sLastResponseUrl.equals(url)){
                sLastResponseUrl = url;
                nativeSetLastRequestUrl(url);
                nativePostWebViewMessageEvent(WebViewEvent.LOAD_FINISHED.ordinal());
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            // On an error, the last request URL passed to native code is the failing URL, not the
            // page URL.
            nativeSetLastRequestUrl(failingUrl);
            nativePostWebViewMessageEvent(WebViewEvent.LOAD_ERROR.ordinal());

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    };

    private ViewGroup mParentLayout;
    private WebView mWebView = null;

    public CYIWebView(Context context, ViewGroup parentLayout){

        mParentLayout = parentLayout;

        if (mWebView == null) {
            mWebView = new WebView(context);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // LOAD_NO_CACHE makes every load skip the HTTP cache.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.setWebViewClient(m_WebViewClient);
            // The view starts hidden and is made visible only by the start step, when native state
            // says so, or by _showWebView.
            mWebView.setVisibility(View.GONE);

            nativeSetup();
        }

    }

    public boolean HandleBack(){
        boolean bPerform = false;

        // Returns true and consumes the back press only after a posted start has run and before a
        // posted stop has run; native code then gets DISMISSED.
        if (bWebViewInProgress) {
            bPerform = true;
            nativePostWebViewMessageEvent(WebViewEvent.DISMISSED.ordinal());
        }

        return (bPerform);
    }

    void _startWebView() {
        // The flag and the view changes happen after this method returns, once the parent's queue
        // runs the task.
        mParentLayout.post(new Runnable() {
            @Override
            public void run() {

                bWebViewInProgress = true;

                // If the view is already attached, it is not added again (a second addView would
                // throw), and its visibility is left as it was.
                if (mParentLayout.indexOfChild(mWebView) < 0) {
                    mParentLayout.addView(mWebView);
                    mParentLayout.bringChildToFront(mWebView);

                    // The initial visibility comes from native state, not from earlier
                    // _showWebView calls.
                    if (nativeIsWebViewVisible()){
                        mWebView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mWebView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    void _stopWebView() {
        mParentLayout.post(new Runnable() {
            @Override
            public void run() {

                mParentLayout.removeView(mWebView);
                mWebView.setVisibility(View.GONE);
                // Clears the page on display before a later start reuses the same view.
                mWebView.clearView();
                bWebViewInProgress = false;
            }
        });
    }

    void _showWebView() {
        mParentLayout.post(new Runnable() {
            @Override
            public void run() {
                mWebView.setVisibility(View.VISIBLE);
            }
        });
    }

    void _hideWebView() {
        mParentLayout.post(new Runnable() {
            @Override
            public void run() {
                mWebView.setVisibility(View.GONE);
            }
        });

        // This call runs at once on the calling thread, unlike the posted hide, and uses the
        // view's current window token.
        _hideKeyboard();
    }

    void _loadUrl(final String url) {
        mParentLayout.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    void _loadHtml(final String html) {
        mParentLayout.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        });
    }

    private void _hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mWebView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
    }

    private void _clearData() {
        mParentLayout.post(new Runnable() {
            @Override
            public void run() {
                CookieSyncManager.createInstance(mWebView.getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                // Passing true also deletes the cache files on disk, not only the in-memory cache.
                mWebView.clearCache(true);
            }
        });
    }

    /** Returns true if the native webview is on a visible state. */
    private native boolean nativeIsWebViewVisible();

    /** Notify native interface when an event occurred with the web view.
     * @param event Event type (see WebViewEvent enum type).
     */
    private native void nativePostWebViewMessageEvent(int event);

    /**
     * Setup initial data
     */
    private native void nativeSetup();

    /**
     * Passes the last requested url to the native interface.
     * @param sUrl url string.
     */
    private native void nativeSetLastRequestUrl(String sUrl);
}
