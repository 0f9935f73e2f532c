package com.pf.common.utility;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class HtmlUtils {
    private HtmlUtils() {
    }

    /**
     * Plain text made ready for Html.fromHtml: its line breaks are kept as &lt;br&gt;.
     */
    public static String formatHtml(String text) {
        return text == null ? "" : text.replace("\r\n", "\n").replace("\n", "<br>");
    }

    /**
     * Null or with an empty text form.
     */
    public static boolean isEmpty(Uri uri) {
        return uri == null || TextUtils.isEmpty(uri.toString());
    }

    /**
     * The decoded query parameters of the URL, in their order; the last of a repeated name wins.
     */
    public static Map<String, String> parseParams(URL url) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    /**
     * The host of the URL, e.g. "www.example.com", or "example.com" without its "www.". Null for
     * a URL without a host.
     */
    public static String extractDomain(String url, boolean stripWww) {
        String host = Uri.parse(url).getHost();
        if (host != null && stripWww && host.toLowerCase(Locale.US).startsWith("www.")) {
            host = host.substring(4);
        }
        return host;
    }
}
