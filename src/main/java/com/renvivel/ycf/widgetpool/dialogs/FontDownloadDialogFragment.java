/*
 * Shows a confirmation dialog for downloading one font, with the font's name, file size and a
 * preview image, and reports the user's choice to a listener. Callers must call setFontInfo and
 * setListener before the activity is created. onActivityCreated reads both once: it first fills
 * the views through loadPreview and then wires the buttons through bindButtons. Either button
 * notifies the listener, if one is set, and then dismisses the dialog.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.R;
import com.renvivel.ycf.textbubble.utility.FontCatalog;
import com.pf.common.utility.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FontDownloadDialogFragment extends ConfigurableDialogFragment {

    private View rootView;
    private TextView fontNameText;
    private TextView fontSizeText;
    private ImageView previewImage;
    private View downloadButton;
    private View cancelButton;

    private FontDownloadListener listener;
    private FontCatalog.FontItem fontInfo;
    /**
     * Decoded preview image. It stays null when the path is missing, the asset cannot be opened or
     * the data is not a decodable image, and in that case the image view keeps its layout default.
     */
    private Bitmap previewBitmap;

    public interface FontDownloadListener {
        void onDownload(FontCatalog.FontItem fontItem);
        void onCancel();
    }

    /**
     * Hands the current fontInfo, which may be null, to the listener before dismissing, so the
     * download request is delivered even though the dialog closes either way.
     */
    View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onDownload(fontInfo);
            }

            FontDownloadDialogFragment.this.dismiss();
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onCancel();
            }

            FontDownloadDialogFragment.this.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.text_bubble_font_download_dialog, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up in loadPreview, so it must run before bindButtons, which only
        // attaches handlers to buttons that were found.
        loadPreview();
        bindButtons();
    }

    private void loadPreview() {
        fontNameText = (TextView)rootView.findViewById(R.id.textBubbleDownloadFontName);
        fontSizeText = (TextView)rootView.findViewById(R.id.textBubbleDownloadFontSizeText);
        previewImage = (ImageView)rootView.findViewById(R.id.textBubbleDownloadPreviewImage);
        downloadButton = rootView.findViewById(R.id.textBubbleFontDownloadBtn);
        cancelButton = rootView.findViewById(R.id.textBubbleFontCancelBtn);

        // Without font info the texts and the preview keep their layout defaults, but the buttons
        // are still found and bound.
        if (fontInfo != null) {
            String fontName = fontInfo.getDisplayName();
            String fontSize = fontInfo.getFileSize();
            String previewPath = fontInfo.getPreviewPath();

            if (fontNameText != null && fontNameText != null) {
                // The label resource and the name are joined with a single space.
                fontNameText.setText(getString(R.string.text_bubble_FontName) + " " + fontName);
            }

            if (fontSizeText != null) {
                fontSizeText.setText(getString(R.string.text_bubble_FontSize) + " " + fontSize);
            }

            if (previewImage != null && previewPath != null) {
                InputStream inStream = null;

                try {
                    // An index of 0 means the path starts with FontCatalog.assetsPrefix. The
                    // prefix is cut off and the rest is opened from the app's assets, so the
                    // prefix followed by fonts/a.png opens the asset fonts/a.png. Any other path
                    // is read as a file on disk.
                    if (previewPath.indexOf(FontCatalog.assetsPrefix) == 0) {
                        inStream = new BufferedInputStream(getActivity().getAssets().open(previewPath.substring(FontCatalog.assetsPrefix.length())));
                        previewBitmap = BitmapFactory.decodeStream(inStream);
                    } else {
                        // decodeFile reports failure by returning null rather than throwing, so
                        // only the asset open in the other branch can reach the catch below.
                        previewBitmap = BitmapFactory.decodeFile(previewPath);
                    }
                } catch (IOException e) {
                    Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new String[]{"fontDownloadDialog", e.toString()})));
                } finally {
                    // Closes the asset stream whether or not decoding succeeded; a failure to
                    // close is only logged.
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new String[]{"fontDownloadDialog", e.toString()})));
                        }
                    }
                }

                if (previewBitmap != null) {
                    previewImage.setImageBitmap(previewBitmap);
                    // SRC_ATOP with white paints every non-transparent pixel white while keeping
                    // its alpha, so the preview shows as a white silhouette.
                    previewImage.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    /**
     * A button missing from the layout is skipped rather than causing a crash.
     */
    private void bindButtons() {
        if (downloadButton != null) {
            downloadButton.setOnClickListener(downloadClickListener);
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(cancelClickListener);
        }
    }

    // Called when the Fragment's View has been detached/destroyed
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setListener(FontDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before onActivityCreated, because the views are filled only once and later
     * changes are not shown.
     */
    public void setFontInfo(FontCatalog.FontItem fontItem) {
        fontInfo = fontItem;
    }
}
