/*
 * Shows a borderless, undimmed dialog with a spinner and "downloading" text. showSaved swaps in
 * the icon and the "photo saved" text, then dismisses the dialog after one second. onStart puts
 * the downloading state back on every show, and savedShown tells it to restore cancelability. The
 * view fields are filled in onCreate, so showSaved needs the dialog to have been shown first.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.pf.common.utility.ResourceUtils;

public class DownloadingDialog extends Dialog{

    private View progressBar;
    private View icon;
    private TextView stateText;
    private boolean savedShown;

    public DownloadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_downloading);
        // The user cannot dismiss the dialog by tapping outside it during a download, but back
        // still works until showSaved disables it.
        setCanceledOnTouchOutside(false);

        progressBar = findViewById(R.id.progressBar);
        icon = findViewById(R.id.download_icon_img);
        stateText = (TextView)findViewById(R.id.state_text);

        // The transparent background and zero dim leave only the layout's own content visible over
        // the screen.
        if(getWindow() != null){
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setDimAmount(0.0f);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        progressBar.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        // This undoes the setCancelable(false) from showSaved, so a reused dialog can be cancelled
        // again.
        if (savedShown) {
            savedShown = false;
            setCancelable(true);
        }
        stateText.setText(ResourceUtils.getString(R.string.downloading));
    }

    public void showSaved(){
        savedShown = true;
        // This blocks back-press dismissal during the one-second confirmation, so the timed
        // dismiss closes it.
        setCancelable(false);
        progressBar.setVisibility(View.GONE);
        icon.setVisibility(View.VISIBLE);
        // The runnable is posted through the icon's view and runs on the UI thread 1000 ms later.
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 1000);

        stateText.setText(ResourceUtils.getString(R.string.photo_saved));
    }
}
