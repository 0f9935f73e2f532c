/*
 * Shows the promote-register view with a title from the intent extras and wires the close and
 * forgot-password buttons. Closing goes through exitRegistration, which tells AccountManager the
 * register page closed, then runs the base exit and a fade-out. Forgot password is started with
 * request code 48144. When it returns result code 48256, that result is handed back to this
 * screen's caller and this screen finishes.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.RegisterJoinPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.RegisterJoinUsage;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.PromoteRegisterView;

public class BCRegisterActivity extends BaseActivity {
    private PromoteRegisterView promoteRegisterView;
    private String sourceType;
    private String title;
    private int profileMode;
    private String eventName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarVisible = false;
        setContentView(R.layout.bc_activity_bc_register);
        this.promoteRegisterView = (PromoteRegisterView) this.findViewById(R.id.bc_promote_register_view);
        final Intent intent = getIntent();
        sourceType = intent.getStringExtra("SourceType");
        title = intent.getStringExtra("Title");
        // A missing EditProfileMode extra yields 0, which is passed on to the view as its profile
        // mode.
        profileMode = intent.getIntExtra("EditProfileMode", 0);
        eventName = intent.getStringExtra("eventName");

        // Only a missing extra triggers the default message; an empty string is shown as given.
        if(title == null) {
            title = getString(R.string.bc_register_message);
        }
        promoteRegisterView.show(this, title, null);
        promoteRegisterView.setProfileMode(profileMode);
        promoteRegisterView.setEventName(eventName);
        View closeBtn = findViewById(R.id.bc_top_bar_btn_close);
        if (closeBtn!=null) {
            closeBtn.setOnClickListener(backClickListener);
        }
        // Forgot password: the mail sent (48256) closes this screen, as onActivityResult says.
        findViewById(R.id.bc_forget_password).setOnClickListener(v -> startActivityForResult(new Intent(this, RegisterForgetPasswordActivity.class), 48144));
        RegisterJoinPageViewEvent event=new RegisterJoinPageViewEvent(promoteRegisterView.hasCampaign());
    }

    /**
     * The close button also sends a "back" join-usage record after exiting.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exitRegistration();
            RegisterJoinUsage regJoinUsage = new RegisterJoinUsage("back");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener on destroy leaves the view no callback into this activity once it
        // is torn down.
        if (this.promoteRegisterView != null) {
            this.promoteRegisterView.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this pairing closes the screen; any other result from the forgot-password screen
        // leaves registration open. The data is forwarded with the same result code so the caller
        // sees exactly what that screen returned.
        if (requestCode == 48144 && resultCode == 48256) {
            setResult(resultCode, data);
            finish();
            // Called after finish so the closing animation is a short fade-out instead of the
            // default transition.
            overridePendingTransition(0, R.anim.bc_fade_out_short);
        }
    }

    @Override
    protected boolean exitRegistration() {
        // The register-closed notice is sent before the base exit runs, and the base exit's result
        // is returned unchanged.
        AccountManager.onRegisterPageClosed();
        boolean result = super.exitRegistration();
        overridePendingTransition(0, R.anim.bc_fade_out_short);
        return result;
    }
}
