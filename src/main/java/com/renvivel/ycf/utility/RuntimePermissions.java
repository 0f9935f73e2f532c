/*
 * Checks runtime permissions and builds requests that open PermissionActivity. hasPermissions
 * returns true only when every listed permission is granted. PermissionRequest collects hint text,
 * permission lists and success or fail targets as extras on one intent, and start or
 * startForResult launches it from the wrapped activity.
 */
package com.renvivel.ycf.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.renvivel.ycf.activity.PermissionActivity;
import com.pf.common.objects.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runtime permission query and request.
 */
public enum RuntimePermissions
{
    ;

    /**
     * Entry point for the builder; a null activity fails in the PermissionRequest constructor.
     */
    public static PermissionRequest with(Activity activity)
    {
        return new PermissionRequest(activity);
    }

    public static boolean hasPermissions(Context context, String... permissions)
    {
        return hasPermissions(context, Arrays.asList(permissions));
    }

    /**
     * Stops at the first permission not granted; an empty list returns true.
     */
    public static boolean hasPermissions(Context context, Iterable<String> permissions)
    {
        context = ObjectUtils.requireNonNullWithMessage(context, "context == null");
        permissions = ObjectUtils.requireNonNullWithMessage(permissions, "permissions == null");

        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Each with method writes one extra into the shared intent and returns this for chaining;
     * calling one twice keeps only the last value.
     */
    public static final class PermissionRequest
    {
        private final Intent permissionIntent = new Intent();
        private final Activity activity;

        public PermissionRequest(Activity activity)
        {
            this.activity = ObjectUtils.requireNonNullWithMessage(activity, "activity == null");
            // The intent targets PermissionActivity explicitly, so the extras below are read by
            // that activity.
            permissionIntent.setClass(activity, PermissionActivity.class);
        }

        public PermissionRequest withHintString(String hintString)
        {
            permissionIntent.putExtra("PermissionHintString", hintString);
            return this;
        }

        public PermissionRequest withSuccessIntent(Intent successIntent)
        {
            permissionIntent.putExtra("PermissionSuccessIntent", successIntent);
            return this;
        }

        public PermissionRequest withMustHaveList(ArrayList<String> mustHaveList)
        {
            permissionIntent.putStringArrayListExtra("PermissionMustHaveList", mustHaveList);
            return this;
        }


        public PermissionRequest withNiceToHaveList(ArrayList<String> niceToHaveList)
        {
            permissionIntent.putStringArrayListExtra("PermissionNiceToHaveList", niceToHaveList);
            return this;
        }

        public PermissionRequest withSuccessClass(Class<?> clazz)
        {
            permissionIntent.putExtra("PermissionSuccessClass", clazz);
            return this;
        }

        public PermissionRequest withFailClass(Class<?> clazz)
        {
            permissionIntent.putExtra("PermissionFailClass", clazz);
            return this;
        }

        public void start()
        {
            activity.startActivity(permissionIntent);
        }

        /**
         * Results come back to the wrapped activity's onActivityResult with request code 1000.
         */
        public void startForResult()
        {
            activity.startActivityForResult(permissionIntent, 1000);
        }
    }
}
