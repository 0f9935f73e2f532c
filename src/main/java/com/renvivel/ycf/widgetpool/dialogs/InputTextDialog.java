/*
 * A modal dialog that shows a hint message and an editable text field with OK and cancel buttons,
 * configured through the nested Builder. build() both creates and shows the dialog. Showing it
 * triggers onCreate, which fills the views from the values the constructor copied out of the
 * builder. Each button dismisses the dialog and then calls its listener, which can read the typed
 * text through getInputText.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import app.dialogs.BaseDialog;
import com.renvivel.ycf.R;

public final class InputTextDialog extends BaseDialog {
    private final int messageResId;
    private final DialogInterface.OnClickListener positiveListener;
    private final DialogInterface.OnClickListener negativeListener;
    private final String initialText;
    private EditText inputEditText;

    /**
     * Collects optional settings. Any left unset fall back to defaults in the dialog constructor,
     * and each call to build() shows a separate dialog.
     */
    public static final class Builder {
        private final Activity activity;
        private int messageResId;
        private String initialText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(int messageResId) {
            this.messageResId = messageResId;
            return this;
        }

        public Builder setInitialText(String initialText) {
            this.initialText = initialText;
            return this;
        }

        public Builder setPositiveListener(DialogInterface.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder setNegativeListener(DialogInterface.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        /**
         * Returns a dialog that is already showing, so callers need not call show() themselves.
         */
        public InputTextDialog build() {
            InputTextDialog inputTextDialog = new InputTextDialog(this);
            inputTextDialog.show();
            return inputTextDialog;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TextView hintTextView = (TextView) this.findViewById(R.id.hintTextView);
        hintTextView.setText(messageResId);

        inputEditText = (EditText) this.findViewById(R.id.inputEditText);
        // The constructor has already turned a null initial text into "", so the field never
        // receives null.
        inputEditText.setText(initialText);

        final TextView okButton = (TextView) this.findViewById(R.id.dialogButtonText1);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first and then calling the listener keeps inputEditText set, so the
                // listener can still read the text through getInputText.
                InputTextDialog.this.dismiss();
                if (positiveListener != null) {
                    positiveListener.onClick(InputTextDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });

        final TextView cancelButton = (TextView) this.findViewById(R.id.dialogButtonText2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputTextDialog.this.dismiss();
                if (negativeListener != null) {
                    negativeListener.onClick(InputTextDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
    }

    private InputTextDialog(Builder builder) {
        super(builder.activity, R.layout.hint_input_text_dialog, R.style.InputDialogStyle);
        // An unset id stays 0 and is replaced by the default description string.
        messageResId = builder.messageResId > 0 ? builder.messageResId : R.string.confirm_leave_page_description;
        // A null or empty initial text becomes "".
        initialText = !TextUtils.isEmpty(builder.initialText) ? builder.initialText : "";
        positiveListener = builder.positiveListener;
        negativeListener = builder.negativeListener;

        Window dialogWindow = getWindow();
        // Asks for the soft keyboard to show when the window gets focus and resizes the window so
        // the field stays visible above it. Touches outside the dialog do not cancel it.
        dialogWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Returns "" until onCreate has run; after that it returns the live field contents, which stay
     * readable after dismissal.
     */
    public String getInputText() {
        if (inputEditText != null) {
            return inputEditText.getText().toString();
        } else {
            return "";
        }
    }
}
