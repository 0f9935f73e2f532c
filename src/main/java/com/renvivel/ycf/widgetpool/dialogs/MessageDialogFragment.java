/*
 * A fragment styled as a message dialog with one text line and up to two buttons. Callers store
 * the message, the button options (through applyParams) and a listener before the fragment starts.
 * onCreateView only finds the views; onStart copies the stored state into them and attaches click
 * handlers that forward to the listener. onDestroyView drops the views and the listener, so the
 * listener must be set again for a recreated view, while the message and button options are kept.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;

/**
 * Message dialog fragment
 */
public class MessageDialogFragment extends Fragment {

    private String message = "";
    private Boolean positiveVisible = true;
    private Boolean negativeVisible = true;
    private Boolean positiveEnabled = true;
    private Boolean negativeEnabled = true;
    private String positiveButtonText = "";
    private String negativeButtonText = "";

    private MessageDialogListener listener;

    private View rootView;
    private TextView messageText;
    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * The drawable is loaded from the application resources the first time IconHolder.icon is
     * used, not when MessageDialogFragment is loaded, because Java initialises a nested class
     * separately.
     */
    public static class IconHolder {
        public static Drawable icon = Globals.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.icon_attention);
    }

    /**
     * Message dialog param.
     */
    public static class MessageDialogParams {
        public boolean positiveVisible = true;
        public boolean negativeVisible = true;
        public boolean positiveEnabled = true;
        public boolean negativeEnabled = true;
        public String positiveText = "";
        public String negativeText = "";
        public boolean allowDismiss = false;

        /**
         * A null button text keeps the "" default, so the stored texts are never null.
         */
        public MessageDialogParams(
                boolean positiveVisible,
                boolean negativeVisible,
                boolean positiveEnabled,
                boolean negativeEnabled,
                String positiveText,
                String negativeText) {
            this.positiveVisible = positiveVisible;
            this.negativeVisible = negativeVisible;
            this.positiveEnabled = positiveEnabled;
            this.negativeEnabled  = negativeEnabled;

            if (positiveText != null) {
                this.positiveText = positiveText;
            }

            if (negativeText != null) {
                this.negativeText = negativeText;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.message_dialog, container, false);

        messageText = (TextView) rootView.findViewById(R.id.MessageDialogText);
        positiveButton = (TextView) rootView.findViewById(R.id.MessageDialogButton1);
        negativeButton = (TextView) rootView.findViewById(R.id.MessageDialogButton2);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null or empty message is hidden with INVISIBLE, which, unlike GONE, keeps its space in
        // the layout.
        if (message != null && !message.equals("")) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
        } else {
            messageText.setVisibility(View.INVISIBLE);
        }

        // True when at most one button shows, in which case the visible one gets the single-button
        // background. For example, positive visible and negative hidden gives true, so only the
        // positive button is restyled. If both are hidden, neither is restyled.
        boolean singleButtonVisible = !positiveVisible || !negativeVisible;
        if (positiveButton != null) {
            positiveButton.setVisibility(positiveVisible ? View.VISIBLE : View.GONE);
            positiveButton.setEnabled(positiveEnabled);
            positiveButton.setText(positiveButtonText);

            if (positiveVisible && singleButtonVisible) {
                positiveButton.setBackgroundResource(R.drawable.dialog_button_one);
            }
        }

        if (negativeButton != null) {
            negativeButton.setVisibility(negativeVisible ? View.VISIBLE : View.GONE);
            negativeButton.setEnabled(negativeEnabled);
            negativeButton.setText(negativeButtonText);

            if (negativeVisible && singleButtonVisible) {
                negativeButton.setBackgroundResource(R.drawable.dialog_button_one);
            }
        }

        // The handlers read listener when clicked, so a listener set after onStart is still used.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onPositiveClick();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onNegativeClick();
                }
            }
        });
    }

    // Called when the Fragment's View has been detached/destroyed
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the view references lets the old view hierarchy be collected while the fragment
        // instance lives on.
        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);

        rootView = null;
        messageText = null;
        positiveButton = null;
        negativeButton = null;

        listener = null;
    }

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    public void setMessage(Drawable icon, String messageText) {
        message = messageText;
    }

    /**
     * A null argument leaves the current settings unchanged. New values take effect at the next
     * onStart.
     */
    public void applyParams(MessageDialogParams dialogParams) {
        if (dialogParams != null) {
            this.positiveVisible = dialogParams.positiveVisible;
            this.positiveButtonText = dialogParams.positiveText;
            this.positiveEnabled = dialogParams.positiveEnabled;

            this.negativeVisible = dialogParams.negativeVisible;
            this.negativeButtonText = dialogParams.negativeText;
            this.negativeEnabled = dialogParams.negativeEnabled;
        }
    }

    public interface MessageDialogListener {
        void onPositiveClick();
        void onNegativeClick();
    }
}
