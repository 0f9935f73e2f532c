/*
 * A fragment that reuses the message dialog layout as a single-button retry prompt. The optional
 * message is applied when the view is created, the second button is hidden, and the first is
 * restyled as a lone retry button that forwards clicks to the retry listener.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivel.ycf.R;

public class RetryDialogFragment extends Fragment {

    private String message = null;

    private View rootView;

    private View.OnClickListener retryListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.message_dialog, container, false);

        // A null or empty message leaves the layout's own text in place.
        if (message != null && !message.isEmpty()) {
            TextView messageText = (TextView) rootView.findViewById(R.id.MessageDialogText);
            messageText.setText(message);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View cancelButton = rootView.findViewById(R.id.MessageDialogButton2);
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }

        View modalBackground = rootView.findViewById(R.id.MessageDialogBackground);
        if (modalBackground != null) {
            // A clickable background consumes touches, so taps outside the dialog box do not reach
            // the views underneath.
            modalBackground.setClickable(true);
        }

        TextView retryButton = (TextView) rootView.findViewById(R.id.MessageDialogButton1);
        if (retryButton != null) {
            retryButton.setBackgroundResource(R.drawable.dialog_button_one);
            retryButton.setText(R.string.more_retry);
            retryButton.setTextColor(this.getResources().getColor(R.color.dialog_ok_color));
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when clicked, so setRetryListener may also be called
                    // after the view exists.
                    if (retryListener != null) {
                        retryListener.onClick(v);
                    }
                }
            });
        }
    }

    public void setRetryListener(View.OnClickListener listener) {
        retryListener = listener;
    }

    /**
     * Must be called before onCreateView; later calls are not shown.
     */
    public void setMessage(String text) {
        message = text;
    }
}
