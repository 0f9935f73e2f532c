/*
 * Holds JavaScript payloads for a WebView until setReady is called, then runs them on the main
 * thread. ready is a one-shot future, so callbacks added before setReady wait for it and later
 * ones run right away. closed is checked both at dispatch and when the callback fires, so close
 * also drops payloads still waiting, and nothing resets it.
 */
package com.torletro.beautycircle.utility.js;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Log;

/**
 * Send JavaScript events into WebView. If WebView is not ready, the sending will be deferred.
 */
public final class JsEventHandler {
    /**
     * JavaScript payload generator.
     */
    public interface JsPayload {
        /**
         * @return URL like "javascript:l$.foo();" And it is passed to WebView#loadUrl() or
         * evaluateJavascript() if API 19 is available.
         */
        String toJavascript();
    }

    private final WebView                 webView;
    /**
     * Once set, the future stays done; further set calls have no effect.
     */
    private final SettableFuture<Boolean> ready = SettableFuture.create();
    /**
     * Volatile because close may run on another thread while the callback reads it on the main
     * thread.
     */
    private volatile boolean closed;

    public JsEventHandler(WebView webView) {
        this.webView = ObjectUtils.requireNonNullWithMessage(webView, "webView can't be null");
    }

    public void setReady() {
        ready.set(true);
    }

    public void close() {
        closed = true;
    }

    public void dispatch(JsPayload jsPayload) {
        if (closed)
            return;

        FutureCallbacks.addCallback(ready, new AbstractFutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Checked again because close may be called after dispatch but before setReady
                // releases the callback.
                if (closed)
                    return;

                // KITKAT is API 19; older versions run the payload by loading its javascript: URL
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(jsPayload.toJavascript(), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.debug("JSEventHandler", "javascript event " + jsPayload + " return " + value);
                        }
                    });
                } else {
                    webView.loadUrl(jsPayload.toJavascript());
                }
            }
        }, CallingThread.MAIN);
    }
}
