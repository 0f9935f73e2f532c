/*
 * Decides, by API level, how runtime permissions are asked for and what follows a denial. build
 * returns GrantedRequest below API 23 and SettingsDialogRequest otherwise. SettingsDialogRequest
 * asks for denied permissions through RxPermissions in observe, and its request methods show a
 * non-cancelable dialog that leads either to the app's settings page through PermissionFragment or
 * to a leave action. ResultCallback and RetryingRequest turn each boolean result into onGranted or
 * into another settings or retry round. The static helpers check grant state against a context.
 */
package com.pf.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.guava.FutureCallbacks;
import com.branefen.Permission;
import com.branefen.RxPermissions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;

import static com.pf.common.objects.ObjectUtils.requireNonNullWithMessage;

/**
 * Requests runtime permissions. Given an activity it can show an alert dialog to
 * the user and let the user turn on the permissions that are needed.
 */
public abstract class PermissionRequest
{
	/**
	 * Primary permissions: isAllGranted and the rationale check look only at these.
	 */
	public final List<String> permissions;
	/**
	 * Also asked for when denied, through deniedPermissions, but never counted by isAllGranted.
	 */
	public final List<String> secondaryPermissions;
	/**
	 * Application context taken from the builder's activity; it is used for grant checks and for
	 * the targetActivity intent.
	 */
	final Context context;

	@Deprecated
	public static boolean areGranted(final Context context, final Iterable<String> permissions)
	{
		return areAllGranted(context, permissions);
	}

	public static boolean areGranted(final Context context, //
									 final String... permissions)
	{
		return areAllGranted(context, Arrays.asList(permissions));
	}

