/*
 * A fragment styled as a progress dialog, with a title, a message, a progress bar with a
 * percentage and a cancel button. The title, message and cancel state are stored by setters and
 * copied into the views at each onStart, which also resets progress to 0%; setProgress updates the
 * views directly. The cancel button asks the application's shared helper to cancel.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;

public class ProgressDialogFragment extends Fragment {

    private String title = "";
    private String message = "";
    private Boolean cancelEnabled = true;

    private View rootView;
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView messageText;
    private TextView percentageText;
    private Button cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.progress_dialog, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.ProgressBar);
        titleText = (TextView) rootView.findViewById(R.id.ProgressBarTitle);
        messageText = (TextView) rootView.findViewById(R.id.ProgressBarMessage);
        percentageText = (TextView) rootView.findViewById(R.id.ProgressBarPercentage);
        cancelButton = (Button) rootView.findViewById(R.id.ProgressDialogCancelButton);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        titleText.setText(title);
        messageText.setText(message);
        // Every start, including a return from the background, shows 0 until the next setProgress
        // call.
        progressBar.setProgress(0);
        percentageText.setText("0%");
        cancelButton.setEnabled(cancelEnabled);
        // Casts the application context to Globals, and sends the cancel request to its shared
        // helper rather than to this fragment.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Globals)getActivity().getApplicationContext()).getSharedHelper().cancel();
            }
        });
    }

    // Called when the Fragment's View has been detached/destroyed
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        rootView = null;
        progressBar = null;
        titleText = null;
        messageText = null;
        percentageText = null;
        cancelButton = null;
        // A disabled cancel state does not carry over to a recreated view; the button starts out
        // enabled again.
        cancelEnabled = true;
    }

    public void setTitle(String titleMessage) {
        title = titleMessage;
    }

    public void setMessage(String messageContent) {
        message = messageContent;
    }

    /**
     * Ignored while no view exists. The value is shown unchanged, so 42 gives "42%".
     */
    public void setProgress(int progress) {
        if (progressBar != null && percentageText != null) {
            progressBar.setProgress(progress);
            String progressPercentage = Integer.toString(progress);
            percentageText.setText(progressPercentage + "%");
        }
    }

    /**
     * Stored even when there is no view, so the next onStart applies it.
     */
    public void setCancelEnabled(Boolean enabled) {
        if (cancelButton != null) {
            cancelButton.setEnabled(enabled);
        }

        cancelEnabled = enabled;
    }
}
