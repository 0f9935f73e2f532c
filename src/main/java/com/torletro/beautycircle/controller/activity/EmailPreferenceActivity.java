/*
 * Asks the user to subscribe to email and submits the entered address with their choice. Both
 * buttons and the back key go through submitEmail: subscribe passes true, the other two pass
 * false. An address that fails the email pattern check shows a toast instead of sending a request.
 */
package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.ToastUtils;

public class EmailPreferenceActivity extends BaseActivity {
    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_preference);
        setupViews(); 
    }

    private void setupViews() {
        findViewById(R.id.subscribe_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail(true);
                finish();
            }
        });

        findViewById(R.id.not_now_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail(false);
                finish();
            }
        });

        emailInput = (EditText) findViewById(R.id.et_input_email);
        // The field is editable only for the login type named here. For any other login it just
        // shows the address stored on the account.
        if (!"FACEBOOK".equals(AccountManager.getLoginType())) {
            emailInput.setEnabled(false);
        }
        if (!TextUtils.isEmpty(getUserEmail())) {
            emailInput.setText(getUserEmail());
        }
    }
    
    private String getUserEmail() {
        UserInfo userInfo = AccountManager.getUserInfo();
        return userInfo != null ? userInfo.email : null;
    }
    
    private void submitEmail(boolean isSubscribe) {
        String email = emailInput.getText().toString();
        // Empty input also fails the pattern, so an account without an email only gets the toast.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastUtils.showText(getString(R.string.bc_register_error_invalid_email_format));
        } else {
            NetworkUser.updateEmailSettings(AccountManager.getAccessToken(), email, isSubscribe, null, null);
        }
    }

    @Override
    protected boolean handleBack() {
        // Back counts as declining: the address is submitted as unsubscribed and a result code is
        // set for the caller.
        super.handleBack();
        submitEmail(false);
        setResult(48256);
        return true;
    }
}
