package com.renvivel.ycf.utility;

import com.pf.common.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads JSON files and optional numbers out of JSON objects.
 */
public enum JsonFileReader {
    ;

    private static final String TAG = "JsonFileReader";

    /** The parsed file, or null when it is missing or not JSON. */
    public static JSONObject readJsonFile(String path) {
        final File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            final byte[] data = new byte[(int) file.length()];
            int read = 0;
            for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; ) {
                read += n;
            }
            return new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "readJsonFile " + path, e);
            return null;
        }
    }

    /** The value, or 0 when the key is missing or not a number. */
    public static int getInt(JSONObject obj, String key) {
        return obj.optInt(key, 0);
    }

    /** The value, or 0 when the key is missing or not a number. */
    public static long getLong(JSONObject obj, String key) {
        return obj.optLong(key, 0);
    }
}
