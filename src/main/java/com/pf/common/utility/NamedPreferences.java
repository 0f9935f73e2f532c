/*
 * Gives DelegatingPreferences the async wrapper for a private named preferences file, so reads see
 * staged writes at once and writes go to the background thread; the Context constructor ignores
 * its context.
 */
package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Based on a specific set of preferences. 
 */
public class NamedPreferences extends DelegatingPreferences {

	private final SharedPreferences prefs;
	
	@Deprecated
	public NamedPreferences(Context context, String prefsName) {
		this(prefsName);
	}
	
	public NamedPreferences(String prefsName) {
		this.prefs = AsyncSharedPreferences.open(prefsName);
	}

	@Override
	protected final SharedPreferences getPreferences() {
		return prefs;
	}

	@Override
	protected Object delegate() {
		return getPreferences();
	}

}
