package com.renvivel.utility;

import android.net.Uri;

import java.util.List;

/** Reads a deep link: its host, its first path segment as path, type, action and, when numeric, id, and its last as target. */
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
        // The link's last segment, such as the reaction key of ybc://engagement_list/<actKey>.
        result.target = segments.isEmpty() ? uri.getQueryParameter("target") : segments.get(segments.size() - 1);
        return result;
    }
}
