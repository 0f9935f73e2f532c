/*
 * Shows the account-deletion web page without a title and acts on links by their host. A logout
 * host re-logs in and opens discover, a discover host is passed on as a deep link, the layout host
 * is swallowed, and the delete-confirm host only records that deletion was confirmed. After that
 * confirmation, back runs logout instead of the normal back handling.
 */
package com.torletro.beautycircle.controller.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.pf.common.utility.ResourceUtils;

public class DeleteAccountActivity extends WebViewerActivity {
    private boolean deleteConfirmed;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewerConfig config = new WebViewerConfig();
        config.showTitle = false;
        applyConfig(config);
    }

    @Override
    protected boolean isDeleteAccountPage() {
        return true;
    }

    @Override
    protected boolean handleUrlLoading(WebView view, String url) {
        // Starts true, so an empty url is treated as handled and not loaded. Only hosts that match
        // none of the branches defer to the parent.
        boolean rtn = true;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            // A missing host becomes "", so the comparisons below never call equals on null.
            String host = uri.getHost() != null ? uri.getHost() : "";
            if (host.equals(ResourceUtils.getString(R.string.bc_host_logout))) {
                logout();
            } else if (host.equals(ResourceUtils.getString(R.string.bc_host_discover))) {
                Intents.handleDeepLink(this, uri);
            } else if (host.equals(ResourceUtils.getString(R.string.bc_host_layout))) {
                // Consumed without further action.
            } else if (host.equals(ResourceUtils.getString(R.string.bc_delete_confirm))) {
                deleteConfirmed = true;
            }
            else {
                rtn = super.handleUrlLoading(view, url);
            }
        }
        return rtn;
    }

    private void logout(){
        BcLib.reloginAndRefresh();
        Intents.handleDeepLink(this, Uri.parse("ybc://" + ResourceUtils.getString(R.string.bc_host_discover)));
    }

    @Override
    protected boolean handleBack() {
        if(deleteConfirmed){
            logout();
            return true;
        }
        else {
            return super.handleBack();
        }
    }
}
