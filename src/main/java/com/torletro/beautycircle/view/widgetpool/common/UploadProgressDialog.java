/*
 * A title-less dialog on a transparent background showing a message, a progress bar and a cancel
 * button. It is fully built in the constructor, so setters work before show. Back presses and
 * outside touches never close it. The cancel button does so only when a listener is set: it
 * dismisses the dialog and then calls the listener with which equal to 0. The null checks make
 * each setter a no-op if its view is absent from the layout.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletro.beautycircle.R;

/**
 * custom dialog for upload progress
 */
public class UploadProgressDialog extends Dialog {
    private TextView messageView = null;
    private TextView cancelButton = null;
    private ProgressBar progressBar = null;
    //OnClickListener for cancel button
    private DialogInterface.OnClickListener cancelListener = null;

    public UploadProgressDialog(Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawableResource(R.color.bc_color_transparent);
        this.setContentView(R.layout.bc_dialog_upload);

        messageView = (TextView) this.findViewById(R.id.bc_upload_dialog_message);
        cancelButton = (TextView) this.findViewById(R.id.bc_upload_dialog_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, tapping cancel does nothing and the dialog stays open.
                if(cancelListener != null) {
                    UploadProgressDialog.this.dismiss();
                    // The dialog is already dismissed when the listener runs.
                    cancelListener.onClick(UploadProgressDialog.this, 0);
                }
            }
        });
        progressBar = (ProgressBar) this.findViewById(R.id.bc_upload_dialog_progressbar);
        setCanceledOnTouchOutside(false);
    }

    /**
     * set message
     */
    public void setMessage(String value) {
        if (value != null && messageView != null)
            messageView.setText(value);
    }

    /**
     * set max progress for progress bar
     */
    public void setMax(int value) {
        if (progressBar != null)
            progressBar.setMax(value);
    }

    /**
     * set current progress
     */
    public void setProgress(int progress) {
        if (progressBar != null)
            progressBar.setProgress(progress);
    }

    public int getProgress(){
        // This returns 0 when there is no progress bar, the same value as a bar with no progress.
        return progressBar != null ? progressBar.getProgress() : 0;
    }

    @Override
    public void onBackPressed() {
        //disable back button
    }

    public void setCancelListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }

    public boolean isIndeterminate() {
        // With no progress bar, this reports determinate.
        return progressBar != null ? progressBar.isIndeterminate() : false;
    }

    /**
     * Once gone, the button stays hidden and nothing here shows it again.
     */
    public void hideCancelButton() {
        if (cancelButton != null)
            cancelButton.setVisibility(View.GONE);
    }
}
