/*
 * Finishes signing in a newly registered email account when the user confirms verification, using
 * the email and password from the launching intent. Tapping continue calls NetworkUser.signIn.
 * SignInCallback then parses the returned user, sets the account source and default display name,
 * and passes the result to updateUserProfile. updateUserProfile pushes the profile, fetchUserInfo
 * reloads it, and signIn saves the account and opens the main screen. Update and fetch errors
 * other than 420, a failed fetch cancellation, and a missing token or user all fall back to signIn
 * with the data already held. Code 420 and sign-in failures stop the chain with an alert.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.GdprManager;
import com.renvivel.model.Model;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;

import java.util.UUID;

import app.dialogs.AlertDialog;

public class RegisterVerifyActivity extends BaseActivity {
    public static final UUID instanceId = UUID.randomUUID();

    private String email = null;
    /**
     * Both credentials stay in fields, so every tap of continue can retry sign-in with the same
     * values.
     */
    private String password = null;

    private View.OnClickListener continueListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The waiting dialog stays up across the whole chain until an endpoint hides it: the
            // save result, an alert, or a sign-in failure.
            showWaitingDialog();
            NetworkUser.signIn(email, password).then(new SignInCallback());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_register_verify);

        Intent intent = getIntent();
        email = intent.getStringExtra("UserEmail");
        password = intent.getStringExtra("UserPassword");

        findViewById(R.id.register_continue_btn).setOnClickListener(continueListener);

        setTitleText(R.string.bc_register_verified_title);
    }

    /**
     * This is the last step of the chain. It sets the user id and region only when both userInfo
     * and its region are non-null, then saves the token and user through
     * AccountManager.saveAccount.
     */
    private void signIn(String token, UserInfo userInfo) {
        if(userInfo != null && userInfo.region != null) {
            AccountManager.setUserId(Long.valueOf(userInfo.id));
            AccountManager.setRegion(userInfo.region, true);
        }

        AccountManager.saveAccount(token, userInfo, true).then(new PromisedTask.PromisedTaskCallback() {
            @Override
            protected void onDone(Object result) {
                onAccountSaved((Boolean) result);
            }
            protected void onAccountSaved(Boolean result) {
                // On success the toast is shown and the main activity is started with argument 1.
                // The screen then finishes through the base class's handleBack, so no result code
                // is set on this path.
                if (result) {
                    hideWaitingDialog();
                    ToastUtils.showResource(R.string.bc_register_sign_in_success);
                    Intents.startMainActivity(RegisterVerifyActivity.this, 1);
                    RegisterVerifyActivity.super.handleBack();
                } else {
                    // The stored account is cleared before the error alert is shown.
                    AccountManager.clearAccount();
                    hideWaitingDialog();
                    new AlertDialog.AndroidStyleBuilder(RegisterVerifyActivity.this)
                            .applyNoTitleStyle()
                            .setPositiveButton(R.string.bc_dialog_button_ok, null)
                            .setMessageRes(R.string.bc_register_error_account_info)
                            .show();
                }
            }
        });
    }

    /**
     * Reloads the profile for the userId returned by the update. The viewer id is
     * AccountManager.getCurrentUserId(), and setUserId has already been called in
     * updateUserProfile. Any outcome except a 420 error continues into signIn.
     */
    private void fetchUserInfo(final String token, final UserInfo userInfo, long userId) {
        NetworkUser.queryUserInfo(userId, AccountManager.getCurrentUserId(), token).then(new PromisedTask.PromisedTaskCallback() {
            @Override
            protected void onDone(Object result) {
                onUserInfo((UserInfo) result);
            }
            protected void onUserInfo(UserInfo fetchedUserInfo) {
                // Example: if the server answers with null, the local userInfo, carrying the
                // default display name, is saved instead.
                final UserInfo resultUserInfo = fetchedUserInfo == null? userInfo : fetchedUserInfo;
                signIn(token, resultUserInfo);
            }
            @Override
            protected void onError(int errCode) {
                // 420: sign-in token expired
                if(errCode == 420) {
                    hideWaitingDialog();
                    String errorMessage = getResources().getString(R.string.bc_dialog_message_token_expired)+ NetworkUser.ErrorCode.formatCode(errCode);
                    new AlertDialog.AndroidStyleBuilder(RegisterVerifyActivity.this)
                            .applyNoTitleStyle()
                            .setPositiveButton(R.string.bc_dialog_button_ok, null)
                            .setMessage(errorMessage)
                            .show();
                }
                else {
                    // Other error codes do not block sign-in. The locally parsed user is saved as
                    // is.
                    signIn(token, userInfo);
                }
                // This debug toast runs for every error code, after either branch.
                ToastUtils.showDebugText("Code:'" + errCode);
            }
            @Override
            protected void onCancelled() {
                signIn(token, userInfo);
            }
        });
    }

    /**
     * Sends the locally parsed profile to the server with the given cover and icon ids; the only
     * caller passes -1 for both. The user id and region are stored before the request. Without a
     * token or user, the request is skipped and signIn runs at once.
     */
    private void updateUserProfile(final String token,
        final UserInfo userInfo,
        long defaultCoverId,
        long defaultIconId) {
        if (token != null && userInfo != null) {
            AccountManager.setUserId(Long.valueOf(userInfo.id));
            // Here the region goes through updateRegion; signIn later calls setRegion(region,
            // true) with the saved user's region.
            AccountManager.updateRegion(userInfo.region);
            NetworkUser.updateUser(
                token,
                userInfo.displayName,
                defaultCoverId,
                defaultIconId,
                userInfo.description,
                userInfo.gender,
                userInfo.region,
                userInfo.birthDay,
                userInfo.attribute,
                userInfo.name,
                userInfo.phone,
                userInfo.receiveEmail,
                userInfo.address,
                userInfo.websiteUrl
                , userInfo.uniqueId

                ).then(new PromisedTask.PromisedTaskCallback() {
                @Override
                protected void onDone(Object result) {
                    onUserUpdated((UserInfo.UpdateUserResponse) result);
                }

                protected void onUserUpdated(UserInfo.UpdateUserResponse result) {
                    // A null response makes result.userId throw. This catch turns that into a
                    // direct sign-in with the local data.
                    try {
                        fetchUserInfo(token, userInfo, result.userId);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        signIn(token, userInfo);
                    }
                }

                @Override
                protected void onError(int errCode) {
                    ToastUtils.showDebugText("Code:'" + errCode);
                    // 420: sign-in token expired
                    if(errCode == 420) {
                        hideWaitingDialog();
                        String errorMessage = getResources().getString(R.string.bc_dialog_message_token_expired)+ NetworkUser.ErrorCode.formatCode(errCode);
                        new AlertDialog.AndroidStyleBuilder(RegisterVerifyActivity.this)
                                .applyNoTitleStyle()
                                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                .setMessage(errorMessage)
                                .show();
                    }
                    else {
                        signIn(token, userInfo);
                    }
                }
                @Override
                protected void onCancelled( ) {}
            });
        }
        else {
            signIn(token, userInfo);
        }
    }

    @Override
    protected boolean handleBack() {
        // The result code is set without a data intent before the base class finishes the screen.
        setResult(48259);
        super.handleBack();
        return true;
    }

    /**
     * Handles the response to NetworkUser.signIn and starts the profile update chain when a usable
     * user and token come back.
     */
    protected class SignInCallback extends PromisedTask.PromisedTaskCallback {
        @Override
        protected void onDone(Object result) {
            onSignInResult((UserInfo.SignInResult) result);
        }

        protected void onSignInResult(UserInfo.SignInResult result) {
            // Success needs a non-null userInfo and a non-empty token. Anything less falls to the
            // validate-failed alert below.
            if(result.userInfo != null && result.token != null && !result.token.isEmpty()) {
                Log.debug("Success");


                final String token = result.token;

                // The response's userInfo is turned back into JSON text with toString and parsed
                // into a UserInfo model. That result is checked for null before it is used.
                final UserInfo userInfo = Model.modelFromJsonString(UserInfo.class, result.userInfo.toString());
                AccountManager.setAccountSource(AccountManager.AccountSource.EMAIL);
                if(userInfo != null) {
                    // The display name is replaced with the account default before the update, so
                    // the server receives the default name.
                    userInfo.displayName = AccountManager.getDefaultDisplayName();
                }
                updateUserProfile(token, userInfo, -1, -1);
                // This runs right after the update request is started, without waiting for it or
                // for the later steps.
                GdprManager.autoAgreeGdpr();
            }
            else {
                hideWaitingDialog();
                Log.debug("Fail: userInfo is null");
                new AlertDialog.AndroidStyleBuilder(RegisterVerifyActivity.this)
                        .applyNoTitleStyle()
                        .setPositiveButton(R.string.bc_dialog_button_ok, null)
                        .setMessageRes(R.string.bc_register_error_wait_validate_fail)
                        .show();
            }
        }
        @Override
        protected void onError(int errCode) {
            hideWaitingDialog();
            Log.debug("Fail: ", errCode);
            // The formatted error code is appended to the same validate-failed message that the
            // empty-result branch shows.
            final String errorMessage = getResources().getString(R.string.bc_register_error_wait_validate_fail) + NetworkUser.ErrorCode.formatCode(errCode);
            new AlertDialog.AndroidStyleBuilder(RegisterVerifyActivity.this)
                    .applyNoTitleStyle()
                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                    .setMessage(errorMessage)
                    .show();
        }
    }
}
