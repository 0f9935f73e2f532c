/*
 * Manages a photo-attachment panel. createView inflates the layout and keeps references to the
 * preview, delete button, caption input, separator and add-photo area. setImageUri normalizes a
 * chosen URI and shows the preview with its companions, and the delete button clears the URI and
 * hides them again. While showing an image, a background task decodes it and raises an alert if
 * decoding fails or either side is 100 pixels or less. In read-only mode, delete is hidden, the
 * preview is disabled and the caption is locked or hidden. createView must run before setImageUri,
 * because refreshViews uses the views without null checks.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torletro.beautycircle.R;
import com.renvivel.utility.ImageFileHelper;
import com.renvivel.utility.ImageUtils;
import com.pf.common.PfCommon;
import com.pf.common.utility.PromisedTask;

import w.PfImageView;
import app.dialogs.AlertDialog;

public class FeedbackImageController {
    private final Activity activity;
    /**
     * When true, refreshViews hides delete and locks or hides the caption whenever an image is
     * shown.
     */
    private boolean readOnly = false;
    /**
     * A null value means no image is attached, and refreshViews keys everything on this field.
     */
    private Uri imageUri = null;

    private View addPhotoLayout = null;
    private View deleteButton = null;
    private EditText textInput = null;
    private PfImageView imageView = null;
    private View separator = null;
    private View rootView;

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            imageUri = null;
            // Passing false restores the layout without an image: the preview, delete button,
            // text input and separator are hidden, and the add-photo layout stays.
            refreshViews(false);
        }
    };

    public FeedbackImageController(Activity activity, boolean readOnly) {
        this.activity = activity;
        this.readOnly = readOnly;
    }

    /**
     * The inflated view is not attached to container, which is only used for layout parameters.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_widget_feedback_image, container, false);

        addPhotoLayout = view.findViewById(R.id.write_post_add_photo_layout);

        imageView = (PfImageView) view.findViewById(R.id.image_container);
        // The preview and delete button start hidden, whatever the layout declares.
        if (imageView != null)
            imageView.setVisibility(View.GONE);

        deleteButton = view.findViewById(R.id.delete_image_btn);
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
            deleteButton.setOnClickListener(deleteClickListener);
        }

        separator = view.findViewById(R.id.write_post_separator);
        textInput = (EditText) view.findViewById(R.id.write_post_text);

        // With no URI set yet, this takes the restore branch: it hides the image parts and empties
        // the caption.
        refreshViews(false);

        rootView = view;
        return view;
    }

    public View getView() {
        return rootView;
    }

    /**
     * hideAddPhotoLayout matters only when no image is set. With true, only the add-photo area is
     * hidden. With false, the preview, delete, caption and separator are hidden and the caption
     * text is cleared.
     */
    private void refreshViews(final boolean hideAddPhotoLayout) {
        if (imageUri != null) {
            new PromisedTask<Void, Void, Void>() {
                @Override
                protected Void run(Void param) {
                    // The field is read again because the task runs later, and the delete button
                    // may have cleared it in the meantime.
                    if (imageUri != null) {
                        Bitmap bmp = ImageUtils.decodeBitmap(PfCommon.getContext(), imageUri);
                        // The alerts are shown on the main thread; this runs on a background one.
                        if (bmp == null) {
                            activity.runOnUiThread(() -> new AlertDialog.AndroidStyleBuilder(activity)
                                    .applyNoTitleStyle()
                                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                    .setMessageRes(R.string.bc_write_post_message_open_photo_fail)
                                    .show());
                        } else if ((bmp.getWidth() <= 100 || bmp.getHeight() <= 100)) {
                            activity.runOnUiThread(() -> new AlertDialog.AndroidStyleBuilder(activity)
                                    .applyNoTitleStyle()
                                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                    .setMessageRes(R.string.bc_write_post_message_photo_too_small)
                                    .show());
                        }
                    }
                    return null;
                }
            }.start(null);

            // The preview is shown at once, without waiting for the background size and decode
            // check.
            imageView.setImageURI(imageUri);
            imageView.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            textInput.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);

            if (readOnly) {
                deleteButton.setVisibility(View.GONE);
                imageView.setEnabled(false);
                // A caption that already has text stays visible but cannot be edited.
                if (textInput.length() > 0) {
                    textInput.setEnabled(false);
                    // Removing the background makes the locked caption read as plain text rather
                    // than an input box.
                    textInput.setBackgroundResource(0);
                } else {
                    // Hide text input if it is empty
                    textInput.setVisibility(View.GONE);
                }
            }
        }
        // Restore original layout
        else {
            if (hideAddPhotoLayout) {
                addPhotoLayout.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                textInput.setVisibility(View.GONE);
                textInput.getText().clear();
                separator.setVisibility(View.GONE);
            }
        }
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        // A null argument is ignored, so removing an image only happens through the delete button.
        if (imageUri != null) {
            this.imageUri = ImageFileHelper.normalizeUri(imageUri);
            refreshViews(false);
        }
    }
}
