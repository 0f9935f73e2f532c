/*
 * Throttles clicks across every listener wrapped by one instance. Each wrapped click calls
 * tryAcquire: if no throttle is running, the click runs and a throttle starts; otherwise the click
 * is dropped. Any click, even a dropped one, restarts the window, and a main-looper message
 * re-enables views and ends the throttle once the window passes with no clicks. Starting a
 * throttle disables the tracked views other than the clicked one.
 */
package com.pf.common.utility;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.util.weak.collect.IdentityWeakMap;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Class to make it simple to handle throttling clicks. Example:
 * <pre>
 * final ClickThrottle throttle = new ClickThrottle();
 * ...
 * button.setOnClickListener(throttle.throttle(new OnClickListener() ... 
 * </pre>
 * Just supply a throttle to any of the {@link View} listeners.
 */
public final class ClickThrottle { 

	public interface ThrottleOwner {
		ClickThrottle getThrottle();
	}

	/**
	 * Window in ms for the running throttle; only the listener that starts a throttle sets it, so
	 * listeners with other timeouts don't change it mid-throttle.
	 */
	private long intervalMs = 400L;
	/**
	 * The re-enable message is scheduled only while this is zero.
	 */
	private int pendingCount;
	private boolean throttling;

	private final Set<View> trackedViews = Collections.newSetFromMap(new IdentityWeakMap<View,Boolean>());
	/**
	 * Holds only the views this class disabled, so reenableAll doesn't enable views that were
	 * already disabled by others.
	 */
	private final Set<View> disabledViews = Collections.newSetFromMap(new IdentityWeakMap<View,Boolean>());

	/**
	 * Wraps the listener with the default 400 ms throttle.
	 */
	public View.OnClickListener throttle(OnClickListener listener) {
		return throttle(400L, TimeUnit.MILLISECONDS, listener);
	}

	public View.OnClickListener throttle(long interval, TimeUnit unit, OnClickListener listener) {
		// The interval is converted once, e.g. 1 SECONDS becomes 1000 ms.
		return new ThrottledClickListener(listener, unit.toMillis(interval));
 	}

	public View.OnLongClickListener throttleLongClick(OnLongClickListener listener) {
		return throttleLongClick(400L, TimeUnit.MILLISECONDS, listener);
	}

	public View.OnLongClickListener throttleLongClick(long interval, TimeUnit unit, OnLongClickListener listener) {
		return new ThrottledLongClickListener(listener, unit.toMillis(interval));
 	}

	public AdapterView.OnItemClickListener throttleItemClick(OnItemClickListener listener) {
		return throttleItemClick(400L, TimeUnit.MILLISECONDS, listener);
	}

	public AdapterView.OnItemClickListener throttleItemClick(long interval, TimeUnit unit, OnItemClickListener listener) {
		return new ThrottledItemClickListener(listener, unit.toMillis(interval));
 	}

	public boolean isThrottling() {
		return throttling;
	}

	public void reset() {
		// Despite the name, this starts a throttle with no excluded view and restarts the window,
		// rather than ending one.
		markUsed(null);
	}

	/** Starts throttling for the view; returns whether throttling was already active. */
	public boolean tryAcquire(long timeout, TimeUnit unit, View view) {
		return tryAcquire(unit.toMillis(timeout), view);
	}

	private class ThrottledClickListener extends ThrottledListener<OnClickListener> implements OnClickListener {

		ThrottledClickListener(OnClickListener listener, long timeoutMs) {
			super(listener, timeoutMs);
		}

		@Override
		public void onClick(View view) {
			// allow is true while a throttle is running, so only the first click runs; markUsed
			// afterwards restarts the window from when the listener returns.
			if (!this.allow(view)) {
				listener.onClick(view);
				markUsed(view);
			}
		}
	}

	private class ThrottledLongClickListener extends ThrottledListener<OnLongClickListener> implements OnLongClickListener {

		ThrottledLongClickListener(OnLongClickListener listener, long timeoutMs) {
			super(listener, timeoutMs);
		}

		@Override
		public boolean onLongClick(View view) {
			boolean consumed;
			if (!this.allow(view)) {
				consumed = listener.onLongClick(view);
				markUsed(view);
			} else {
				// A dropped long click reports the event as not handled.
				consumed = false;
			}
			return consumed;
		}
	}

	private class ThrottledItemClickListener extends ThrottledListener<OnItemClickListener> implements OnItemClickListener {

		ThrottledItemClickListener(OnItemClickListener listener, long timeoutMs) {
			super(listener, timeoutMs);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!this.allow(view)) {
				listener.onItemClick(parent, view, position, id);
				markUsed(view);
			}
		}
	}

	private class ThrottledListener<T> {
		final T listener;
		final long timeout;

		ThrottledListener(T listener, long timeoutMs) {
			super();
			this.listener = listener;
			this.timeout = timeoutMs;
		}

		/**
		 * True means the click must be dropped; as a side effect, it always restarts the window.
		 */
		boolean allow(View view) {
			return tryAcquire(timeout, view);
		}

		@Override
		public String toString(){
			return "ThrottledListener [mListener=" + listener + ", mTimeoutMs=" + timeout + "]";
		}
	}

	private void startThrottle(View v) {
		// Other views are disabled only on the change into throttling, not on every click.
		if (!throttling) {
			disableOthers(v);
		}
		throttling = true;
		// Dropping the queued re-enable lets markUsed restart the window.
		handler.removeMessages(MSG_REENABLE);
	}

	private void markUsed(View v) {
		startThrottle(v);
		if (pendingCount == 0) {
			// Example: with 400 ms, clicks at 0 and 300 ms re-enable at 700 ms; the second click
			// is dropped.
			handler.sendEmptyMessageDelayed(MSG_REENABLE, intervalMs);
		}
	}

	private boolean tryAcquire(long timeoutMs, View v) {
		final boolean alreadyThrottling = throttling;
		if (!alreadyThrottling) {
			// A new timeout is taken only when no throttle is running.
			intervalMs = timeoutMs;
		}
		markUsed(v);
		return alreadyThrottling;
	}

	private void disableOthers(View target) {
		for ( View v : trackedViews ) {
			if (v != target) {
				disableView(v);
			}
		}
	}

	private void disableView(View v) {
		// Views that are already disabled aren't recorded, so they stay disabled afterwards.
		if (v != null && v.isEnabled()) {
			v.setEnabled(false);
			disabledViews.add(v);
		}
	}

	private void reenableAll() {
		for ( View v : disabledViews ) {
			v.setEnabled(true);
		}
		disabledViews.clear();
		// Cleared here, so the next click after the window runs again.
		throttling = false;
	}

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REENABLE:
				reenableAll();
				break;
			}
		}
	};

	private static final int MSG_REENABLE = 1;
}
