/*
 * Returns a permission builder, not a built request, prefilled with three texts from the
 * activity's resources: the caller's hint plus fixed go-to-settings and leave labels.
 */
package com.torletro.you.utility.Permission;

import android.app.Activity;

import com.pf.common.permission.PermissionRequest;
import com.torletro.you.R;

/**
 * A storage permission request whose denial shows the given hint.
 */
public class StoragePermissionBuilder {

    public static PermissionRequest.Builder with(Activity activity, int hintStringId) {
        return PermissionRequest.with(activity).hintText(activity.getString(hintStringId))
                .goToSettingsText(activity.getString(R.string.bc_permission_go_to_settings))
                .leaveText(activity.getString(R.string.btn_leave));
    }
}