	/**
	 * Stops at the first permission that is not granted; an empty iterable gives true.
	 */
	public static boolean areAllGranted(final Context context, final Iterable<String> permissions)
	{
		Context appContext = requireNonNullWithMessage(context, "context == null");
		Iterable<String> allPermissions = requireNonNullWithMessage(permissions, "permissions == null");

		for (String permission : allPermissions)
		{
			if (!isGranted(appContext, permission))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * A RuntimeException from checkSelfPermission counts as not granted instead of propagating.
	 */
	private static boolean isGranted(final Context context, final String permission)
	{
		boolean granted;

		try
		{
			granted = (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
		}
		catch (RuntimeException e)
		{
			granted = false;
		}

		return granted;
	}

	/**
	 * Returns true once a permission is both not granted and one for which the platform reports
	 * that no rationale should be shown. That is the state after the user chose not to be asked
	 * again, and also before any request was made. An empty iterable gives false.
	 */
	public static boolean shouldShowRationale(final Activity activity, final Iterable<String> permissions)
	{
		for (String permission : permissions)
		{
			if ((ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
			{
				return true;
			}
		}

		return false;
	}

	public static Builder with(final Activity activity)
	{
		return new Builder(activity);
	}

	private PermissionRequest(final Builder builder)
	{
		this.context = requireNonNullWithMessage( //
												 builder.activity.getApplicationContext(), "applicationContext == null");

		this.permissions = builder.permissions;
		this.secondaryPermissions = builder.secondaryPermissions;
	}

	public abstract ListenableFuture<Boolean> requestFuture();

	public abstract ListenableFuture<Boolean> request(final Action1<Boolean> callback, //
													  final Action1<Throwable> onError);

	public abstract Observable<Boolean> observe();

	public final boolean isAllGranted()
	{
		return areAllGranted(context, permissions);
	}

	/**
	 * Primary then secondary permissions, keeping those not granted right now; e.g. a granted
	 * camera permission and a denied storage permission give a one-element array with the storage
	 * permission.
	 */
	final String[] deniedPermissions()
	{
		return FluentIterable.concat(permissions, secondaryPermissions)
							 .filter(new Predicate<String>()
							 {
								 @Override
								 public boolean apply(@Nullable final String permission)
								 {
									 return isDenied(permission);
								 }

								 public boolean isDenied(final @Nullable String permission)
								 {
									 return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
								 }
							 })
							 .toArray(String.class);
	}

	/**
	 * Chosen below API 23, where permissions are granted at install. observe emits whether nothing
	 * is denied, and both request methods return an immediate false without showing anything or
	 * calling the callbacks.
	 */
	private static final class GrantedRequest extends PermissionRequest
	{
		GrantedRequest(final Builder builder)
		{
			super(builder);
		}

		@Override
		public Observable<Boolean> observe()
		{
			return Observable.just(deniedPermissions().length == 0);
		}

		@Override
		public ListenableFuture<Boolean> requestFuture()
		{
			return Futures.immediateFuture(false);
		}

		@Override
		public ListenableFuture<Boolean> request(@Nullable final Action1<Boolean> callback, //
												 @Nullable final Action1<Throwable> error)
		{
			return Futures.immediateFuture(false);
		}
	}

	private static final class SettingsDialogRequest extends PermissionRequest
	{
		private final Activity activity;
		private final String hintText;
		private final String goToSettingsText;
		private final String leaveText;
		/**
		 * Not null-checked; it is used only as the positive button of the retry dialog in request.
		 */
		private final String retryText;
		private final boolean finishOnDeny;
		/**
		 * Set by Builder.showRationale; it makes the dialog appear even when shouldShowRationale
		 * is false.
		 */
		private final boolean forceDialog;

		/**
		 * When set, leaving without finishOnDeny starts this activity and finishes the current
		 * one; when it is null, such a leave does nothing.
		 */
		@Nullable
		private final Class<?> targetActivity;

		/**
		 * Asked for the message each time a dialog is built; hintText is used when this is null.
		 */
		@Nullable
		private final MessageProvider messageProvider;

		private final PermissionFragment fragment;

		private SettingsDialogRequest(final Builder builder)
		{
			super(builder);

			this.activity = requireNonNullWithMessage(builder.activity, "activity == null");
			this.hintText = requireNonNullWithMessage(builder.hintText, "hintString == null");
			this.goToSettingsText = requireNonNullWithMessage( //
															   builder.goToSettingsText, "goToSettingString == null");
			this.leaveText = requireNonNullWithMessage(builder.leaveText, "leaveString == null");
			this.retryText = builder.retryText;
			this.targetActivity = builder.targetActivity;
			this.finishOnDeny = builder.finishOnDeny;
			this.forceDialog = builder.forceDialog;
			this.messageProvider = builder.messageProvider;
			// Obtaining the fragment runs a fragment transaction on the activity, so building the
			// request attaches a PermissionFragment.
			this.fragment = PermissionFragment.obtain(activity);
		}

		@Override
		public Observable<Boolean> observe()
		{
			// The single null item only triggers the transformer. The denied permissions are
			// computed when observe is called, not at subscription.
			return Observable.just((Object) null) //
							 .compose(createTransformer());
		}

		private Observable.Transformer<Object, Boolean> createTransformer()
		{
			final String[] denied = deniedPermissions();

			// With nothing denied, the transformer emits true and ignores its source. Otherwise
			// the upstream observable itself becomes the one trigger item for ensureEach.
			// buffer(denied.length) gathers the Permission results into lists, and each non-empty
			// list yields one fresh isAllGranted() check, so the emitted value depends only on the
			// primary permissions.
			return (denied.length > 0) ? new Observable.Transformer<Object, Boolean>()
			{
				@Override
				public Observable<Boolean> call(final Observable<Object> observable)
				{
					return Observable.just((Object) observable)
									 .compose(new RxPermissions(activity).ensureEach(denied)) //
									 .buffer(denied.length)
									 .flatMap(new Func1<List<Permission>, Observable<Boolean>>()
									 {
										 @Override
										 public Observable<Boolean> call(final List<Permission> permissions)
										 {
											 return permissions.isEmpty() ? //
													 Observable.<Boolean>empty() : Observable.just(isAllGranted());
										 }
									 });
				}
			} : new Observable.Transformer<Object, Boolean>()
			{
				@Override
				public Observable<Boolean> call(Observable<Object> observable)
				{
					return Observable.just(true);
				}
			};
		}

		@Override
		public ListenableFuture<Boolean> requestFuture()
		{
			final ListenableFuture<Boolean> hasTurnSettingsOn;

			// The returned future completes only when a button is pressed, because the dialog
			// cannot be cancelled. The settings button follows the fragment's future; the leave
			// button runs leaveFlow and gives false. Without the dialog, leaveFlow runs at once
			// and the result is false.
			if (shouldShowRationale(activity, permissions) || forceDialog)
			{
				final SettableFuture<Boolean> result = SettableFuture.create();

				new AlertDialog.Builder(activity, //
										android.R.style.Theme_DeviceDefault_Light_Dialog_Alert) //
						.setMessage(messageProvider != null ? messageProvider.getMessage() : hintText) //
						.setPositiveButton(goToSettingsText, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								result.setFuture(requestFromFragment());
							}
						}) //
						.setNegativeButton(leaveText, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								leaveFlow();
								result.set(false);
							}
						}) //
						.setCancelable(false) //
						.show();

				hasTurnSettingsOn = result;
			}
			else
			{
				leaveFlow();
				hasTurnSettingsOn = Futures.immediateFuture(false);
			}

			return hasTurnSettingsOn;
		}

		@Override
		public ListenableFuture<Boolean> request(final Action1<Boolean> callback, final Action1<Throwable> error)
		{
			final ListenableFuture<Boolean> hasTurnSettingsOn;

			// Unlike requestFuture, a forced dialog alone does not lead here; it is handled by the
			// retry branch below.
			if (shouldShowRationale(activity, permissions))
			{
				final SettableFuture<Boolean> result = SettableFuture.create();

				new AlertDialog.Builder(activity, //
										android.R.style.Theme_DeviceDefault_Light_Dialog_Alert) //
						.setMessage(messageProvider != null ? messageProvider.getMessage() : hintText) //
						.setPositiveButton(goToSettingsText, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								result.setFuture(requestFromFragment());
							}
						}) //
						.setNegativeButton(leaveText, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								leaveFlow();
								result.set(false);
							}
						}) //
						.setCancelable(false) //
						.show();

