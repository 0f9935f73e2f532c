/*
 * Builds alive checks for an activity or support fragment that hold only weak references, so a
 * check never keeps its target from being collected; a collected target reads as not alive.
 */
package com.pf.common.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.pf.common.task.condition.Conditions;

import java.lang.ref.WeakReference;

/**
 * Checks whether an {@link Activity} or {@link Fragment} is still alive, using
 * the {@link Activity#isDestroyed()} method on devices that support it.
 */
public class LifecycleChecks {
	
	public static interface AliveCheck extends Conditions.AliveCondition {
		/**
		 * For callers with nothing to track; it always reports alive.
		 */
		AliveCheck ALWAYS = new AliveCheck() {
			@Override
			public boolean isAlive() {
				return true;
			}
		};
	}
	
	public static AliveCheck forActivity(Activity activity) {
		return new ActivityAliveCheck(activity);
	}
	
	public static AliveCheck forFragment(android.support.v4.app.Fragment f) {
		// Passes false, so only the fragment's own added and removing state is checked, not its
		// activity.
		return new FragmentAliveCheck(f, false);
	}

	private static final class FragmentAliveCheck implements AliveCheck {

		private static boolean isAlive(Fragment fragment) {
			// Null also covers a fragment that has been collected.
			return fragment != null && fragment.isAdded() && !fragment.isRemoving();
		}

		private final WeakReference<Fragment> fragment;
		private final boolean checkActivity;

		FragmentAliveCheck(Fragment f, boolean checkActivity) {
			this.fragment = new WeakReference<Fragment>(f);
			this.checkActivity = checkActivity;
		}

		@Override
		public final boolean isAlive() {
			final Fragment f = fragment.get();
			if (isAlive(f)) {
				if (checkActivity) {
					// With checkActivity, the host activity must also be not finishing and not
					// destroyed.
					return ActivityAliveCheck.isAliveStatic(f.getActivity());
				}
				return true;
			}
			return false;
		}
	}

	public static class ActivityAliveCheck implements AliveCheck {
		
		@Deprecated
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		boolean isDestroyedCompat(Activity activity) {
			// isDestroyed exists only from API 17, so on older devices isFinishing alone decides.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyedApi(activity) : false;
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		private static boolean isDestroyedApi(Activity activity) {
			return activity.isDestroyed();
		}

		private final WeakReference<Activity> activity;

		ActivityAliveCheck(Activity activity) {
			this.activity = new WeakReference<Activity>(activity);
		}

		@Override
		public final boolean isAlive() {
			final Activity current = activity.get();
			return current != null && !current.isFinishing() && !isDestroyedCompat(current);
		}
		
		private static boolean isAliveStatic(Activity activity) {
			return activity != null && !activity.isFinishing() && !isDestroyedApi(activity);
		}
	}
}
