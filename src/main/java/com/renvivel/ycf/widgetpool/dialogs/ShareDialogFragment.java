/*
 * A dialog that lists share targets for one URI and MIME type, and shares to the target the user
 * taps. newInstance stores both values in the arguments and onCreate reads them back.
 * onActivityCreated finds the views and wires the back button, the list and the key listener, and
 * onResume builds a fresh adapter each time. Controls are disabled while a share runs and when
 * closing, and the key listener uses the back button's enabled state to decide whether to swallow
 * keys. onResume also advances a stored install status for one package and sends a tracking event
 * on each change.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.UInstallTrackEvent;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.ShareActionProvider;
import com.renvivel.ycf.pages.shareview.ShareAdapter2;
import com.renvivel.ycf.utility.PackageUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class ShareDialogFragment extends ConfigurableDialogFragment {

    /**
     * Created once when the class is loaded and shared by every instance.
     */
    public static final UUID sessionId = UUID.randomUUID();

    private String mimeType;
    private ArrayList<Uri> uris;

    private View rootView;
    private View backButton;
    private View waitingCursor;
    private ListView shareMenu;

    private ShareAdapter2 shareAdapter;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlsEnabled(false);
            dismiss();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps are ignored until the arguments have been read and onResume has built the
            // adapter.
            if (uris == null || shareAdapter == null) {
                return;
            }

            view.setPressed(true);
            // Controls are off only while shareAt runs on the UI thread, then turned back on.
            setControlsEnabled(false);
            shareAdapter.shareAt(position, uris);
            setControlsEnabled(true);
            updateWaitingCursor();
        }
    };

    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            boolean keyEventHandled = true;
            // While controls are disabled, every key, including back, is consumed and ignored.
            if (!backButton.isEnabled()) {
                return keyEventHandled;
            }

            // Back acts on release through the back button's click handler, which disables the
            // controls and dismisses. The press itself and any other key are reported as
            // unhandled.
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                backButton.performClick();
            } else {
                keyEventHandled = false;
            }

            return keyEventHandled;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getString returns the "" default for a missing or null entry, so uris becomes a
            // one-element list whenever arguments exist.
            String uriString = bundle.getString("BUNDLE_KEY_URI", "");
            if (uriString != null) {
                this.uris = new ArrayList<>(Collections.singletonList(Uri.parse(uriString)));
            }

            this.mimeType = bundle.getString("BUNDLE_KEY_MIME_TYPE");

            // A missing MIME type falls back to any image type.
            if (this.mimeType == null) {
                this.mimeType = "image/*";
            }
        }
    }

    public static ShareDialogFragment newInstance(Uri uri, String mimeType) {
        ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putString("BUNDLE_KEY_URI", uri != null ? uri.toString() : null);
        bundle.putString("BUNDLE_KEY_MIME_TYPE", mimeType);

        shareDialogFragment.setArguments(bundle);
        return shareDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.share_dialog, container);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backButton = rootView.findViewById(R.id.topToolBarBackBtn);
        waitingCursor = rootView.findViewById(R.id.shareWaitingCursor);
        shareMenu = (ListView) rootView.findViewById(R.id.shareMenu);

        TextView title = (TextView) rootView.findViewById(R.id.moduleTitle);
        if (title != null) {
            title.setText(R.string.common_Share_To);
        }

        View exportButton = rootView.findViewById(R.id.topToolBarExportBtn);
        if (exportButton != null) {
            exportButton.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(backClickListener);
        shareMenu.setOnItemClickListener(itemClickListener);
        getDialog().setOnKeyListener(keyListener);
    }

    @Override
    public void onResume() {
        Log.info("BC_LOG", "[onResume]");

        super.onResume();
        // A new adapter replaces the previous one on every resume.
        setupAdapter();
        setControlsEnabled(true);

        // Track install / uninstall of the U app after its tile was clicked
        String uninstallStatus = PreferenceHelper.getUInstallTrackStatus();
        // A stored Tile_Clicked status moves to Installed once the package is enabled, and
        // Installed moves to Uninstalled once it is not. Each move is saved and reported once; any
        // other status is left alone.
        if (!uninstallStatus.isEmpty()) {
            if (uninstallStatus.equalsIgnoreCase(UInstallTrackEvent.STATUS.UInstallTrack_Tile_Clicked.toString())) {
                if (PackageUtils.isPackageEnabled("com.torletro.U")) {
                    PreferenceHelper.setUInstallTrackStatus(UInstallTrackEvent.STATUS.UInstallTrack_Installed);

                    UInstallTrackEvent trackEvent = new UInstallTrackEvent(UInstallTrackEvent.STATUS.UInstallTrack_Installed);
                    trackEvent.send();
                }
            } else if (uninstallStatus.equalsIgnoreCase(UInstallTrackEvent.STATUS.UInstallTrack_Installed.toString())) {
                if (!PackageUtils.isPackageEnabled("com.torletro.U")) {
                    PreferenceHelper.setUInstallTrackStatus(UInstallTrackEvent.STATUS.UInstallTrack_Uninstalled);

                    UInstallTrackEvent trackEvent = new UInstallTrackEvent(UInstallTrackEvent.STATUS.UInstallTrack_Uninstalled);
                    trackEvent.send();
                }
            }
        }

        updateWaitingCursor();
    }

    @Override
    public void onPause() {
        Log.info("BC_LOG", "[onPause]");

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    private void setupAdapter() {
            shareAdapter = new ShareAdapter2(getActivity(), mimeType, ShareActionProvider.ShareFilterType.single);
            shareMenu.setAdapter(shareAdapter);
    }

    private void updateWaitingCursor() {
        // The cursor is only hidden here, and only once URIs exist.
        if (uris != null) {
            waitingCursor.setVisibility(View.GONE);
        }
    }

    private void setControlsEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
        shareMenu.setEnabled(enabled);
    }
}
