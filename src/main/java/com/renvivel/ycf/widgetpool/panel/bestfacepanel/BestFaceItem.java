package com.renvivel.ycf.widgetpool.panel.bestfacepanel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BestFaceItem extends LinearLayout implements Checkable {
    private ImageView imageView;
    private View newIcon;
    private View closeIcon;
    private TextView nameView;
    private View.OnClickListener onItemDelete;

    /**
     * Holder that pairs a preset with the id, display name, thumbnail path, source type and
     * selection state shown for it. All fields are public and filled in by the constructor.
     */
    public static class ItemData {
        public BestFaceDataCenter.FaceTemplate template;
        public String guid = "";
        public String displayName = "";
        public String thumbnailPath = null;
        public BestFaceDataCenter.SourceType sourceType = null;
        public boolean selected = false;

        public ItemData(BestFaceDataCenter.FaceTemplate template, String id, String name, String tPath, BestFaceDataCenter.SourceType type, boolean selected) {
            this.template = template;
            this.guid = id;
            this.displayName = name;
            this.thumbnailPath = tPath;
            this.sourceType = type;
            this.selected = selected;
        }
    }

    public enum LayoutType {
        MORE_TYPE,
        PRESET_TYPE,
        SKU_TYPE;

        public static LayoutType fromIndex(int index){
            // 0 maps to MORE_TYPE and 1 to PRESET_TYPE. Every other value, including negative
            // ones, maps to SKU_TYPE.
            return index == 0 ? LayoutType.MORE_TYPE : index == 1 ? LayoutType.PRESET_TYPE : LayoutType.SKU_TYPE;
        }
    }

    public BestFaceItem(Context context, LayoutType type) {
        super(context);
        initLayout(context, type);
    }

    public BestFaceItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Views inflated from XML always use the preset layout type.
     */
    public BestFaceItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context, LayoutType.PRESET_TYPE);
    }

    public void setImage(Bitmap bitmap) {
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void setImage(final String path){
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                Bitmap bitmap = null;
                try {
                    if (path.indexOf("assets://") == 0) {
                        InputStream is = new BufferedInputStream(getContext().getAssets().open(path.substring("assets://".length())));
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                    } else {
                        bitmap = BitmapFactory.decodeFile(path);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Object o) {
                Bitmap bitmap = (Bitmap)o;
                // A failed decode keeps whatever image is already shown.
                if (bitmap != null) {
                    BestFaceItem.this.setImage(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void setImage(Drawable drawable) {
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    public void setNewIconVisible(boolean visible) {
        if (newIcon != null) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            newIcon.setVisibility(visibility);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initLayout(Context context, LayoutType type) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_best_face_template_item, this);

        // The "more" icon is only ever made visible here. For other layout types it keeps the
        // visibility set in the layout XML.
        if(type == LayoutType.SKU_TYPE) {
            View moreIcon = findViewById(R.id.bestFaceItemMoreIcon);
            if(moreIcon != null) {
                moreIcon.setVisibility(View.VISIBLE);
            }
        }

        if (!isInEditMode()) {
            imageView = (ImageView) findViewById(R.id.bestFaceItemImage);
            newIcon = findViewById(R.id.bestFaceItemNewIcon);
            closeIcon = findViewById(R.id.bestFaceItemCloseIcon);
            this.nameView = (TextView) findViewById(R.id.bestFaceItemName);
            if (closeIcon != null) {
                // The close icon hides itself before notifying anyone. The listener receives this
                // item, not the icon, as the clicked view.
                closeIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BestFaceItem.this.setCloseIconVisible(false);
                        if (onItemDelete != null) {
                            onItemDelete.onClick(BestFaceItem.this);
                        }
                    }
                });
            }
        }
    }

    public void setCloseIconVisible(boolean bShow) {
        int visibility = bShow ? View.VISIBLE : View.GONE;
        if (this.closeIcon != null) {
            this.closeIcon.setVisibility(visibility);
        }
    }

    public void setNameVisible(boolean bShow) {
        if (this.nameView != null) {
            this.nameView.setVisibility(bShow ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnItemDelete(View.OnClickListener onItemDelete) {
        this.onItemDelete = onItemDelete;
    }

    @Override
    public void setChecked(boolean b) {
        // Checking is mirrored only into the view's selected flag; isChecked does not read it
        // back.
        this.setSelected(b);
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void toggle() {

    }

    public void loadImage(ActivityPhotoZoom src, final String guidRelativePath) {
        // Clears the current bitmap before asking src to load the asset into imageView, so the old
        // picture is not left showing. A null path or a missing image view does nothing.
        if (this.imageView != null && guidRelativePath != null) {
            imageView.setImageBitmap(null);
            src.showAssetImage(guidRelativePath, imageView);
        }
    }

    public void setName(CharSequence name) {
        if (this.nameView != null) {
            this.nameView.setText(name);
        }
    }
}
