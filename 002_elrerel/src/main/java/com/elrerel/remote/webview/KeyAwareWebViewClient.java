/*
 * WebViewClient that can take key events away from the WebView while a flag is set, and that keeps
 * link navigation inside the same WebView. setOverrideKeyEvents toggles the flag that
 * shouldOverrideKeyEvent reads. The page lifecycle and error callbacks only call their superclass.
 */
package com.elrerel.remote.webview;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrerel.base.Logger;

public class KeyAwareWebViewClient extends WebViewClient {

    private static final String TAG = KeyAwareWebViewClient.class.getName();

    /**
     * Starts false, so keys get the default WebViewClient handling until
     * setOverrideKeyEvents(true) is called.
     */
    private boolean overrideKeyEvents = false;

    public void setOverrideKeyEvents(boolean shouldOverride) {
        this.overrideKeyEvents = shouldOverride;
    }

    /* (non-Javadoc)
     * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView, java.lang.String)
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
     */
    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebViewClient#onUnhandledKeyEvent(android.webkit.WebView, android.view.KeyEvent)
     */
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
    }

    /* (non-Javadoc)
     * @see android.webkit.WebViewClient#shouldOverrideKeyEvent(android.webkit.WebView, android.view.KeyEvent)
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        boolean retVal;
        // Returning true tells the WebView not to handle the key itself, leaving it to the host
        // application.
        if (overrideKeyEvents) {
            Logger.i(TAG,"shouldOverrideKeyEvent true");
            retVal = true;
        } else {
            Logger.i(TAG,"shouldOverrideKeyEvent false");
            retVal = super.shouldOverrideKeyEvent(view, event);
        }
        return retVal;
    }

    /* (non-Javadoc)
     * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Don't follow market links.
        if (!url.startsWith("market")) {
            // Any URL not beginning with "market" is loaded into this same view; URLs that begin
            // with "market" are not loaded at all.
            view.loadUrl(url);
        }
        // The method always returns true, so the WebView never loads the URL on its own and the
        // loadUrl above is the only navigation.
        return true;
    }
}
