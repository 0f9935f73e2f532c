package com.renvivel.ycf.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.google.common.collect.Iterables;
import com.pf.common.permission.PermissionRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Asks for runtime permissions for one activity, which hands its permission and activity results
 * back here. The must-have permissions decide between granted and denied; a must-have permission
 * refused for good can still be turned on in the app's settings screen.
 */
public class PermissionUtils
{
    private static final int REQUEST_PERMISSIONS = 1001;
    private static final int REQUEST_APP_SETTINGS = 1002;

    private Activity activity;
    private List<String> mustHavePermissions = Collections.emptyList();
    private Runnable onGranted;
    private Runnable onDenied;

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    /** Asks for the denied permissions of both lists; onGranted runs when every must-have one is granted, else onDenied. */
    public void requestPermissions(List<String> mustHave, List<String> niceToHave, Runnable onGranted, Runnable onDenied)
    {
        mustHavePermissions = mustHave != null ? mustHave : Collections.<String>emptyList();
        List<String> denied = new ArrayList<>();
        for (String permission : Iterables.concat(mustHavePermissions, niceToHave != null ? niceToHave : Collections.<String>emptyList()))
        {
            if (!PermissionRequest.areGranted(activity, permission))
            {
                denied.add(permission);
            }
        }
        if (denied.isEmpty())
        {
            onGranted.run();
            return;
        }
        this.onGranted = onGranted;
        this.onDenied = onDenied;
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), REQUEST_PERMISSIONS);
    }

    /** False when the request code is not this helper's. */
    public boolean handleRequestPermissionsResult(int requestCode)
    {
        if (requestCode != REQUEST_PERMISSIONS || onGranted == null)
        {
            return false;
        }
        runResult();
        return true;
    }

    /** The user came back from the app's settings screen. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_APP_SETTINGS && onGranted != null)
        {
            runResult();
        }
    }

    private void runResult()
    {
        Runnable next = PermissionRequest.areAllGranted(activity, mustHavePermissions) ? onGranted : onDenied;
        onGranted = null;
        onDenied = null;
        next.run();
    }

    /**
     * When a must-have permission can no longer be asked for, a dialog offers the app's settings:
     * coming back with the permissions granted runs onSuccess, else onFailure; leaving runs
     * onFailure. Returns false when no dialog is shown.
     */
    public boolean showPermissionDeniedDialog(final List<String> mustHave, String hintText, String goToSettingsText,
            String leaveText, final Runnable onSuccess, final Runnable onFailure)
    {
        if (mustHave == null || !PermissionRequest.shouldShowRationale(activity, mustHave))
        {
            return false;
        }
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setMessage(hintText)
                .setPositiveButton(goToSettingsText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mustHavePermissions = mustHave;
                        onGranted = onSuccess;
                        onDenied = onFailure;
                        Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
                        activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri), REQUEST_APP_SETTINGS);
                    }
                })
                .setNegativeButton(leaveText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onFailure.run();
                    }
                })
                .setCancelable(false)
                .show();
        return true;
    }
}
