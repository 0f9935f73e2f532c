/*
 * Dialog fragment that promotes another app. Its download button opens that app's store page with
 * a campaign tag chosen from requestType, and its close button just dismisses. setRequestType
 * should be called before the download button is clicked.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.R;
import com.renvivel.ycf.utility.StoreUtils;

public class PromoteYMKDialog extends ConfigurableDialogFragment {

    public enum RequestType {

        none,
        makeup,
        teeth_whitener
    }

    /**
     * Set on a download click and reset whenever the view is inflated again, so it reflects only
     * the current showing.
     */
    private boolean downloadClicked = false;
    private RequestType requestType;

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        downloadClicked = false;
        return inflater.inflate(R.layout.promotion_youcam_makeup_dialog, container);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // Buttons are wired here because getView returns the inflated layout only after
        // onCreateView has run.
        View view = getView();

        View promoteYMKDownloadBtn = view.findViewById(R.id.promotionDownloadBtn);
        promoteYMKDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadClicked = true;
                // Only teeth_whitener selects the teeth-whitening campaign. none, makeup and an
                // unset null all fall to the generic promote campaign.
                if (requestType == RequestType.teeth_whitener) {
                    StoreUtils.openInStoreWithCampaign(getActivity(), "com.torletro.youcammakeup", "beautify_teethwhiten");
                } else {
                    StoreUtils.openInStoreWithCampaign(getActivity(), "com.torletro.youcammakeup", "promote");
                }
                // Dismissed after the store call, so the dialog closes whether or not the store
                // page opened.
                dismiss();
            }
        });

        View promoteYMKCloseBtn = view.findViewById(R.id.promotionYMKCloseBtn);
        promoteYMKCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
