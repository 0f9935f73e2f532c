package com.renvivel.utility;

import android.Manifest;
import android.app.Activity;

import com.pf.common.permission.PermissionRequest;

import java.util.Collections;
import java.util.List;

/** Permission requests with the app's texts: the hint of why it is needed, where to grant it, and leave. */
public class PermissionHelperEx {

    public static List<String> getStoragePermissions() {
        return Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A request whose hint is the given text; its permissions are still to be set. */
    public static PermissionRequest.Builder newBuilder(Activity activity, int hintRes) {
        return PermissionRequest.with(activity)
                .hintText(activity.getString(hintRes))
                .goToSettingsText(activity.getString(com.torletro.beautycircle.R.string.bc_permission_go_to_settings))
                .leaveText(activity.getString(com.torletro.beautycircle.R.string.btn_leave))
                .retryText(activity.getString(com.torletro.beautycircle.R.string.bc_permission_retry));
    }

    public static PermissionRequest.Builder builder(Activity activity, int hintRes) { return newBuilder(activity, hintRes); }

    public static PermissionRequest.Builder storagePermissionBuilder(Activity activity, int hintRes) {
        return newBuilder(activity, hintRes).permissions(getStoragePermissions());
    }
}
