package com.renvivel.utility;

import android.net.Uri;

import java.util.List;

/** Reads a deep link: its host, and its first path segment as path, type, action and, when numeric, id. */
public class DeepLinkParser {

    public static class DeepLinkResult {
        public String host;
        public String path;
        public String type;
        public String action;
        public String target;
        public Long id;
    }

    public static DeepLinkResult parse(Uri uri) {
        DeepLinkResult result = new DeepLinkResult();
        result.host = uri.getHost() == null ? "" : uri.getHost();
        List<String> segments = uri.getPathSegments();
        if (!segments.isEmpty()) {
            result.path = result.type = result.action = segments.get(0);
            try {
                result.id = Long.parseLong(segments.get(0));
            } catch (NumberFormatException e) {
                result.id = null;
            }
        }
        result.target = segments.size() > 1 ? segments.get(1) : uri.getQueryParameter("target");
        return result;
    }
}
