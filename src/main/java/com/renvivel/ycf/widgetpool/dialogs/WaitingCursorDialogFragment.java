/*
 * A fragment that shows a waiting indicator with a message, optionally in a lite layout. Callers
 * set the public fields before the fragment starts. onStart applies the message and the icon
 * choice, hides the loading panel and posts a task that reveals it after delayMillis. Short
 * operations can therefore finish without the indicator ever appearing.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;

/**
 * Waiting Cursor dialog fragment
 */
public class WaitingCursorDialogFragment extends Fragment {
    /**
     * Delay before the panel appears. Even 0 still posts, so the panel appears on the next pass of
     * the UI message loop rather than at once.
     */
    public long delayMillis = 0;
    public String message = null;
    public boolean lite = false;
    public boolean showCursorIcon = true;
    private View loadingPanel;
    private TextView messageText;
    private View cursorIcon;

    public WaitingCursorDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The argument, when present, overrides the field, so the lite choice should be passed
            // through newInstance to survive recreation of the fragment.
            lite = bundle.getBoolean("Lite", false);
        }
    }

    public static WaitingCursorDialogFragment newInstance(boolean isLite) {
        WaitingCursorDialogFragment waitingCursorDialog = new WaitingCursorDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putBoolean("Lite", isLite);
        waitingCursorDialog.setArguments(bundle);

        return waitingCursorDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Picks the layout once per view creation from the lite flag.
        View rootView = inflater.inflate(lite ? R.layout.waiting_cursor_lite_dialog : R.layout.waiting_cursor_dialog, container, false);
        loadingPanel = rootView.findViewById(R.id.loadingPanel);
        messageText = (TextView)rootView.findViewById(R.id.dialog_message);
        cursorIcon = rootView.findViewById(R.id.waiting_cursor_icon);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (messageText != null) {
            // A null or empty message falls back to the shared processing string.
            if (message == null || message.isEmpty()) {
                messageText.setText(Globals.getInstance().getString(R.string.common_Processing));
            } else {
                messageText.setText(message);
            }
        }

        // The icon is only hidden here, never shown again.
        if (cursorIcon != null && !showCursorIcon) {
            cursorIcon.setVisibility(View.GONE);
        }

        if (loadingPanel != null) {
            // Hidden on every start, so the delay applies again when the fragment returns from the
            // background.
            loadingPanel.setVisibility(View.INVISIBLE);
            loadingPanel.postDelayed(new Runnable() {
                public void run() {
                    // Show waiting cursor after delay ms
                    loadingPanel.setVisibility(View.VISIBLE);
                }
            }, delayMillis);
        }
    }
}
