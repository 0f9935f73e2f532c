/*
 * Returns one random UUID string per install. The first getId call makes the UUID and saves it in
 * private SharedPreferences under "id", and every later call reads it back. The other two getters
 * return the same value.
 */
package com.torletro.uma;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The install's analytics id: made once at random and kept in the app's preferences.
 */
public final class UMAUniqueID {
    private UMAUniqueID() {
    }

    /**
     * Synchronized, so two first calls at once cannot each create a different id.
     */
    public static synchronized String getId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("UMA_UNIQUE_ID", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the preferences in memory hold the id at
            // once, so the next call reads the same value.
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    public static String getUMAID(Context context) {
        return getId(context);
    }

    public static String getUniqueId(Context context) {
        return getId(context);
    }
}
