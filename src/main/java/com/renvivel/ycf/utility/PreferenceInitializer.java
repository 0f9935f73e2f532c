/*
 * Runs four static calls on preference and cache classes in a fixed order, ignoring any values
 * they return; the last call is CacheConfig.clearAll.
 */
package com.renvivel.ycf.utility;

import com.renvivel.ycf.cache.CacheConfig;
import com.renvivel.ycf.consultation.ConsultationPreference;
import com.renvivel.ycf.funcam.FunStickerPreferences;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;

public final class PreferenceInitializer
{
    public static void initPreferences()
    {
        PreferenceHelper.isEmpty();
        FunStickerPreferences.isCachedTidsSet();
        ConsultationPreference.isConfigured();
        CacheConfig.clearAll();
    }
}
