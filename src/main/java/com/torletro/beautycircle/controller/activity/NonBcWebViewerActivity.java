/*
 * A web viewer activity that reports the Bc feature as disabled.
 */
package com.torletro.beautycircle.controller.activity;

public class NonBcWebViewerActivity extends WebViewerActivity{
    @Override
    protected boolean isBcFeatureEnabled() {
        return false;
    }
}
