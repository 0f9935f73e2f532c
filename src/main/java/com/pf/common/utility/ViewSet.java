/*
 * Groups views so one call sets visibility, pressed or clickable on all of them, with each setter
 * returning this for chaining. Sets can be built from views, from any iterable, or from a mix of
 * ids, views and other sets resolved against an activity or dialog. Null views are skipped when a
 * set is built.
 */
package com.pf.common.utility;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Set of views that can be acted upon.
 */
public final class ViewSet implements Iterable<View> {

	/**
	 * Built from null, so it holds an empty set.
	 */
	public static final ViewSet EMPTY = new ViewSet(null);

	private final Iterable<View> views;

	public static ViewSet ofViews(View...views) {
		return ofIterable(Arrays.asList(views));
	}

	public static ViewSet ofIterable(Iterable<? extends View> views) {
		return new ViewSet(views);
	}

	public static ViewSet ofActivity(final Activity activity, Object... args) {
		return ofFinder(new ViewFinder() {
			@Override
			public View findView(int id) {
				return activity.findViewById(id);
			}
		}, args);
	}

	public static ViewSet ofDialog(final Dialog dialog, Object...args) {
		return ofFinder(new ViewFinder() {
			@Override
			public View findView(int id) {
				return dialog.findViewById(id);
			}
		}, args);
	}

	/**
	 * Each argument may be a Number (used as an id through intValue), a View, or a ViewSet, which
	 * is flattened in place; nulls are skipped, ids that find no view are dropped, and anything
	 * else throws IllegalArgumentException. Example: (5, v, null) gives the view for id 5 if
	 * found, then v.
	 */
	private static ViewSet ofFinder(ViewFinder finder, Object... args) {
		final List<View> resultList = new ArrayList<View>();
		for ( Object obj : args) {
			if ( obj != null ) {
				View v = null;
				if ( obj instanceof Number ) {
					v = finder.findView(((Number)obj).intValue());
				} else if ( obj instanceof View ) {
					v = (View)obj;
				} else if ( obj instanceof ViewSet ) {
					ViewSet vs = (ViewSet)obj;
					// The nested set's views are added at its position, keeping argument order.
					Iterables.addAll(resultList, vs.views);
				} else {
					throw new IllegalArgumentException("Invalid argument " + obj);
				}
				if (v != null) {
					resultList.add(v);
				}
			}
		}
		return ofIterable(resultList);
	}

	private interface ViewFinder {
		View findView(int id);
	}

	private ViewSet(Iterable<? extends View> views) {
		if (views == null) {
			this.views = Collections.emptySet();
		} else {
			this.views = Iterables.skipNulls(views);
		}
	}

	public ViewSet hide() {
		// GONE also frees the views' layout space, unlike INVISIBLE.
		return setVisibility(View.GONE);
	}

	public ViewSet setVisibility(int visibility) {
		for ( View view : views ) {
			view.setVisibility(visibility);
		}
		return this;
	}

	public ViewSet setPressed(boolean pressed) {
		for ( View view : views ) {
			view.setPressed(pressed);
		}
		return this;
	}

	public ViewSet setClickable(boolean clickable) {
		for ( View view : views ) {
			view.setClickable(clickable);
		}
		return this;
	}

	@Override
	public Iterator<View> iterator() {
		return views.iterator();
	}
}
