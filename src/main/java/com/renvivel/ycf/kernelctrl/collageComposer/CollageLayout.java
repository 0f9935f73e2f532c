/*
 * Builds a collage preview: setTemplate loads one bitmap per StatusManager image id, has
 * CollageComposer render this layout at scale 1.0, and shows the result as the single child view
 * and, if one was set, in the thumbnail view. getPhoto maps cell indexes onto the loaded photos,
 * and isReady gates runComposition's callback. This layout owns the photo bitmaps and recycles
 * them on each reload and on release.
 */
package com.renvivel.ycf.kernelctrl.collageComposer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvivel.ycf.kernelctrl.collageComposer.CollageTemplateParser.Collage;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows a collage template filled with the photos being edited (StatusManager's image ids, one
 * per image cell in order, repeated when there are fewer photos than cells).
 */
public class CollageLayout extends FrameLayout {
    /** Told when the photos of the template are loaded. */
    public interface Callback {
        void onReady();
    }

    private Collage template;
    private final List<Bitmap> photos = new ArrayList<Bitmap>();
    private HashMap<?, ?> faceRectMap;
    private ImageView thumbnailView;
    private Drawable borderDrawable;
    private boolean ready;

    public CollageLayout(Context context) {
        super(context);
    }

    public CollageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Lays the template out with the photos and shows it, scaled to the layout's width. */
    public void setTemplate(Collage collage) {
        // The template and photos are stored before render is handed this layout, so anything
        // render takes from this layout is current.
        this.template = collage;
        loadPhotos();
        removeAllViews();
        ImageView preview = new ImageView(getContext());
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap composed = CollageComposer.getInstance().render(getContext(), this, 1.0);
        preview.setImageBitmap(composed);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The thumbnail shows the same bitmap object as the preview; a null render leaves the
        // thumbnail as it was.
        if (thumbnailView != null && composed != null) {
            thumbnailView.setImageBitmap(composed);
        }
        ready = true;
    }

    public Collage getTemplate() {
        return template;
    }

    private void loadPhotos() {
        recyclePhotos();
        List<Long> ids = StatusManager.getInstance().getImageIds();
        // With no ids the list stays empty and getPhoto returns null for every cell.
        if (ids == null) {
            return;
        }
        for (Long id : ids) {
            ImageBuffer buffer = ViewEngine.getInstance().getImageBuffer(id, 1.0, null);
            if (buffer != null) {
                photos.add(buffer.toBitmap());
                // The bitmap is kept and only the buffer is released; an id without a buffer is
                // skipped, so later photos move up one place.
                buffer.release();
            }
        }
    }

    /** The photo for the index-th image cell. */
    public Bitmap getPhoto(int index) {
        // Wraps the index: with 3 photos, cell 4 gets photo 1.
        return photos.isEmpty() ? null : photos.get(index % photos.size());
    }

    public boolean isReady() {
        return ready && template != null;
    }

    /** Calls back once the template and its photos are ready to compose. */
    public void runComposition(final Callback callback) {
        // Checked when the posted task runs, not now; if not ready then, the callback is never
        // called.
        post(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    callback.onReady();
                }
            }
        });
    }

    public void setFaceRectMap(HashMap<?, ?> faceRects) {
        this.faceRectMap = faceRects;
    }

    public void setThumbnailView(ImageView view) {
        this.thumbnailView = view;
    }

    public void setBorderDrawable(Drawable drawable) {
        this.borderDrawable = drawable;
        setBackground(drawable);
    }

    private void recyclePhotos() {
        for (Bitmap photo : photos) {
            if (photo != null) {
                photo.recycle();
            }
        }
        photos.clear();
    }

    public void release() {
        // Cleared first so a composition task already posted sees the layout as not ready and
        // skips its callback.
        ready = false;
        removeAllViews();
        recyclePhotos();
        template = null;
    }
}
