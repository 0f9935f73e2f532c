/*
 * Frees cache space in two ways. One is a one-time background wipe of the app's internal and
 * external cache directories, guarded by a persisted flag. The other clears Glide's memory cache
 * between two free-memory readings.
 */
package com.torletro.beautycircle;

import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.pf.common.PfCommon;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.NamedPreferences;

import java.util.Locale;

public class CacheMaintenance {

    public static void clearLegacyCache() {
        AsyncTask.execute(new Runnable() {
        @Override
        public void run() {
            NamedPreferences p = BeautyCirclePreferences.getInstance();
            // The flag is set only after the deletes, so if the internal cache delete throws, the
            // wipe runs again on the next call.
            if (!p.getBoolean("LegacyCacheCleared", false)) {
                FileUtils2.delete(PfCommon.getContext().getCacheDir());
                try {
                    // A failure here is only logged, so the flag is still stored.
                    FileUtils2.delete(PfCommon.getContext().getExternalCacheDir());
                } catch (Exception e) {
                    Log.e(e);
                }
                p.putBoolean("LegacyCacheCleared", true);
            }
        }
        });
    }

    /**
     * Logs free memory before and after releasing the image loader's memory.
     */
    public static void logMemoryUsage()  {
        long freeSizeBefore = Runtime.getRuntime().freeMemory();
        // Glide requires clearMemory to be called on the main thread.
        Glide.get(PfCommon.getContext()).clearMemory();
        Log.info(String.format(Locale.US, "Memory Total: %,d, Free Before: %,d, Free After: %,d",
                Runtime.getRuntime().totalMemory(),
                freeSizeBefore,
                Runtime.getRuntime().freeMemory()));
    }

}
