/*
 * Loads the key and value entries of an xml resource into a map cached per resource id, and
 * answers boolean lookups from that map. getBoolean calls setDefaults itself, so the first lookup
 * of a resource parses it and later lookups return early at the cache check.
 */
package com.renvivel.utility;

import android.content.res.XmlResourceParser;

import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remote config values. No remote config service is linked, so the values are the defaults of the given
 * xml resource (a defaultsMap of key/value entries); debuggable builds log what they read.
 */
public final class RemoteConfigUtils {
    private static final String TAG = "RemoteConfigUtils";
    private static final Map<Integer, Map<String, String>> DEFAULTS = new ConcurrentHashMap<>();

    private RemoteConfigUtils() {
    }

    public static void setDefaults(boolean debuggable, int xmlResId) {
        // Once a resource is cached it is not read again. A resource that failed to read is cached
        // too, holding whatever entries came before the error.
        if (DEFAULTS.containsKey(xmlResId)) {
            return;
        }
        Map<String, String> values = new ConcurrentHashMap<>();
        try (XmlResourceParser parser = PfCommon.getContext().getResources().getXml(xmlResId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    values.put(key, parser.getText().trim());
                    key = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the defaults: " + e);
        }
        if (debuggable) {
            Log.d(TAG, "defaults: " + values);
        }
        DEFAULTS.put(xmlResId, values);
    }

    public static boolean getBoolean(boolean debuggable, int xmlResId, String key, boolean defaultValue) {
        setDefaults(debuggable, xmlResId);
        String value = DEFAULTS.get(xmlResId).get(key);
        // Stored text other than true, in any letter case, reads as false rather than as
        // defaultValue. defaultValue is used only when the key is absent.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }
}
