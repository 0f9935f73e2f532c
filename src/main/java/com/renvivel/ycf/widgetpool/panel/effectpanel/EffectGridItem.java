/*
 * A single cell of the effect grid, which inflates its layout into itself and exposes setters for
 * the name, thumbnail, check state and the visibility of its more, new, close and check parts.
 * Thumbnails given by path are decoded on a background pool while a placeholder shows.
 * currentImagePath records the latest request so that a decode finishing late cannot overwrite a
 * newer image. A tap on the close button reaches the listener with this item, not the button, as
 * its view.
 */
package com.renvivel.ycf.widgetpool.panel.effectpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivel.ycf.R;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * The only constructor also takes a listener, so XML inflation, which needs the standard View
 * constructors, cannot create this class; the annotation silences the lint warning about that.
 */
@SuppressLint("ViewConstructor")
public class EffectGridItem extends RelativeLayout {
    private TextView nameText;
    private ImageView photo;
    private View checkView;
    public View moreNewIcon;
    private View newIconContainer;
    private View moreBtnContainer;
    private View itemContainer;
    private View closeButton;
    private Context context;
    private View.OnClickListener clickListener;
    /**
     * Path of the latest setEffectImage(String) call, or null after a null path; each async load
     * compares its own path against it before showing anything.
     */
    private String currentImagePath;

    /**
     * closeListener is stored and later called with this item as its argument, so one listener can
     * serve many items and still tell which one was closed.
     */
    public EffectGridItem(Context context, View.OnClickListener closeListener) {
        super(context);
        this.context = context;
        clickListener = closeListener;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views directly as children of this
        // RelativeLayout.
        View rootView = layoutInflater.inflate(R.layout.effect_grid_item, this);
        bindViews(rootView);
    }

    private void bindViews(View view) {
        photo = (ImageView) view.findViewById(R.id.effectGridPhoto);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        checkView = view.findViewById(R.id.effectGridCheck);
        nameText = (TextView) view.findViewById(R.id.effectThumbName);
        itemContainer = view.findViewById(R.id.effectGridItemContainer);
        moreBtnContainer = view.findViewById(R.id.effectMoreBtnContainer);
        moreNewIcon = view.findViewById(R.id.effectMoreNewIcon);
        newIconContainer = view.findViewById(R.id.effectNewIconContainer);
        closeButton = view.findViewById(R.id.effectClose);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Forwards the grid item rather than the clicked button.
                clickListener.onClick(EffectGridItem.this);
            }
        });

    }

    public void setEffectName(CharSequence s) {
        nameText.setText(s);
    }

    public void setEffectImage(Bitmap preview) {
        photo.setImageBitmap(preview);
    }

    public void setEffectImage(int resId) {
        photo.setImageResource(resId);
    }

    /**
     * The placeholder is shown at once. A null path keeps the placeholder and sets
     * currentImagePath to null, so any load still running for an earlier path is dropped when it
     * finishes.
     */
    public void setEffectImage(final String imagePath) {
        showPreloadingImage();
        currentImagePath = imagePath;
        if (imagePath == null) {
            return;
        }

        // THREAD_POOL_EXECUTOR lets several items decode in parallel instead of waiting in
        // AsyncTask's default serial queue.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return decodeImage(params);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                onBitmapLoaded(result);
            }

            protected Bitmap decodeImage(Void... params) {
                Bitmap bitmap = null;

                if (imagePath.indexOf("assets://") == 0) {
                    try (BufferedInputStream in = new BufferedInputStream
                                (context.getAssets()
                                        .open(imagePath.substring("assets://".length())))) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else
                    bitmap = BitmapFactory.decodeFile(imagePath);

                return bitmap;
            }

            protected void onBitmapLoaded(Bitmap bitmap) {
                // Runs on the UI thread. If setEffectImage was called again with another path, or
                // with null, this result is stale and is discarded.
                if (!imagePath.equals(currentImagePath)) {
                    return;
                }
                if (bitmap != null) {
                    photo.setImageBitmap(bitmap);
                } else {
                    showPreloadingImage();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showPreloadingImage() {
        photo.setImageResource(R.drawable.preloading_preset_s);
    }

    public void setImage(Bitmap bitmap) {
        photo.setImageBitmap(bitmap);
    }

    public void setEffectImageChecked(boolean checked) {
        checkView.setSelected(checked);
    }

    /**
     * Returns the width as set in the layout params, not the measured width, so it can be the
     * negative MATCH_PARENT or WRAP_CONTENT constant; the cast needs the photo's parent to be a
     * RelativeLayout.
     */
    public int getImageWidth() {
        LayoutParams layoutParams = (LayoutParams) photo
                .getLayoutParams();
        return layoutParams.width;
    }

    public int getImageHeight() {
        LayoutParams layoutParams = (LayoutParams) photo
                .getLayoutParams();
        return layoutParams.height;
    }

    /**
     * The more button and the normal item content are exclusive: exactly one of the two containers
     * is visible.
     */
    public void setMoreVisible(boolean visible) {
        if (visible) {
            moreBtnContainer.setVisibility(View.VISIBLE);
            itemContainer.setVisibility(View.GONE);
        } else {
            moreBtnContainer.setVisibility(View.GONE);
            itemContainer.setVisibility(View.VISIBLE);
        }
    }

    public void setNewIconVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden part takes no layout space.
        int visibility = visible ? View.VISIBLE : View.GONE;
        newIconContainer.setVisibility(visibility);
    }

    public void setCloseVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        closeButton.setVisibility(visibility);
    }

    public void setCheckVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        checkView.setVisibility(visibility);
    }
}
