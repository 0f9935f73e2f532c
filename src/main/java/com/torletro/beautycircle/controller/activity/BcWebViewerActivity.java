package com.torletro.beautycircle.controller.activity;

/**
 * WebViewerActivity that only switches the viewer to full-screen mode.
 */
public class BcWebViewerActivity extends WebViewerActivity {

    @Override
    protected boolean isFullScreen() {
        return true;
    }
}
