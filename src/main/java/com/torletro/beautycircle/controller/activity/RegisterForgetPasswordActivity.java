/*
 * Lets a user ask the server to send a password-reset mail, with the email field filled in from
 * the launching intent's "UserEmail" extra when one is given. Tapping continue sends the field's
 * text to NetworkUser.forgetPassword and shows a waiting dialog until the callback answers. On
 * success, a confirmation alert appears, and its OK button finishes the screen with result code
 * 48256 and the current email. Errors and cancellation only show an alert and keep the screen
 * open. Back finishes with result code 48259 and no email. Both exits go through finishWithResult.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.pf.common.utility.PromisedTask;

import java.util.UUID;

import app.dialogs.AlertDialog;

public class RegisterForgetPasswordActivity extends BaseActivity {

    /**
     * Created once when the class is loaded, so the value is random per process run and shared by
     * every instance.
     */
    public static final UUID instanceId = UUID.randomUUID();

    private EditText emailField;
    /**
     * Read only once, to prefill the field; it is not updated as the user edits the text.
     */
    private String userEmail = null;

    private View.OnClickListener continueListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The raw text is read when the button is tapped and sent without trimming or any
            // local check.
            final String email = emailField.getText().toString();
            // onMailSent, onError and onCancelled each hide this dialog before they show their own
            // alert.
            showWaitingDialog();
            NetworkUser.forgetPassword(email).then(
                    new PromisedTask.PromisedTaskCallback() {
                        @Override
                        protected void onDone(Object result) {
                            // The result is only passed through a Void cast; the confirmation
                            // message does not depend on its content.
                            onMailSent((Void) result);
                        }
                        protected void onMailSent(Void result) {
                            hideWaitingDialog();
                            new AlertDialog.AndroidStyleBuilder(RegisterForgetPasswordActivity.this)
                                    .applyNoTitleStyle()
                                    .setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // confirmRunnable reads the field again instead of
                                            // reusing the email captured when the request was
                                            // sent.
                                            confirmRunnable.run();
                                        }
                                    })
                                    .setMessageRes(R.string.bc_register_forgetpassword_alert_message)
                                    .show();
                        }
                        @Override
                        protected void onError(int errCode) {
                            hideWaitingDialog();
                            // 421: no account exists for the given e-mail
                            if(errCode == 421) {
                                // The formatted code is appended straight after the localized
                                // text, with no separator added here.
                                String errorMessage = getResources().getString(R.string.bc_register_forgetpassword_invalid_account)+ NetworkUser.ErrorCode.formatCode(errCode);
                                new AlertDialog.AndroidStyleBuilder(RegisterForgetPasswordActivity.this)
                                        .applyNoTitleStyle()
                                        .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                        .setMessage(errorMessage)
                                        .show();
                            } else {
                                // For other errors the network-off dialog, with the code, appears
                                // whether or not a connection is reported.
                                String errorMessage =
                                        getResources().getString(R.string.bc_error_network_off) + NetworkUser.ErrorCode.formatCode(errCode);
                                new AlertDialog.AndroidStyleBuilder(RegisterForgetPasswordActivity.this)
                                        .applyNoTitleStyle()
                                        .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                        .setMessage(errorMessage)
                                        .show();
                            }
                        }
                        @Override
                        protected void onCancelled() {
                            hideWaitingDialog();
                            // Cancellation gets its own server-unavailable message instead of
                            // going through the error path.
                            new AlertDialog.AndroidStyleBuilder(RegisterForgetPasswordActivity.this)
                                    .applyNoTitleStyle()
                                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                    .setMessageRes(R.string.bc_register_forgetpassword_server_unavailable)
                                    .show();
                        }
                    });
        }
    };

    private Runnable confirmRunnable = new Runnable() {
        @Override
        public void run() {
            String email = emailField.getText().toString();
            finishWithResult(48256, email);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_register_forgetpassword);

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, which leaves the field as the
        // layout defines it.
        userEmail = intent.getStringExtra("UserEmail");

        // The listener is attached before emailField is assigned, but onClick can only run after
        // onCreate returns, so the field is set by then.
        findViewById(R.id.register_continue_btn).setOnClickListener(continueListener);

        emailField = (EditText)findViewById(R.id.register_email_id);
        if(userEmail != null) {
            emailField.setText(userEmail);
        }

        setTitleText(R.string.bc_register_forgetpassword_title);

    }

    @Override
    protected boolean handleBack() {
        // Passing "" means finishWithResult adds no UserEmail extra. Returning true tells the base
        // class that back was handled.
        finishWithResult(48259, "");
        return true;
    }

    private void finishWithResult(int resultCode, String userEmail) {
        Intent intent = new Intent();
        // Null and empty are treated the same: in both cases the result intent has no UserEmail
        // extra.
        if(userEmail != null && !userEmail.isEmpty()) {
            intent.putExtra("UserEmail", userEmail);
        }
        setResult(resultCode, intent);

        // This calls the base class's handleBack directly. Calling the override here would loop
        // back into finishWithResult.
        super.handleBack();
    }

}
