/*
 * Shows the ad dialog as a leave prompt. The close button stays hidden, and the leave-option row,
 * ad panel and container are made visible at once. The leave button runs the parent's close path,
 * which reports END and finishes the host activity. The cancel button reports CANCEL and only
 * dismisses the dialog.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.renvivel.xq.R;
import com.lanroRel.AdConfig;

/**
 * Dialog for leave ad prompt.
 */
public class AdLeaveDialog extends AdPresentDialog {
    public AdLeaveDialog(Context context, int themeResId, AdConfig config, boolean autoDismiss) {
        super(context, themeResId, config, autoDismiss);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View closeButton = findViewById(R.id.btn_ad_present_close);
        if (closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);
        }

        View leaveButton = findViewById(R.id.ad_container_leave_activity);
        if (leaveButton != null) {
            leaveButton.setOnClickListener(closeClickListener);
        }

        View cancelLeaveButton = findViewById(R.id.ad_container_cancel_leave_activity);
        if (cancelLeaveButton != null) {
            cancelLeaveButton.setOnClickListener(cancelLeaveListener);
        }

        View leaveOption = findViewById(R.id.ad_container_leave_option);
        leaveOption.setVisibility(View.VISIBLE);

        if (adContainerPanel != null) {
            adContainerPanel.setVisibility(View.VISIBLE);
        }

        if (adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
        }

        adVisible = false;
    }

    protected final View.OnClickListener cancelLeaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            reportCancel();
            dismiss();
        }
    };

    /**
     * Runs in place of the parent's version, including the parent's own calls from onCreate, its
     * delayed runnable and showCloseNow. The close button stays hidden and the dialog
     * non-cancelable; because the parent's closeEnabled is never set here, the parent's back
     * handling reports nothing.
     */
    @Override
    protected void setCloseEnabled(boolean enable) {
        View view = findViewById(R.id.btn_ad_present_close);
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }

        setCancelable(false);
    }
}
