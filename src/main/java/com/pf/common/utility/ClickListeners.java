/*
 * Finds each id in the activity, gives every view found the same click listener and returns those
 * views in id order; ids with no view are skipped, and a null activity gives null instead of an
 * empty collection.
 */
package com.pf.common.utility;

import android.app.Activity;
import android.view.View;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ClickListeners {

	public static Collection<View> setClickListeners(final Activity activity, final View.OnClickListener listener, final int... ids) {
		if (activity == null) {
			return null;
		} else {
			final Collection<View> views = new LinkedHashSet<View>();
			for (final int id : ids) {
				final View v = activity.findViewById(id);
				if (v != null) {
					v.setOnClickListener(listener);
					views.add(v);
				}
			}
			return views;
		}
	}

}