				hasTurnSettingsOn = result;
			}
			else if (forceDialog)
			{
				new AlertDialog.Builder(activity, //
										android.R.style.Theme_DeviceDefault_Light_Dialog_Alert) //
						.setMessage(messageProvider != null ? messageProvider.getMessage() : hintText) //
						.setPositiveButton(retryText, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								observe().subscribe(callback, error);
							}
						}) //
						.setNegativeButton(leaveText, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								leaveFlow();
							}
						}) //
						.setCancelable(false) //
						.show();

				hasTurnSettingsOn = Futures.immediateFuture(false);
			}
			else
			{
				leaveFlow();
				hasTurnSettingsOn = Futures.immediateFuture(false);
			}

			return hasTurnSettingsOn;
		}

		/**
		 * finishOnDeny takes precedence and finishes the activity; otherwise goToSettings runs,
		 * which acts only when targetActivity is set.
		 */
		private void leaveFlow()
		{
			if (finishOnDeny)
			{
				activity.finish();
			}
			else
			{
				goToSettings();
			}
		}

		private void goToSettings()
		{
			// Opens targetActivity, not the system settings page, and finishes the current
			// activity.
			if (targetActivity != null)
			{
				Intent intent = new Intent(context, targetActivity);
				activity.startActivity(intent);
				activity.finish();
			}
		}

		public ListenableFuture<Boolean> requestFromFragment()
		{
			return fragment.openAppSettings();
		}
	}

	public static final class Builder
	{
		private final Activity activity;

		private List<String> permissions = ImmutableList.of();
		private List<String> secondaryPermissions = ImmutableList.of();

		private String hintText;
		private String goToSettingsText;
		private String leaveText;
		private String retryText;

		private Class<?> targetActivity;
		private boolean finishOnDeny;
		private boolean forceDialog;

		@Nullable
		private MessageProvider messageProvider;

		private Builder(final Activity activity)
		{
			this.activity = requireNonNullWithMessage(activity, "activity == null");
		}

		/**
		 * hintText, goToSettingsText and leaveText go through requireNonNullWithMessage here and
		 * again in SettingsDialogRequest's constructor; GrantedRequest, used below API 23, reads
		 * none of them.
		 */
		public Builder hintText(final String hintText)
		{
			this.hintText = requireNonNullWithMessage(hintText, "hintString == null");
			return this;
		}

		public Builder goToSettingsText(final String goToSettingsText)
		{
			this.goToSettingsText = requireNonNullWithMessage( //
															   goToSettingsText, "goToSettingString == null");
			return this;
		}

		public Builder leaveText(final String leaveText)
		{
			this.leaveText = requireNonNullWithMessage(leaveText, "leaveString == null");
			return this;
		}

		/**
		 * Null gives an empty list; ImmutableList.copyOf keeps its own copy and rejects null
		 * elements.
		 */
		public Builder permissions(@Nullable final Collection<String> permissions)
		{
			this.permissions = permissions != null ? ImmutableList.copyOf(permissions) : ImmutableList.<String>of();
			return this;
		}

		public Builder finishOnDeny()
		{
			this.finishOnDeny = true;
			return this;
		}

		public Builder showRationale()
		{
			this.forceDialog = true;
			return this;
		}

		public Builder retryText(final String retryString)
		{
			this.retryText = retryString;
			return this;
		}

		public PermissionRequest build()
		{
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? //
					new SettingsDialogRequest(this) : new GrantedRequest(this);
		}
	}

	public interface MessageProvider
	{
		String getMessage();
	}

	/**
	 * Serves both as a Guava FutureCallback for the futures from requestFuture and request, and as
	 * an Rx Action1 for observe. On false, the default onDenied runs requestFuture and registers
	 * itself on that future. A true future result means the user came back from settings, so
	 * isAllGranted is checked again and a still-denied permission brings the dialog back.
	 */
	public static class ResultCallback implements FutureCallback<Object>, Action1<Boolean>
	{
		protected final PermissionRequest request;

		public ResultCallback(final PermissionRequest request)
		{
			this.request = request;
		}

		@Override
		public void onSuccess(@Nullable final Object result)
		{
			handleResult((Boolean) result);
		}

		@Override
		public final void onFailure(final Throwable error)
		{

		}

		public void onGranted()
		{
		}

		public void onDenied()
		{
			FutureCallbacks.addCallback(request.requestFuture(), this);
		}

		@Override
		public void call(final Boolean returnValue)
		{
			if (returnValue)
			{
				onGranted();
			}
			else
			{
				onDenied();
			}
		}

		/**
		 * Acts only on true; e.g. the immediate false from a leave or from a failed settings
		 * launch ends the flow here without calling either hook.
		 */
		public final void handleResult(final Boolean afterSettingGranted)
		{
			if (afterSettingGranted)
			{
				if (request.isAllGranted())
				{
					onGranted();
				}
				else
				{
					onDenied();
				}
			}
		}
	}

	/**
	 * A false from call runs request() with this object as callback and an empty error action, so
	 * observe errors are dropped. The retry dialog's immediate false reaches handleResult and is
	 * ignored, while pressing retry feeds the new observe result back into call, repeating until
	 * the permissions are granted or the user leaves.
	 */
	public static class RetryingRequest extends ResultCallback
	{
		private final Action1<Throwable> errorAction = Actions.empty();

		public RetryingRequest(final PermissionRequest request)
		{
			super(request);
		}

		public void retryRequest()
		{
			FutureCallbacks.addCallback(request.request(this, errorAction), this);
		}

		@Override
		public void call(final Boolean returnValue)
		{
			if (returnValue)
			{
				onGranted();
			}
			else
			{
				retryRequest();
			}
		}
	}
}
