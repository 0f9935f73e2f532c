/*
 * Base for handlers bound to one scheme and host: handle calls onMatch only when both match
 * exactly, case-sensitively, and returns whether it did.
 */
package com.torletro.beautycircle.utility.js;

import android.net.Uri;

public abstract class UrlHandler {
    private final String scheme;
    private final String host;

    protected UrlHandler(String scheme, String host) {
        this.scheme = scheme;
        this.host = host;
    }

    public boolean handle(Uri url) {
        if (matches(url)) {
            onMatch(url);
            return true;
        } else {
            return false;
        }
    }

    private boolean matches(Uri url) {
        String scheme = url.getScheme();
        String host = url.getHost();
        // A Uri with no scheme or host returns null there, which never equals, so it does not
        // match; the constructor arguments must be non-null.
        return this.scheme.equals(scheme) && this.host.equals(host);
    }

    protected abstract void onMatch(Uri url);
}
