// Small working replacement for the RxPermissions library (com.tbruyelle.rxpermissions, not served by any
// registry), written over this package's RxPermissionsFragment and Permission: it asks Android for the missing
// runtime permissions and emits one Permission per name.
package com.branefen;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";

    private final RxPermissionsFragment fragment;

    public RxPermissions(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        RxPermissionsFragment found = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (found == null) {
            found = new RxPermissionsFragment();
            fm.beginTransaction().add(found, TAG).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        fragment = found;
    }

    /**
     * For each item of the source, asks for the permissions and emits their results, one
     * Permission per name, in the given order.
     */
    public Observable.Transformer<Object, Permission> ensureEach(final String... permissions) {
        return new Observable.Transformer<Object, Permission>() {
            @Override
            public Observable<Permission> call(Observable<Object> trigger) {
                return trigger.flatMap(new Func1<Object, Observable<Permission>>() {
                    @Override
                    public Observable<Permission> call(Object o) {
                        return request(permissions);
                    }
                });
            }
        };
    }

    private Observable<Permission> request(String... permissions) {
        List<Observable<Permission>> results = new ArrayList<>(permissions.length);
        List<String> toRequest = new ArrayList<>();
        for (String name : permissions) {
            if (Build.VERSION.SDK_INT < 23 || fragment.isGranted(name)) {
                results.add(Observable.just(new Permission(name, true, false)));
            } else if (fragment.isRevokedByPolicy(name)) {
                results.add(Observable.just(new Permission(name, false, false)));
            } else {
                PublishSubject<Permission> subject = fragment.getSubject(name);
                if (subject == null) {
                    subject = PublishSubject.create();
                    fragment.putSubject(name, subject);
                    toRequest.add(name);
                }
                results.add(subject);
            }
        }
        if (!toRequest.isEmpty()) {
            fragment.requestPermissionsFromSystem(toRequest.toArray(new String[0]));
        }
        return Observable.concat(Observable.from(results));
    }
}
