/*
 * Subtypes of SharedPreferences and its Editor that add no members.
 */
package com.pf.common.utility;

import android.content.SharedPreferences;

/**
 * Extension of {@link SharedPreferences}.
 */
public interface SharedPrefs extends SharedPreferences {

    interface PrefsEditor extends SharedPreferences.Editor {

    }

}
