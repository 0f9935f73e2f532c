/*
 * Requests runtime permissions for a caller described in intent extras, then starts a success or
 * failure activity and finishes. onCreate reads the permission lists, target classes, hint text
 * and display flags, and gives PermissionUtils two runnables: one launches the success target, the
 * other shows a denied dialog whose buttons lead to success or failure. Permission and activity
 * results are routed back to PermissionUtils, and onDestroy detaches it from this activity.
 */
package com.renvivel.ycf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.renvivel.ycf.utility.PermissionUtils;
import com.renvivel.ycf.R;

import java.util.ArrayList;

@SuppressLint("Registered")
public class PermissionActivity extends Activity {

    /**
     * Created in onCreate; the result callbacks check it for null before routing to it.
     */
    private PermissionUtils permissionHelper = null;

    private ArrayList<String> mustHavePermissions;
    private ArrayList<String> niceToHavePermissions;
    private Class successActivity;
    private Class failureActivity;
    private String hintText;
    private Intent successIntent;

    /**
     * Used as a button action of the denied dialog.
     */
    private class SuccessRunnable implements Runnable {

        @Override
        public void run() {
            launchSuccess();
            finish();
        }
    }

    private class FailureRunnable implements Runnable {

        @Override
        public void run() {
            launchFailure();
            finish();
        }
    }

    private class PermissionCheckRunnable implements Runnable {

        @Override
        public void run() {
            // If no dialog is shown, no button will ever be pressed, so the failure path runs at
            // once.
            if (!permissionHelper.showPermissionDeniedDialog(mustHavePermissions, hintText,
                    getString(R.string.bc_button_go_to_app_setting),
                    getString(R.string.bc_button_go_to_leave),
                    new SuccessRunnable(), new FailureRunnable())) {
                launchFailure();
                finish();
            }
        }
    }

    private class ProceedOnGrantRunnable implements Runnable {

        @Override
        public void run() {
            launchSuccess();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        final boolean givenTransparent;

        if (extras != null) {

            String key = "PermissionTitleBar";
            // PermissionTitleBar true keeps the title bar; absent or false removes it and goes
            // fullscreen. requestWindowFeature must run before setContentView.
            boolean hideTitle = !extras.getBoolean(key, false);

            if (hideTitle) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            mustHavePermissions = extras.getStringArrayList("PermissionMustHaveList");
            niceToHavePermissions = extras.getStringArrayList("PermissionNiceToHaveList");
            // Null when the extra is absent; launchSuccess and launchFailure then skip starting an
            // activity.
            successActivity = (Class) (extras.getSerializable("PermissionSuccessClass"));
            failureActivity = (Class) (extras.getSerializable("PermissionFailClass"));
            hintText = extras.getString("PermissionHintString");

            final String TRANSPARENT_KEY = "PermissionTransparent";
             // Applied only after setContentView, since the background view must exist first.
             givenTransparent = extras.getBoolean(TRANSPARENT_KEY, false);
        } else {
            givenTransparent = false;
        }
        setContentView(R.layout.bc_activity_dialog_transparent);

        permissionHelper = new PermissionUtils();
        permissionHelper.setActivity(this);

        // Optional template intent; launchSuccess copies it so its extras and action reach the
        // success activity.
        successIntent = getIntent().getParcelableExtra("PermissionSuccessIntent");

        // With no extras both lists are still null when passed here.
        permissionHelper.requestPermissions(mustHavePermissions, niceToHavePermissions, new ProceedOnGrantRunnable(),
                new PermissionCheckRunnable());

        if (givenTransparent) {
            findViewById(R.id.permission_background).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the helper's reference so it no longer points at a destroyed activity.
        permissionHelper.setActivity((Activity) null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (permissionHelper != null) {
            permissionHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        // The superclass handles only request codes the helper does not claim.
        if (!(permissionHelper != null &&
                permissionHelper.handleRequestPermissionsResult(requestCode))) {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Copies successIntent if given; if successActivity is set it is started and the result is
     * RESULT_OK, but an exception when starting sets RESULT_CANCELED and returns. With no class,
     * only RESULT_OK is set.
     */
    private void launchSuccess() {
        final Intent intent;
        if (successIntent != null) {
            intent = new Intent(successIntent);
        } else {
            intent = new Intent();
        }
        if (null != successActivity) {
            try {
                intent.setClass(getApplicationContext(), successActivity);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } catch (Exception e) {
                setResult(RESULT_CANCELED, intent);
                return;
            }
        }
        setResult(RESULT_OK, intent);
    }

    /**
     * Starts failureActivity if given; RESULT_CANCELED is set either way.
     */
    private void launchFailure() {
        Intent intent = new Intent();
        if (null != failureActivity) {
            intent.setClass(getApplicationContext(), failureActivity);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        setResult(RESULT_CANCELED, intent);
    }
}
