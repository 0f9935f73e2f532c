package com.torletro.beautycircle.controller.activity;

import java.io.Serializable;

/** What a web page screen shows around its page. */
public class WebViewerConfig implements Serializable {
    /** Whether pull-to-refresh reloads the page. */
    public boolean enabled = true;
    public boolean showTitle = true;
    public boolean showHeader = true;
    public boolean showFooter = true;
    /** The screen's own kind of page, as a subclass numbers them. */
    public int mode;
}
