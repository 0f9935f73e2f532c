/*
 * Headless fragment that asks the system for runtime permissions and relays each answer to a
 * per-permission PublishSubject. Callers register a subject for each permission name with
 * putSubject and then call requestPermissionsFromSystem. The system's result callback gathers the
 * rationale flags and passes them to dispatchResults, which emits one Permission per name,
 * completes that subject and removes it from the shared map. A subject must be registered before
 * the request, or its result is reported as unmatched.
 */
package com.branefen;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import rx.subjects.PublishSubject;

public class RxPermissionsFragment extends Fragment {
    private boolean loggingEnabled;
    /**
     * Keyed by permission name; an entry exists only while its request awaits a result.
     */
    private Map<String, PublishSubject<Permission>> subjects = new HashMap();

    void log(String message) {
        if (this.loggingEnabled)
            Log.d("RxPermissions", message);
    }

    /**
     * Requires API 23 and an attached activity, since getActivity() is dereferenced.
     */
    @TargetApi(23)
    boolean isGranted(String permission) {
        return getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(23)
    boolean isRevokedByPolicy(String permission) {
        return getActivity().getPackageManager().isPermissionRevokedByPolicy(permission, getActivity().getPackageName());
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with any other request code belong to other requests and are ignored here.
        if (requestCode != 42)
            return;
        boolean[] rationales = new boolean[permissions.length];
        for (int i = 0; ; i++) {
            if (i >= permissions.length) {
                // An empty result clears every pending subject without emitting a value or
                // completion to any of them.
                if (permissions.length != 0)
                    break;
                this.subjects.clear();
                break;
            }
            rationales[i] = shouldShowRequestPermissionRationale(permissions[i]);
        }
        dispatchResults(permissions, grantResults, rationales);
    }

    void dispatchResults(String[] permissions, int[] grantResults, boolean[] rationales) {
        int count = permissions.length;
        for (int j = 0; ; j++) {
            if (j >= count)
                return;
            log("onRequestPermissionsResult  " + permissions[j]);
            PublishSubject subject = this.subjects.get(permissions[j]);
            if (subject == null) {
                Log.e("RxPermissions", "RxPermissions.onRequestPermissionsResult invoked but didn't find the corresponding permission request.");
                // The first name without a registered subject stops the loop, so later names in
                // the same result are not delivered.
                break;
            }
            // The entry is removed before emitting, so the name no longer counts as pending by the
            // time subscribers see the value.
            this.subjects.remove(permissions[j]);
            boolean granted = grantResults[j] == PackageManager.PERMISSION_GRANTED;
            subject.onNext(new Permission(permissions[j], granted, rationales[j]));
            subject.onCompleted();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the subject map across activity recreation, so pending
        // requests survive a configuration change.
        setRetainInstance(true);
    }

    public PublishSubject<Permission> getSubject(String permission) {
        return this.subjects.get(permission);
    }

    public boolean hasSubject(String permission) {
        return this.subjects.containsKey(permission);
    }

    public PublishSubject<Permission> putSubject(String permission, PublishSubject<Permission> subject) {
        // Returns the subject previously stored under that name, or null; a duplicate name
        // replaces the earlier subject.
        return this.subjects.put(permission, subject);
    }

    @TargetApi(23)
    void requestPermissionsFromSystem(String[] permissions) {
        // 42 is the request code checked in onRequestPermissionsResult
        requestPermissions(permissions, 42);
    }
}
