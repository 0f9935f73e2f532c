/*
 * Headless fragment, attached to an activity under a fixed tag, that opens this app's system
 * settings page and reports through a future when the user returns. The future yields true once
 * onActivityResult sees the matching request code, whatever the result code was. It yields false
 * at once when there is no activity or the launch throws.
 */
package com.pf.common.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

public final class PermissionFragment extends Fragment
{
	private static final String TAG = "RuntimePermissionsFragment";
	private static final int OPEN_SETTINGS_REQUEST_CODE = 3061536;

	private ListenableFutureTask<Boolean> pendingRequest;

	static PermissionFragment obtain(final Activity activity)
	{
		PermissionFragment fragment = findFragment(activity);

		if (fragment == null)
		{
			fragment = new PermissionFragment();

			FragmentManager fm = activity.getFragmentManager();
			// commitAllowingStateLoss lets the fragment be added even after the activity has saved
			// its state. executePendingTransactions attaches it at once, so getActivity() is set
			// before openAppSettings runs.
			fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
			fm.executePendingTransactions();
		}

		return fragment;
	}

	private static PermissionFragment findFragment(final Activity activity)
	{
		return (PermissionFragment) activity.getFragmentManager().findFragmentByTag(TAG);
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A retained instance survives configuration changes, so pendingRequest is still present
		// when the settings result comes back.
		setRetainInstance(true);
	}

	ListenableFuture<Boolean> openAppSettings()
	{
		ListenableFuture<Boolean> request;
		final Activity activity = getActivity();

		if (activity == null)
		{
			request = Futures.immediateFuture(false);
		}
		else
		{
			// Each call replaces the previous pending task, so only the most recently returned
			// future can be completed.
			pendingRequest = ListenableFutureTask.create(new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					return granted();
				}

				public Boolean granted()
				{
					return true;
				}
			});

			Uri packageUri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
			Intent appSettingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(packageUri);

			try
			{
				startActivityForResult(appSettingIntent, OPEN_SETTINGS_REQUEST_CODE);
				request = pendingRequest;
			}
			catch (Throwable e)
			{
				request = Futures.immediateFuture(false);
			}
		}

		return request;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if ((requestCode == OPEN_SETTINGS_REQUEST_CODE) && (pendingRequest != null))
		{
			pendingRequest.run();
		}
	}
}
