/*
 * Loads images from a Uri through Glide into this ImageView and sizes the view from the loaded
 * image. Attributes read at construction set the placeholder, the crop, circle or rounded-corner
 * shaping, the fade, disk caching, GIF playback and the resize mode. buildRequestOptions turns
 * these into Glide request options each time loadImage runs. A successful load records the Uri and
 * bitmap. These later drive the same-Uri skip in loadImage and the sizing in applyResizeMode,
 * which onMeasure calls. Image and background setters notify an optional change listener.
 */
package w;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pf.common.image.R;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class PfImageView extends ImageView {
    /**
     * Used as the placeholder resource when no bc_default_image attribute is given.
     */
    private static final int transparentColorRes = R.color.transparent_background;
    private int defaultImageRes = transparentColorRes;

    private boolean circleBitmap;
    private boolean squircleBitmap;
    private int squircleRadius;
    /**
     * When false, the placeholder is shown only while no bitmap has loaded yet, so a reload keeps
     * the old picture in the request options until the new one arrives.
     */
    private boolean drawDefaultWhenChanging = true;
    private boolean fadeIn;
    private int fadeDuration = 300;
    private boolean cacheOnDisk = true;
    /**
     * Pixel insets cut from each side of the decoded bitmap by CropTransformation. It stays null
     * unless at least one inset attribute is positive, and it takes precedence over
     * cropProportion.
     */
    private Rect cropRect;

    private BitmapLoadingListener imageLoadingListener;
    protected BitmapSetListener bitmapSetListener;
    private ImageChangeListener imageChangeListener;

    private boolean notIgnoreSameUri;
    /**
     * Fractions of width and height removed from each side by CropProportionTransformation. It
     * stays null unless one is positive, and it is ignored when cropRect is set.
     */
    private RectF cropProportion;

    /**
     * Uri of the last successful load. It is null from the start of a load until that load
     * succeeds.
     */
    private Uri currentUri;
    /**
     * Bitmap from the last successful non-GIF load. It is cleared at each load start, and GIF
     * loads never set it.
     */
    private Bitmap bitmap;

    /**
     * Explicit size from the latest loadImage call, with 0 meaning none. When both sides are set,
     * applyResizeMode uses this size ahead of the bitmap size.
     */
    private int requestWidth;
    private int requestHeight;

    /**
     * When set, setImageBitmap scales each bitmap to cover the view, and portraitCenterCropScale
     * multiplies the vertical offset. Resize mode 4 also uses that scale.
     */
    private boolean adjudgePortraitCenterCrop;
    private float portraitCenterCropScale = 1;

    /**
     * With autoPlay, a Uri ending in .gif in any letter case is loaded as an animated GifDrawable
     * instead of a bitmap.
     */
    private boolean autoPlay;
    /**
     * 0 leaves measuring to ImageView. Modes 1 and 2 fit the width or height, 3 scales by width, 4
     * applies the portrait rules, and 5 and 6 make a square from the width or height.
     */
    private int resizeMode;

    public void setImageChangeListener(ImageChangeListener imageChangeListener) {
        this.imageChangeListener = imageChangeListener;
    }

    public void setNotIgnoreSameUri(boolean notIgnoreSameUri) {
        this.notIgnoreSameUri = notIgnoreSameUri;
    }

    public PfImageView(Context context) {
        this(context, null);
    }

    public PfImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are skipped in the layout editor, so the field defaults hold there. The touch
     * listener returns false, so touches still reach the view's own handling.
     */
    public PfImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            loadAttributes(context, attrs, defStyle);
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }
    }

    /**
     * Reads the styleable attributes into fields. The TypedArray is recycled at the end, so every
     * read must come before that. The squircle radius defaults to 5 dp converted to pixels.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PfImageView,
                defStyleAttr, 0);
        resizeMode = a.getInteger(R.styleable.PfImageView_bc_resize_mode, 0);
        defaultImageRes = a.getResourceId(R.styleable.PfImageView_bc_default_image, transparentColorRes);
        circleBitmap = a.getBoolean(R.styleable.PfImageView_bc_circle_bitmap, false);
        squircleBitmap = a.getBoolean(R.styleable.PfImageView_bc_squircle_bitmap, false);
        squircleRadius = a.getDimensionPixelOffset(R.styleable.PfImageView_bc_squircle_radius, ResourceUtils.dpToPx(5));
        fadeIn = a.getBoolean(R.styleable.PfImageView_bc_fade_In_displayer, false);
        fadeDuration = a.getInteger(R.styleable.PfImageView_bc_fade_In_duration, 300);
        notIgnoreSameUri = a.getBoolean(R.styleable.PfImageView_bc_not_ignore_same_uri, false);
        adjudgePortraitCenterCrop = a.getBoolean(R.styleable.PfImageView_bc_adjudge_portrait_center_crop, false);
        portraitCenterCropScale = a.getFloat(R.styleable.PfImageView_bc_adjudge_portrait_center_crop_scale, 1f);
        // Built in a local and kept only when some inset is positive, so an all-zero crop leaves
        // cropRect null and adds no transformation.
        Rect cropRect = new Rect();
        cropRect.top = a.getDimensionPixelSize(R.styleable.PfImageView_bc_crop_top, 0);
        cropRect.bottom = a.getDimensionPixelSize(R.styleable.PfImageView_bc_crop_bottom, 0);
        cropRect.left = a.getDimensionPixelSize(R.styleable.PfImageView_bc_crop_left, 0);
        cropRect.right = a.getDimensionPixelSize(R.styleable.PfImageView_bc_crop_right, 0);
        if (cropRect.top > 0 || cropRect.bottom > 0 || cropRect.left > 0 || cropRect.right > 0) {
            this.cropRect = cropRect;
        }
        RectF cropProportion = new RectF();
        cropProportion.top = a.getFloat(R.styleable.PfImageView_bc_crop_proportion_top, 0f);
        cropProportion.bottom = a.getFloat(R.styleable.PfImageView_bc_crop_proportion_bottom, 0f);
        cropProportion.left = a.getFloat(R.styleable.PfImageView_bc_crop_proportion_left, 0f);
        cropProportion.right = a.getFloat(R.styleable.PfImageView_bc_crop_proportion_right, 0f);
        if (cropProportion.top > 0 || cropProportion.bottom > 0 || cropProportion.left > 0 || cropProportion.right > 0) {
            this.cropProportion = cropProportion;
        }
        cacheOnDisk = a.getBoolean(R.styleable.PfImageView_bc_cache_on_disk, true);
        autoPlay = a.getBoolean(R.styleable.PfImageView_bc_auto_play, false);
        a.recycle();
    }

    /**
     * Routes the platform setter through Glide with no explicit size and the default placeholder,
     * so the same-Uri skip applies here too.
     */
    @Override
    public void setImageURI(Uri uri) {
        loadImage(uri, null, null, null);
    }

    public void loadImageSized(Uri uri, Integer requestWidth, Integer requestHeight) {
        loadImage(uri, requestWidth, requestHeight, null);
    }

    /**
     * Affects only the fade between bitmaps, because the GIF path sets no transition.
     */
    public void setAnimationEnabled(boolean enabled) {
        fadeIn = enabled;
    }

    /**
     * Cross-fades over fadeDuration milliseconds when fadeIn is set. Otherwise the bitmap appears
     * without animation.
     */
    private TransitionOptions<?, Bitmap> getTransitionOptions() {
        return fadeIn ? BitmapTransitionOptions.withCrossFade(fadeDuration) : new BitmapTransitionOptions().dontTransition();
    }


    /**
     * A placeholder is given when drawDefaultWhenChanging is set or nothing has loaded yet. A
     * color string such as "#FF0000" wins over defaultImageRes. Color.parseColor throws
     * IllegalArgumentException for text it cannot parse. Returning null requests no placeholder.
     */
    private Drawable createPlaceholder(String defaultColorString) {
        if (drawDefaultWhenChanging || bitmap == null) {
            if (defaultColorString == null) {
                return ResourceUtils.getDrawable(defaultImageRes);
            } else {
                return new ColorDrawable(Color.parseColor(defaultColorString));
            }
        } else {
            return null;
        }
    }

    /**
     * Disk caching is all or nothing, set by cacheOnDisk. Any crop runs first, then the circle or
     * rounded-corner shaping. Circle wins when both shape flags are set.
     */
    private RequestOptions buildRequestOptions(String defaultColorString, Integer requestWidth, Integer requestHeight) {
        RequestOptions options = new RequestOptions()
                .placeholder(createPlaceholder(defaultColorString))
                .diskCacheStrategy(cacheOnDisk ? DiskCacheStrategy.ALL : DiskCacheStrategy.NONE);
        // With resize mode 0 and no explicit size, no override is applied and Glide sizes the
        // image from the target.
        if (resizeMode != 0 || requestWidth != null || requestHeight != null) {
            if (requestWidth != null || requestHeight != null) {
                // A missing side becomes 1. Example: loadImageSized(uri, 300, null) gives
                // override(300, 1).
                options = options.override(requestWidth != null ? requestWidth : 1, requestHeight != null ? requestHeight : 1);
            } else if (resizeMode == 1) {
                // Example: resize mode 1 on a 1080-pixel-wide screen with no explicit size gives
                // override(1080, 1).
                options = options.override(getContext().getResources().getDisplayMetrics().widthPixels, 1);
            } else if (resizeMode == 2) {
                options = options.override(1, getContext().getResources().getDisplayMetrics().heightPixels);
            } else if (getWidth() > 0 || getHeight() > 0) {
                options = options.override(getWidth() > 0 ? getWidth() : getContext().getResources().getDisplayMetrics().widthPixels,
                        getHeight() > 0 ? getHeight() : getContext().getResources().getDisplayMetrics().heightPixels);
            } else if (getLayoutParams().width > 0 || getLayoutParams().height > 0) {
                options = options.override(getLayoutParams().width > 0 ? getLayoutParams().width : getContext().getResources().getDisplayMetrics().widthPixels,
                        getLayoutParams().height > 0 ? getLayoutParams().height : getContext().getResources().getDisplayMetrics().heightPixels);
            }
        }

        Transformation<Bitmap> crop = null;
        if (cropRect != null) {
            crop = new CropTransformation(cropRect);
        } else if (cropProportion != null) {
            crop = new CropProportionTransformation(cropProportion);
        }

        if (circleBitmap) {
            // MultiTransformation applies its parts in the order given, so the pixel crop runs
            // before the circle or rounded corners.
            options = crop != null ? options.transform(new MultiTransformation<Bitmap>(crop, new CircleCrop())) : options.circleCrop();
        } else if (squircleBitmap) {
            options = crop != null ? options.transform(new MultiTransformation<Bitmap>(crop, new RoundedCorners(squircleRadius)))
                    : options.transform(new RoundedCorners(squircleRadius));
        } else if (crop != null) {
            options = options.transform(crop);
        }
        return options;
    }

    /**
     * Picks a request manager and builds options from the current fields, then clears currentUri
     * and bitmap. It then starts either a GIF or a bitmap request, whose listener records the
     * result and forwards it to imageLoadingListener. A true result from that listener tells Glide
     * the event was handled. Last, it stores the requested size and asks for a new layout if the
     * size changed.
     */
    public void loadImage(Uri uri, final Integer requestWidth, final Integer requestHeight, final String defaultColorString) {
        // The same URI is only loaded again when notIgnoreSameUri is set
        if (!notIgnoreSameUri && currentUri != null && currentUri.equals(uri)) {
            return;
        }

        // currentUri is cleared when a load starts and only set by a successful load, so a Uri whose
        // load is still running is not treated as a repeat.
        RequestManager glide;
        // Below Lollipop the request is bound to the Context rather than the view. If getting a
        // RequestManager fails, the error is logged and the load is dropped, with currentUri and
        // bitmap still as they were.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                    getContext() != null) {
                glide = Glide.with(getContext());
            } else {
                glide = Glide.with(this);
            }
        } catch (Throwable e) {
            Log.error(e);
            return;
        }
        // Options are built before bitmap is cleared, so createPlaceholder still sees the previous
        // bitmap when drawDefaultWhenChanging is off.
        RequestOptions requestOptions = buildRequestOptions(defaultColorString, requestWidth, requestHeight);
        currentUri = null;
        bitmap = null;
        if (autoPlay && uri != null && uri.toString().toLowerCase().endsWith(".gif")) {
            glide.asGif().load(uri).apply(requestOptions)
                    .listener(new RequestListener<GifDrawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean firstResource) {
                            if (uri == null) {
                                currentUri = uri;
                            }
                            // The resource and target are passed as null because
                            // BitmapLoadingListener is typed for Bitmap, not GifDrawable.
                            return imageLoadingListener != null && imageLoadingListener.onLoadFailed(e, model, null, firstResource);
                        }

                        @Override
                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean firstResource) {
                            // Records the Uri but not the bitmap, so getBitmapWidth, hasBitmap and
                            // the bitmap-based sizing see nothing for GIFs.
                            currentUri = uri;
                            return imageLoadingListener != null && imageLoadingListener.onResourceReady(null, model, null, dataSource, firstResource);
                        }
                    }).into(this);

        } else {
            glide.asBitmap().load(uri)
                    .transition(getTransitionOptions())
                    .apply(requestOptions)
                    .listener(new BitmapLoadingListener() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean firstResource) {
                            if (uri == null) {
                                currentUri = uri;
                            }
                            return imageLoadingListener != null && imageLoadingListener.onLoadFailed(e, model, target, firstResource);
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean firstResource) {
                            // Stores the result before any listener runs, so listeners can already
                            // use hasBitmap and getBitmapWidth.
                            currentUri = uri;
                            bitmap = resource;
                            if (bitmapSetListener != null) {
                                bitmapSetListener.onBitmapSet(resource);
                            }
                            return imageLoadingListener != null && imageLoadingListener.onResourceReady(resource, model, target, dataSource, firstResource);
                        }
                    })
                    .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(this));
        }

        // Stored after the request starts, with null becoming 0. A layout pass is requested only
        // when the size changed, because applyResizeMode prefers this size.
        int lastRequestWidth = this.requestWidth;
        int lastRequestHeight = this.requestHeight;
        this.requestWidth = requestWidth != null ? requestWidth : 0;
        this.requestHeight = requestHeight != null ? requestHeight : 0;
        if (lastRequestWidth != this.requestWidth || lastRequestHeight != this.requestHeight) {
            requestLayout();
        }
    }

    // Returns true when the resize mode has set the measured dimension
    private boolean applyResizeMode(int widthMeasureSpec, int heightMeasureSpec) {
        // Modes 5 and 6 need no image size: the view becomes a square with the spec width or the
        // spec height.
        if (resizeMode == 5) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, width);
            return true;
        }
        if (resizeMode == 6) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(height, height);
            return true;
        }
        int width = 0;
        int height = 0;
        // The image size comes from the explicit request when both sides are set. Otherwise it
        // comes from the last loaded bitmap, and failing that from a BitmapDrawable currently
        // shown, such as a bitmap set directly.
        if (requestWidth != 0 && requestHeight != 0) {
            width = requestWidth;
            height = requestHeight;
        } else if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            Drawable d = getDrawable();
            if (d instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                width = bitmap != null ? bitmap.getWidth() : 0;
                height = bitmap != null ? bitmap.getHeight() : 0;
            }
        }
        // With no known size, returning false lets ImageView measure normally.
        if (width == 0 || height == 0) {
            return false;
        }
        if (resizeMode == 1) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The height keeps the image's aspect ratio, rounded up. Example: an 800x600 image in
            // a 400-pixel-wide spec gives ceil(600*400/800) = 300.
            int measuredHeight = (int) Math.ceil((float) height * measuredWidth / width);
            setMeasuredDimension(measuredWidth, measuredHeight);
            return true;
        }
        if (resizeMode == 2) {
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Example: an 800x600 image with a 300-pixel-high spec gives ceil(800*300/600) = 400.
            int measuredWidth = (int) Math.ceil((float) width * measuredHeight / height);
            setMeasuredDimension(measuredWidth, measuredHeight);
            return true;
        }
        // The view takes the full spec size, and the image is scaled from its top-left corner by
        // the width ratio only. Example: a 200-pixel-wide image in a 600-wide view is scaled by 3
        // in both directions.
        if (resizeMode == 3) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(measuredWidth, measuredHeight);
            setScaleType(ScaleType.MATRIX);
            final Matrix matrix = getImageMatrix();
            float multiple = (measuredWidth / (float) width);
            matrix.setScale(multiple, multiple, 0, 0);
            setImageMatrix(matrix);
            return true;
        }
        if (resizeMode == 4) {
            // Images with a width-to-height ratio of at least 3:4 are center-cropped at their own
            // aspect ratio. Narrower ones get a 3:4 frame, with height equal to width*4/3, and a
            // hand-built matrix.
            if (width / (float) height >= 0.75f) {
                setScaleType(ScaleType.CENTER_CROP);
                int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                int measuredHeight = (int) Math.ceil((float) height * measuredWidth / width);
                setMeasuredDimension(measuredWidth, measuredHeight);
            } else {
                int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                int measuredHeight = (int) Math.ceil(measuredWidth * 4f / 3f);
                setMeasuredDimension(measuredWidth, measuredHeight);
                setScaleType(ScaleType.MATRIX);
                final Matrix matrix = getImageMatrix();
                // scaledWidth is the image width when its height fills the frame. If that is
                // narrower than croppedWidth, the image is widened to croppedWidth, centred
                // horizontally and shifted up by half its overflow times portraitCenterCropScale.
                // Example: a 300x1200 image in a 600-wide view gives a height of 800, scaledWidth
                // 200, croppedWidth 450 and scale 1.5. The translation is then (75, -500*scale).
                int scaledWidth = (int) Math.ceil((width / (float) height) * measuredHeight);
                int croppedWidth = (int) (measuredHeight * 0.5625f);//16:9
                float multiple = (scaledWidth / (float) width);
                if (width * multiple < croppedWidth) {
                    multiple = croppedWidth / (float) width;
                    matrix.setScale(multiple, multiple);
                    matrix.postTranslate((measuredWidth - croppedWidth) / 2, (-((multiple * height) - measuredHeight) / 2) * portraitCenterCropScale);
                } else {
                    matrix.setScale(multiple, multiple);
                    matrix.postTranslate((measuredWidth - scaledWidth) / 2, 0);
                }
                setImageMatrix(matrix);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // applyResizeMode runs only for non-zero modes. When it sets nothing, ImageView's own
        // measuring runs, because onMeasure must always set a size.
        if (resizeMode == 0 || !applyResizeMode(widthMeasureSpec, heightMeasureSpec)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The matrix is prepared before the bitmap reaches ImageView, and the change listener is
        // told afterwards.
        applyPortraitCenterCrop(bm);
        super.setImageBitmap(bm);
        if (imageChangeListener != null) {
            imageChangeListener.onImageChanged(this);
        }
    }

    /**
     * Scales the bitmap to cover the padded content area. The horizontal offset centres it, while
     * the vertical offset is multiplied by portraitCenterCropScale. It relies on the view's
     * current size.
     */
    private void applyPortraitCenterCrop(Bitmap bm) {
        if (bm == null || !adjudgePortraitCenterCrop) {
            return;
        }
        int bitmapWidth = bm.getWidth();
        int bitmapHeight = bm.getHeight();
        final Matrix matrix = getImageMatrix();
        float dx = 0;
        float dy = 0;
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        float scale;
        // The cross-multiplied test avoids division. It is true when the bitmap is relatively
        // wider than the content, so the height sets the scale. Example: a 1000x500 bitmap in
        // 400x400 content gives scale 0.8 and dx = (400-800)/2 = -200.
        if (bitmapWidth * contentHeight > contentWidth * bitmapHeight) {
            scale = (float) contentHeight / (float) bitmapHeight;
            dx = (contentWidth - bitmapWidth * scale) * 0.5f;
        } else {
            scale = (float) contentWidth / (float) bitmapWidth;
            dy = (contentHeight - bitmapHeight * scale) * 0.5f * portraitCenterCropScale;
        }
        matrix.setScale(scale, scale);
        // The offsets are made whole pixels by adding 0.5 and truncating.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        setImageMatrix(matrix);
    }

    public void setOnBitmapSetListener(BitmapSetListener listener) {
        bitmapSetListener = listener;
    }

    /**
     * Both return 0 when no bitmap load has succeeded since the last loadImage.
     */
    public int getBitmapWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getBitmapHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }


    public void setImageLoadingListener(BitmapLoadingListener imageLoadingListener) {
        this.imageLoadingListener = imageLoadingListener;
    }

    public void setDrawDefaultWhenChangingImage(boolean drawDefaultWhenChanging) {
        this.drawDefaultWhenChanging = drawDefaultWhenChanging;
    }

    /**
     * Called with each bitmap a non-GIF load delivers, before imageLoadingListener.
     */
    public interface BitmapSetListener {
        void onBitmapSet(Bitmap bitmap);
    }

    /**
     * Called with this view after setImageBitmap and after either background setter.
     */
    public interface ImageChangeListener {
        void onImageChanged(ImageView imageView);
    }

    /**
     * Glide's RequestListener fixed to Bitmap. For GIF loads it receives null as the resource and
     * target.
     */
    public interface BitmapLoadingListener extends RequestListener<Bitmap> {

    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        if (imageChangeListener != null) {
            imageChangeListener.onImageChanged(this);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        if (imageChangeListener != null) {
            imageChangeListener.onImageChanged(this);
        }
    }

    /**
     * Cuts fixed pixel insets from each edge, giving a (width-left-right) by (height-top-bottom)
     * result. Example: 100x100 with every inset 10 gives 80x80 from (10,10). It copies the Rect,
     * so later changes to the caller's Rect do not affect it.
     */
    static class CropTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
        private final Rect cropRect;

        CropTransformation(Rect cropRect) {
            this.cropRect = new Rect(cropRect);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return Bitmap.createBitmap(toTransform, cropRect.left, cropRect.top,
                    toTransform.getWidth() - cropRect.right - cropRect.left,
                    toTransform.getHeight() - cropRect.bottom - cropRect.top);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The class name and all four insets feed the cache key, so each crop is cached
            // separately. The 16-byte buffer holds four 4-byte ints.
            messageDigest.update("w.PfImageView.CropTransformation".getBytes());
            messageDigest.update(ByteBuffer.allocate(16).putInt(cropRect.left).putInt(cropRect.top)
                    .putInt(cropRect.right).putInt(cropRect.bottom).array());
        }
    }

    /**
     * Removes a fraction of the size from each edge. Example: a 200x100 bitmap with left 0.1 and
     * right 0.2 keeps x from 20 to 160, a width of 140.
     */
    static class CropProportionTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
        private final RectF cropProportion;

        CropProportionTransformation(RectF cropProportion) {
            this.cropProportion = new RectF(cropProportion);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int leftCrop = (int) (toTransform.getWidth() * cropProportion.left);
            int topCrop = (int) (toTransform.getHeight() * cropProportion.top);
            return Bitmap.createBitmap(toTransform, leftCrop, topCrop,
                    (int) (toTransform.getWidth() * (1 - cropProportion.right) - leftCrop),
                    (int) (toTransform.getHeight() * (1 - cropProportion.bottom) - topCrop));
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Uses a prefix that differs from CropTransformation's. The four floats take 4 bytes
            // each.
            messageDigest.update("w.PfImageView.CropPropTransformation".getBytes());
            messageDigest.update(ByteBuffer.allocate(16).putFloat(cropProportion.left).putFloat(cropProportion.top)
                    .putFloat(cropProportion.right).putFloat(cropProportion.bottom).array());
        }
    }
}
