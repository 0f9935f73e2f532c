/*
 * Shows one photo at a time through a GPU-rendered child view, applies up to three layered develop
 * settings to it, and prepares a larger source copy for export. Setter calls store settings and
 * opacities in the shared ViewerState. Then they either queue a re-render of the capture copy on
 * the GLViewEngine singleton or, for a new image id, recycle the old bitmaps and restart loading.
 * Loading needs the boundary from onSizeChanged: it sizes and scales the image on the UI thread,
 * builds the capture copy on a one-thread executor, then adds the views in onPostExecute.
 * Listeners receive boundary, ready, complete, cancel and error events from snapshot copies of the
 * listener set.
 */
package com.renvivel.ycf.kernelctrl.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.GPUImageRenderer;
import com.torletro.clgpuimage.GPUImageSurfaceView;
import com.torletro.clgpuimage.Rotation;
import com.google.common.base.Throwables;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.IdGenerator;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting.EffectMode;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting.GPUImageFilterParamType;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine.EffectParam;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine.EffectParam.ExtraFunc;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.SessionState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.setting.PhotoQuality;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.ValueFuture;
import com.renvivel.ycf.widgetpool.panel.effectpanel.Effect;
import com.pf.common.utility.Log;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Class GPUImageViewer.
 */
public class GPUImageViewer extends FrameLayout {

    /** The max edge length of the input image. */
    private static final int MAX_IMAGE_SIZE = IdGenerator.getMaxTextureSize();

    /** The context. */
    protected Context mContext = null;

    /** The boundary width. */
    protected int mBoundaryWidth = -1;

    /** The boundary height. */
    protected int mBoundaryHeight = -1;

    /** The current bitmap height. */
    protected int mCurrentBitmapHeight = -1;

    /** The filter full height. */
    protected int mFilterFullHeight = -1;

    /** The current bitmap width. */
    protected int mCurrentBitmapWidth = -1;

    /** The top scale height. */
    protected int mTopScaleHeight = -1;

    /** The executor running the init image task. */
    protected ExecutorService mExecutor = Executors.newFixedThreadPool(1);

    /** The m_state. */
    protected final ViewerState mState = new ViewerState();

    /** The m_GPUImageView. */
    protected GPUImageView mGPUImageView = null;

    /** The init image task. */
    protected AsyncTask<Void, Void, Boolean> mInitTask = null;

    /** The m_middle image view. */
    private ImageView mMiddleImageView = null;

    /** The m_init success. */
    private boolean mInitSuccess = false;

    /** The m_disable session. */
    private boolean mDisableSession = false;

    /** The m_ exporter. */
    private GPUImageExporter mExporter = null;

    /** The m_listener. */
    private OnInitImageListener mInitListener = null;

    /** The m_listener set. */
    private final Set<ViewerStateChangeListener> mListenerSet = new ViewerStateChangeListenerSet();

    /**
     * Each constructor only keeps the context for the child views that initViews creates later.
     * Nothing is loaded until onSizeChanged supplies a boundary and an image id has been set.
     */
    public GPUImageViewer(Context context) {
        super(context);
        mContext = context;
    }

    public GPUImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public GPUImageViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * The higher-source dimensions are recorded when the init task loads that bitmap. They stay 0
     * until then, and they outlive the bitmap reference, which is dropped after the exporter's
     * first draw.
     */
    public int getHigherSourceWidth() {
        return mState != null ? mState.higherSourceWidth : 0;
    }

    public int getHigherSourceHeight() {
        return mState != null ? mState.higherSourceHeight : 0;
    }

    /**
     * Returns the image height from the load's ImageInfo, already capped to MAX_IMAGE_SIZE, not
     * the capture copy's own height. The capture copy is only checked so that 0 comes back before
     * a load has produced one.
     */
    public int getRealBitmapHeight() {
        return mState != null && mState.captureCopy != null ? mState.height : 0;
    }

    /**
     * Holds -1 until a spring-panel load sets it. It can then be shrunk by applyHigherHeight, put
     * back by restoreHeight, or scaled down when appendPadding had to shrink the bitmap.
     */
    public int getCurrentBitmapHeight() {
        return mCurrentBitmapHeight;
    }

    public int getCurrentBitmapWidth() {
        return mCurrentBitmapWidth;
    }

    /**
     * Pads the top of the bitmap, scaling it down if the result would be higher than the boundary.
     */
    private Bitmap appendPadding(Bitmap bitmap, int padding) {
        // The input bitmap is not recycled here; on the scaling path the local is replaced by a
        // new scaled bitmap, and the caller receives a third, padded bitmap.
        Bitmap result;
        if (bitmap == null) {
            result = null;
        } else {
            // Worked case: a 1000x800 bitmap with padding 200 and a boundary height of 800 gives a
            // total height of 1000 > 800, so ratio = 0.8. The picture is scaled to 800x640, the
            // padding is rounded to 160 and the result is 800x800, exactly the boundary height.
            int height = bitmap.getHeight() + padding;
            int width = bitmap.getWidth();
            if (height > mBoundaryHeight) {
                float ratio = (float) mBoundaryHeight / height;
                int scaledHeight = (int) (bitmap.getHeight() * ratio);
                height = (int) (height * ratio);
                width = (int) (width * ratio);
                bitmap = BitmapUtils2.createScaledBitmap(bitmap, width, (int) (bitmap.getHeight() * ratio), false);
                padding = Math.round(ratio * padding);
            }
            // The result starts filled with the activity background colour, so the padding band
            // shows that colour rather than transparent pixels.
            result = BitmapUtils2.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(Globals.getInstance().getColor(R.color.main_activity_background));
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // The destination rectangle runs from y = padding down to the bottom at full width, so
            // the band sits above the picture. Any pixel of difference between the truncated sizes
            // and the rounded padding is absorbed by scaling the picture into that rectangle.
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(0, padding, result.getWidth(), result.getHeight()), paint);
        }
        return result;
    }

    /**
     * Prefers a stored ImageState, whose orientation is passed through unchanged. Otherwise the
     * photo record is read and the width and height are swapped for 90 and 270 degree
     * orientations, so info already holds the displayed size and its orientation is reported as
     * ImageRotate0. Returns false only when neither source exists, leaving info untouched.
     */
    public boolean fillImageInfo(final long imageID, final ImageLoader.ImageInfo info) {
        if (StatusManager.getInstance().hasImageState(imageID)) {
            ImageState sessionState = StatusManager.getInstance().getImageStateInfo(imageID);
            info.width = (int) sessionState.width;
            info.height = (int) sessionState.height;
            info.orientation = sessionState.orientation;
        } else {
            PhotoRecord photoRecord = DatabaseProvider.getPhotoDao().getPhoto(imageID);
            if (photoRecord != null) {
                Point pt = photoRecord.getSize();
                // Image id -9 takes the record's original size instead of its stored size; every
                // other id uses getSize.
                if (imageID == -9) {
                    pt = photoRecord.getOriginalSize();
                }
                UIImageOrientation imageRotation = photoRecord.getOrientation();
                // Example: a record of 4000x3000 with ImageRotate90 or ImageRotate270 (plain or
                // flipped) fills info as 3000x4000.
                if (imageRotation == UIImageOrientation.ImageRotate90
                        || imageRotation == UIImageOrientation.ImageRotate90AndFlipHorizontal
                        || imageRotation == UIImageOrientation.ImageRotate270
                        || imageRotation == UIImageOrientation.ImageRotate270AndFlipHorizontal) {
                    info.width = pt.y;
                    info.height = pt.x;
                } else {
                    info.width = pt.x;
                    info.height = pt.y;
                }
                info.orientation = UIImageOrientation.ImageRotate0;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses one setting and one opacity for all three layers, with no extra function and no bitmap
     * refresh, through the full filter-settings path.
     */
    public void setEffectSettings(final long imageID, final DevelopSetting setting, final double v) {
        setFilterSettings(imageID, setting, setting, setting, v, v, v, ExtraFunc.None);
    }

    /**
     * The force flag reaches updateGPUImageView as its needZoom argument. Only the effect layer's
     * setting and opacity are stored; the higher and highest layers keep their previous values.
     */
    public void setImageSettings(final long imageID, final DevelopSetting setting, final double v, boolean force) {
        // The bitmaps of the previous image are recycled and cleared before the id changes, so the
        // init task rebuilds them. When the id is unchanged they stay and only a re-render is
        // queued.
        if (mState.imageID != imageID) {
            if (mState.captureCopy != null) {
                mState.captureCopy.recycle();
                mState.captureCopy = null;
            }
            if (mState.higherSourceBitmap != null) {
                mState.higherSourceBitmap.recycle();
                mState.higherSourceBitmap = null;
            }
        }

        mState.effectSetting = setting;
        mState.effectOpacity = v;

        // don't recreate bitmap if image ID keeps the same
        if (mState.imageID == imageID) {
            updateGPUImageView(setting, v, force, false);
        } else {
            mState.imageID = imageID;
            initImage2();
        }
    }

    /**
     * Same flow as setImageSettings but it also stores extraFunc. The view render itself is queued
     * with ExtraFunc.None, so the stored function takes effect in later calls that read
     * mState.extraFunc, such as updateStrength and the exporter.
     */
    public void setImageSettingsWithFunc(final long imageID, final DevelopSetting setting, final double v,
            boolean needZoom, boolean updateBitmap, final ExtraFunc extraFunc) {
        if (mState.imageID != imageID) {
            if (mState.captureCopy != null) {
                mState.captureCopy.recycle();
                mState.captureCopy = null;
            }
            if (mState.higherSourceBitmap != null) {
                mState.higherSourceBitmap.recycle();
                mState.higherSourceBitmap = null;
            }
        }

        mState.effectSetting = setting;
        mState.effectOpacity = v;
        mState.extraFunc = extraFunc;

        if (mState.imageID == imageID) {
            updateGPUImageView(setting, v, needZoom, updateBitmap);
        } else {
            mState.imageID = imageID;
            initImage2();
        }
    }

    /**
     * Delegates with needBitmap false; the same-image path still re-queues the exporter update.
     */
    public void setFilterSettings(final long imageID, final DevelopSetting effect, final DevelopSetting higher,
            final DevelopSetting highest, final double vEffect, final double vHigher, final double vHighest,
            final ExtraFunc extraFunc) {
        setFilterSettingsAndRefresh(imageID, effect, higher, highest, vEffect, vHigher, vHighest, extraFunc, false);
    }

    /**
     * All three settings, their opacities and the extra function are stored before any render.
     * That way a reload started here by initImage2 picks up the same values from mState.
     */
    public void setFilterSettingsAndRefresh(final long imageID, final DevelopSetting effect,
            final DevelopSetting higher, final DevelopSetting highest, final double vEffect, final double vHigher,
            final double vHighest, final ExtraFunc extraFunc, final boolean needBitmap) {
        if (mState.imageID != imageID) {
            if (mState.captureCopy != null) {
                mState.captureCopy.recycle();
                mState.captureCopy = null;
            }
            if (mState.higherSourceBitmap != null) {
                mState.higherSourceBitmap.recycle();
                mState.higherSourceBitmap = null;
            }
        }

        mState.effectSetting = effect;
        mState.higherSetting = higher;
        mState.highestSetting = highest;
        mState.effectOpacity = vEffect;
        mState.higherOpacity = vHigher;
        mState.highestOpacity = vHighest;
        mState.extraFunc = extraFunc;

        // In capture mode the viewer always shows image id -8, whatever id is passed. The first
        // call switches to -8 and reloads; later calls only re-render the view, and the exporter
        // is not touched on this path.
        if (StatusManager.getInstance().isCaptureMode()) {
            if (mState.imageID == -8) {
                updateGPUImageViewAll(effect, higher, highest, vEffect, vHigher, vHighest, extraFunc, needBitmap);
            } else {
                mState.imageID = -8;
                initImage2();
            }
        } else {
            // Outside capture mode an unchanged id re-renders all three layers and then re-queues
            // the higher-source export with the effect layer alone.
            if (mState.imageID == imageID) {
                updateGPUImageViewAll(effect, higher, highest, vEffect, vHigher, vHighest, extraFunc, needBitmap);
                updateGPUImageExporter(effect, vEffect, extraFunc);
            } else {
                mState.imageID = imageID;
                // initImage2 does nothing while the boundary is unknown. In that case the load
                // starts later, when onSizeChanged posts its boundary and calls initImage2 again.
                initImage2();
            }
        }
    }

    /**
     * Applies one opacity to all three layers under the given effect mode.
     */
    public void setStrength(final DevelopSetting.EffectMode mode, final double v) {
        updateStrength(mode, v, v, v);
    }

    /**
     * updateStrength only acts when this returns true, because it writes the effect mode into all
     * three setting objects.
     */
    public boolean hasAllSettings() {
        return mState != null && mState.effectSetting != null && mState.higherSetting != null
                && mState.highestSetting != null;
    }

    /**
     * Each opacity must lie within [0, 1], else IllegalArgumentException is thrown before any
     * state changes. When a setting is missing, the valid values are dropped without a render or
     * an error.
     */
    public void updateStrength(final DevelopSetting.EffectMode mode, final double vEffect, final double vHigher,
            final double vHighest) {
        logDebug("updateStrength, vAll = " + vEffect + ", vFore = " + vHigher + ", vBack = " + vHighest);
        if (vEffect < 0 || vEffect > 1) {
            throw new IllegalArgumentException();
        }
        if (vHigher < 0 || vHigher > 1) {
            throw new IllegalArgumentException();
        }
        if (vHighest < 0 || vHighest > 1) {
            throw new IllegalArgumentException();
        }
        if (hasAllSettings()) {
            mState.effectOpacity = vEffect;
            mState.higherOpacity = vHigher;
            mState.highestOpacity = vHighest;

            // The mode is written into the stored DevelopSetting objects themselves, which are the
            // references the setters received. Anyone else holding them sees the change.
            mState.effectSetting.mEffectMode = mode;
            mState.higherSetting.mEffectMode = mode;
            mState.highestSetting.mEffectMode = mode;

            // The re-render reuses the extra function stored by the last setter.
            updateGPUImageViewAll(mState.effectSetting, mState.higherSetting, mState.highestSetting, vEffect,
                    vHigher, vHighest, mState.extraFunc, false);
        }
    }

    /**
     * Throws IllegalArgumentException until a load has produced the capture copy. The unscaled
     * copy height and the current display height are what the engine uses to turn the progress
     * into a position.
     */
    public void setScaleProgress(final int progress, final float startX, final float startY, final float scale,
            final GLViewEngine.Callback<Void> callback) {
        if (mState == null || mState.captureCopy == null) {
            throw new IllegalArgumentException();
        }
        updateGPUImageViewProgress(progress, startX, startY, scale,
                mState.captureCopy.getHeight(), // set not scaled height to compute progress
                mCurrentBitmapHeight, // set current scaled bitmap height to compute progress
                callback);
    }

    /**
     * captureCopy height minus higher capture copy height(display height).
     *
     * @return the max progress
     */
    public int getMaxProgress() {
        // Worked numbers: capture copy height 1300 (padding included) and current height 1000 give
        // (300 * 100 / 1000) / 0.1 = 300. The result is 0 before a capture copy exists.
        // mCurrentBitmapHeight is only set by spring-panel loads.
        return (mState != null && mState.captureCopy != null)
                ? (int) ((mState.captureCopy.getHeight() - mCurrentBitmapHeight) * 100f / mCurrentBitmapHeight / 0.1f)
                : 0;
    }

    /**
     * view height minus higher view height(display height).
     *
     * @return the min progress
     */
    public int getMinProgress() {
        // mTopScaleHeight is 70 percent of the loaded height. With both it and the current height
        // starting at 1000, it is 700, and the result is (-300 * 100 / 1000) / 0.1 = -300.
        // applyHigherHeight and restoreHeight change mCurrentBitmapHeight, which moves both
        // progress limits.
        return (mState != null && mState.captureCopy != null)
                ? (int) ((mTopScaleHeight - mCurrentBitmapHeight) * 100f / mCurrentBitmapHeight / 0.1f)
                : 0;
    }

    /**
     * Sets the higher settings.
     *
     * @param higher the higher
     * @param highest the highest
     */
    public void setHigherSettings(final DevelopSetting higher, final DevelopSetting highest) {
        // Only stores the two settings; nothing is rendered until another call reads them.
        mState.higherSetting = higher;
        mState.highestSetting = highest;
    }

    /**
     * Nothing is checked or stored unless a live capture copy and at least one setting exist;
     * otherwise only an error line is logged and effectItem is not called. Opacities must each lie
     * within [0, 1].
     */
    public void updateEngineTempBitmap(final EffectMode effectMode, final Effect.EffectItem effectItem,
                                          final double vAll, final double vFore, final double vBack, final ExtraFunc extraFunc) {
        if (mState.captureCopy != null
                && (mState.effectSetting != null || mState.higherSetting != null || mState.highestSetting != null)
                && !mState.captureCopy.isRecycled()) {
            logDebug("setEngineTempBitmap, vAll = " + vAll + ", vFore = " + vFore + ", vBack = " + vBack);
            if (vAll < 0 || vAll > 1) {
                throw new IllegalArgumentException();
            }
            if (vFore < 0 || vFore > 1) {
                throw new IllegalArgumentException();
            }
            if (vBack < 0 || vBack > 1) {
                throw new IllegalArgumentException();
            }
            mState.effectOpacity = vAll;
            mState.higherOpacity = vFore;
            mState.highestOpacity = vBack;

            // The effect mode is written into each stored setting object in place, as in
            // updateStrength.
            mState.effectSetting.mEffectMode = effectMode;
            mState.higherSetting.mEffectMode = effectMode;
            mState.highestSetting.mEffectMode = effectMode;
            mState.extraFunc = extraFunc;

            // Whatever the local names say, the engine receives the parameters in the order
            // effect, higher setting, highest setting. Each carries the viewer's rotation and
            // flips.
            final EffectParam paramAll = new EffectParam(mState.effectSetting, mState.effectOpacity,
                    mState.rotation, mState.flipHorizontal, mState.flipVertical, extraFunc);
            final EffectParam paramHighest = new EffectParam(mState.higherSetting, mState.higherOpacity,
                    mState.rotation, mState.flipHorizontal, mState.flipVertical, extraFunc);
            final EffectParam paramHigher = new EffectParam(mState.highestSetting, mState.highestOpacity,
                    mState.rotation, mState.flipHorizontal, mState.flipVertical, extraFunc);
            // Success and error both call effectItem.onApplied, so the item hears back exactly
            // once either way.
            GLViewEngine.getInstance().setCacheBitmap(mState.captureCopy, paramAll, paramHighest, paramHigher,
                    new GLViewEngine.Callback<Void>() {
                @Override
                public void onResult(final Object sender, final Void result) {
                    Log.e("BC_LOG", "setEngineTempBitmap onComplete");
                    effectItem.onApplied();
                }

                @Override
                public void onError(final Object sender, final String reason) {
                    Log.e("BC_LOG", "setEngineTempBitmap onCancel");
                    effectItem.onApplied();
                }

            }, null);
        } else {
            Log.e("BC_LOG", "setEngineTempBitmap failed");
        }
    }

    /**
     * Update gpuimage view.
     *
     * @param effect the effect
     * @param v the v
     * @param needZoom the need zoom
     * @param needBitmap the need bitmap
     */
    protected void updateGPUImageView(final DevelopSetting effect, final double v, final boolean needZoom,
            final boolean needBitmap) {
        // Renders the given effect, which need not be mState.effectSetting, but it still requires
        // a stored effect setting and a capture copy that has not been recycled. When either is
        // missing, nothing is queued and no listener is told.
        if (mState.captureCopy != null && mState.effectSetting != null && !mState.captureCopy.isRecycled()) {
            final EffectParam param = new EffectParam(effect, v, mState.rotation, mState.flipHorizontal,
                    mState.flipVertical, ExtraFunc.None);
            // The engine callback is turned into notifyComplete or notifyError for every
            // registered ViewerStateChangeListener.
            GLViewEngine.getInstance().queuePanZoomRender(mGPUImageView, mState.captureCopy, param, null,
                    new GLViewEngine.Callback<Void>() {
                @Override
                public void onResult(final Object sender, final Void result) {
                    Log.debug("BC_LOG", "updateGPUImageView onComplete");
                    notifyComplete(sender);
                }

                @Override
                public void onError(final Object sender, final String reason) {
                    Log.e("BC_LOG", "updateGPUImageView onCancel");
                    notifyError(sender, reason);
                }
            }, null, needZoom);
        } else {
            Log.e("BC_LOG", "updateGPUImageView failed");
        }
    }

    /**
     * Update gpuimage view.
     *
     * @param viewHeight the view height
     * @param bitmapHeight the bitmap height
     */
    protected void updateGPUImageViewProgress(final int progress,
                                                final float startX, final float startY, final float scale,
                                                final int viewHeight, final int bitmapHeight,
                                                final GLViewEngine.Callback<Void> callback) {
        // When there is no live capture copy nothing is queued and the optional callback is never
        // called, so callers waiting on it get no answer.
        if (mState.captureCopy != null && !mState.captureCopy.isRecycled()) {
            // A null callback is allowed; both outcomes are only forwarded when one was given.
            GLViewEngine.getInstance().queuePanZoomFilter(mGPUImageView, mState.captureCopy, progress, startX, startY,
                    scale, viewHeight, bitmapHeight, new GLViewEngine.Callback<Void>() {
                @Override
                public void onResult(final Object sender, final Void result) {
                    Log.debug("BC_LOG", "updateGPUImageView onComplete");
                    if (callback != null) {
                        callback.onResult(sender, result);
                    }
                }

                @Override
                public void onError(final Object sender, final String reason) {
                    Log.e("BC_LOG", "updateGPUImageView onCancel");
                    if (callback != null) {
                        callback.onError(sender, reason);
                    }
                }
            });
        } else {
            Log.e("BC_LOG", "updateGPUImageView failed");
        }
    }

    /**
     * Update gpuimage exporter.
     *
     * @param effect the effect
     * @param v the v
     */
    protected void updateGPUImageExporter(final DevelopSetting effect, final double v, final ExtraFunc extraFunc) {
        // Needs higherSourceBitmap. The init task sets it, and the exporter's first draw clears it
        // again.
        if (mState.higherSourceBitmap == null) {
            Log.e("BC_LOG", "[updateGPUImageExporter] failed, HigherSourceBitmap is null");
            return;
        }
        if (mState.effectSetting == null && mState.higherSetting == null && mState.highestSetting == null) {
            Log.e("BC_LOG", "[updateGPUImageExporter] failed, setting is all null.");
        }
        final GLViewEngine.Callback<Void> callback = new GLViewEngine.Callback<Void>() {
            @Override
            public void onResult(final Object sender, final Void result) {
                Log.debug("BC_LOG", "updateGPUImageExporter onComplete");
            }

            @Override
            public void onError(final Object sender, final String reason) {
                Log.e("BC_LOG", "updateGPUImageExporter onCancel");
            }
        };
        // Update Camera Exposure
        if (null == mState.cameraExposure) {
            // With no exposure in the viewer state, a stale CameraExposure entry is removed from
            // the effect's own parameter map; otherwise the state's value is written in. The
            // DevelopSetting passed in is changed in place, so its map always mirrors the viewer
            // state.
            if (effect.mGPUImageFilterParams.containsKey(GPUImageFilterParamType.CameraExposure)) {
                effect.mGPUImageFilterParams.remove(GPUImageFilterParamType.CameraExposure);
            }
        } else {
            effect.mGPUImageFilterParams.put(GPUImageFilterParamType.CameraExposure, mState.cameraExposure);
        }
        // Update Live Blur Cache
        if (null == mState.liveBlur) {
            // Live blur follows the same rule as the exposure: removed when the state has none,
            // copied in otherwise.
            if (effect.mGPUImageFilterParams.containsKey(GPUImageFilterParamType.LiveBlur)) {
                effect.mGPUImageFilterParams.remove(GPUImageFilterParamType.LiveBlur);
            }
        } else {
            effect.mGPUImageFilterParams.put(GPUImageFilterParamType.LiveBlur, mState.liveBlur);
        }

        // Opacity and extra function come from mState rather than from parameters. The caller
        // setFilterSettingsAndRefresh has just stored the same values there.
        final EffectParam param = new EffectParam(effect, mState.effectOpacity, mState.rotation,
                mState.flipHorizontal, mState.flipVertical, mState.extraFunc);
        GLViewEngine.getInstance().queueExport(mExporter, mState.higherSourceBitmap, param, null, null, callback, null);
    }

    /**
     * Update gpuimage view.
     *
     * @param effect the effect
     * @param higher the higher
     * @param highest the highest
     * @param vEffect the v effect
     * @param vHigher the v higher
     * @param vHighest the v highest
     * @param needBitmap the need bitmap
     */
    protected void updateGPUImageViewAll(final DevelopSetting effect, final DevelopSetting higher,
            final DevelopSetting highest, final double vEffect, final double vHigher, final double vHighest,
            final ExtraFunc extraFunc, final boolean needBitmap) {
        // The guard needs only one stored setting. The three layers rendered are the ones passed
        // in, not necessarily the stored ones.
        if (mState.captureCopy != null
                && (mState.effectSetting != null || mState.higherSetting != null || mState.highestSetting != null)
                && !mState.captureCopy.isRecycled()) {
            // The local names cross again: the engine gets the effect, higher and highest layers
            // in that order. All three use the same extra function, rotation and flips.
            final EffectParam paramAll = new EffectParam(effect, vEffect, mState.rotation, mState.flipHorizontal,
                    mState.flipVertical, extraFunc);
            final EffectParam paramHighest = new EffectParam(higher, vHigher, mState.rotation, mState.flipHorizontal,
                    mState.flipVertical, extraFunc);
            final EffectParam paramHigher = new EffectParam(highest, vHighest, mState.rotation, mState.flipHorizontal,
                    mState.flipVertical, extraFunc);

            GLViewEngine.getInstance().queueViewRender(mGPUImageView, mState.captureCopy, paramAll, paramHighest,
                    paramHigher, new GLViewEngine.Callback<Void>() {
                @Override
                public void onResult(final Object sender, final Void result) {
                    Globals.log("[updateGPUImageView] onComplete");
                    notifyComplete(sender);
                }

                @Override
                public void onError(final Object sender, final String reason) {
                    Globals.log("[updateGPUImageView] onCancel");
                    notifyError(sender, reason);
                }
            }, null);
        } else {
            Globals.log("[updateGPUImageView] failed");
        }
    }

    /**
     * Pauses the engine's filter and shrinks the display height by the engine's filter range.
     * Example: capture copy 1300 high with a range of 300 gives 1000. Pair it with restoreHeight,
     * which resumes the filter.
     */
    public void applyHigherHeight() {
        if (mState != null && mState.captureCopy != null) {
            GLViewEngine.getInstance().pauseFilter();

            int higherHeight = mState.captureCopy.getHeight() - GLViewEngine.getInstance().getFilterRange();
            mCurrentBitmapHeight = higherHeight;
        }
    }

    /**
     * Resumes the engine's filter and puts back the height recorded when the spring-panel load
     * finished. Both steps are skipped before a capture copy exists.
     */
    public void restoreHeight() {
        if (mState != null && mState.captureCopy != null) {
            GLViewEngine.getInstance().resumeFilter();

            mCurrentBitmapHeight = mFilterFullHeight;
        }
    }

    /**
     * Maps a height measured on the capture copy to the current display height. Example: 650 of a
     * 1300-high copy with a current height of 1000 gives round(0.5 * 1000) = 500. Returns 0 before
     * a capture copy exists.
     */
    public int scaleToCurrentHeight(int oldHeight) {
        int newHeight = 0;
        if (mState != null && mState.captureCopy != null) {
            float p = (float) oldHeight / mState.captureCopy.getHeight();
            newHeight = Math.round(p * mCurrentBitmapHeight);
        }
        return newHeight;
    }

    /**
     * Create a full quality view bitmap of the image.
     *
     * @param imageID the image id
     * @return the bitmap
     */
    private static Bitmap createViewBitmap(final long imageID, final float nimbusOutH) {
        // The last argument goes to the view engine unchanged; the init task passes the capture
        // copy's height-to-width ratio. A null buffer gives a null bitmap without an error.
        Bitmap outputBitmap = null;
        final ViewEngine ve = ViewEngine.getInstance();
        final ImageBuffer viewBufferWrapper = ve.getViewBuffer(imageID, true, ViewEngine.getDefaultParam(),
                nimbusOutH);
        if (viewBufferWrapper == null) {
            outputBitmap = null;
        } else {
            outputBitmap = BitmapUtils2.createBitmap((int) viewBufferWrapper.getWidth(),
                    (int) viewBufferWrapper.getHeight(),
                    Bitmap.Config.ARGB_8888);
            viewBufferWrapper.copyToBitmap(outputBitmap);
            // Release the buffer after copying it into the bitmap.
            viewBufferWrapper.release();
        }
        return outputBitmap;
    }

    /**
     * Load bitmap from the edit session.
     *
     * @param imageID the image id
     * @return the bitmap
     */
    private Bitmap loadSessionBitmap(final long imageID) {
        // The session for the id is cast to EditSession. Its saved state's image wrapper is
        // preferred, and the view engine's image buffer is used only when the session has no state
        // yet.
        EditSession session = (EditSession) StatusManager.getInstance().getSession(imageID);
        final SessionState state = session.getSessionState();
        ImageBuffer info;
        if (state == null) {
            info = ViewEngine.getInstance().getImageBuffer(imageID);
        } else {
            info = state.getImageWrapper();
        }

        // The bitmap takes the buffer's full size, and the buffer is released right after the
        // copy, so the returned bitmap is its only remaining holder here.
        Bitmap outputBitmap = BitmapUtils2.createBitmap((int) info.getWidth(), (int) info.getHeight(),
                Bitmap.Config.ARGB_8888);
        info.copyToBitmap(outputBitmap);
        // Release the buffer after copying it into the bitmap.
        info.release();
        return outputBitmap;
    }

    /**
     * Update whether a higher source bitmap is needed.
     */
    private void updateRealBitmap() {
        // needHigherSource is recomputed from the effect setting only in ultra-high quality and
        // only for ids -7, -8, -9 or ids the quality check supports. Otherwise it keeps whatever
        // value the previous load left.
        if (PhotoQuality.getCurrent() == PhotoQuality.UltraHigh
                && (mState.imageID == -7 || mState.imageID == -8 || mState.imageID == -9
                || PhotoQuality.isUltraHighSupported(mState.imageID))) {
            mState.needHigherSource = mState.effectSetting.needsHigherSource();
        }
    }

    /**
     * Initialize image bitmap and show it to view.
     */
    private void initImage2() {
        // Both this method and the setters can be the trigger, so whichever of boundary and image
        // id arrives second starts the load. With id -1 or a non-positive boundary it returns
        // quietly.
        Log.info("BC_LOG", String.format("initImage(), this.mBoundaryWidth = %d, this.mBoundaryHeight = %d",
                                        this.mBoundaryWidth, this.mBoundaryHeight));
        if (mState.imageID != -1 && this.mBoundaryWidth > 0 && this.mBoundaryHeight > 0) {
            final ImageLoader.ImageInfo info = new ImageLoader.ImageInfo();
            // Get image dimension
            final StatusManager.Panel panelMode = StatusManager.getInstance().getPanel();
            float extraScale = 1.0f;
            // For reserved ids the size is read from the original buffer at scale 1.0 and the
            // orientation is taken as unrotated. The buffer is released at once. A missing buffer
            // sends notifyCancel and returns without starting a task or calling onInitStart.
            if (ViewEngine.ReservedIds.isReserved(mState.imageID)) {
                Log.debug("BC_LOG", "viewer image ID: " + mState.imageID);
                ImageBuffer wrapper = ViewEngine.getInstance().getOriginalBuffer(mState.imageID, 1.0, null);
                if (wrapper == null) {
                    notifyCancel(null, "Getting Original Image Buffer Error");
                    return;
                }
                info.width = (int) wrapper.getWidth();
                info.height = (int) wrapper.getHeight();
                info.orientation = UIImageOrientation.ImageRotate0;

                wrapper.release();
            } else {
                // The return value is not checked; when no size is found, info keeps the values
                // ImageInfo was constructed with.
                fillImageInfo(mState.imageID, info);
            }

            // Image id -9 skips both the size cap and the higher-source decision. Other ids are
            // capped by the smaller of the two scale factors so the longer side fits. Example with
            // a cap of 4096 and a 6000x3000 image: scaleW 0.683 and scaleH 1.365 give extraScale
            // 0.683 and 4096x2048. The compound assignments truncate to int.
            if (mState.imageID != -9) {
                // Limit the input size to the max image size.
                if (info.width > MAX_IMAGE_SIZE || info.height > MAX_IMAGE_SIZE) {
                    final float scaleW = ((float) MAX_IMAGE_SIZE / info.width);
                    final float scaleH = ((float) MAX_IMAGE_SIZE / info.height);
                    extraScale = scaleW < scaleH ? scaleW : scaleH;
                    info.width *= extraScale;
                    info.height *= extraScale;
                }

                updateRealBitmap();
            }

            // Initialize useful information, such as image size, rotation, max scales.
            initImageInfo(mState, info, panelMode == StatusManager.Panel.PANEL_SPRING);

            // keep some variables in local.
            final long imageID = mState.imageID;
            // These locals are what the buffer lookup, the exported effect and the first full
            // render use. A setter that overwrites mState while the task runs does not change
            // those parts of this load; minScale is read after initImageInfo has set it.
            final DevelopSetting effect = mState.effectSetting;
            final DevelopSetting higher = mState.higherSetting;
            final DevelopSetting highest = mState.highestSetting;
            final float minScale = mState.minScale;
            final float finalExtraScale = extraScale;

            // For non-reserved ids only an orientation stored in an ImageState reaches these
            // cases, because the photo-record path already reports ImageRotate0. The flipped 90
            // and 270 cases set the flip and deliberately fall through to set the rotation.
            switch (info.orientation) {
                case ImageFlipHorizontal:
                    mState.flipHorizontal = true;
                    break;
                case ImageRotate180:
                    mState.rotation = Rotation.ROTATION_180;
                    break;
                case ImageFlipVertical:
                    mState.flipVertical = true;
                    break;
                case ImageRotate90AndFlipHorizontal:
                    mState.flipHorizontal = true;
                case ImageRotate90:
                    mState.rotation = Rotation.ROTATION_90;
                    break;
                case ImageRotate270AndFlipHorizontal:
                    mState.flipHorizontal = true;
                case ImageRotate270:
                    mState.rotation = Rotation.ROTATION_270;
                    break;
                default:
                    break;
            }

            // The old task is cancelled without interruption. A run that is still working notices
            // through its isCancelled checks, and because the executor has one thread the new task
            // waits until it returns.
            if (mInitTask != null) {
                Log.debug("BC_LOG", "Cancel init image task");
                mInitTask.cancel(false);
            }

            // onInitStart is sent before auto apply is switched off. Every path that starts a task
            // later ends in onInitFinish, from finishInit or from exportHigherSource's callbacks.
            if (mInitListener != null) {
                mInitListener.onInitStart();
            }

            // Disable auto apply while the image is loading.
            StatusManager.getInstance().setAutoApply(false);

            Log.debug("BC_LOG", "Start init image task");
            // doInBackground runs on mExecutor's single thread, and onPostExecute hands the result
            // to finishInit on the UI thread. The Boolean is true only when allocating the capture
            // bitmap ran out of memory.
            mInitTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(final Void... arg0) {
                    Log.debug("BC_LOG", "");

                    return runInBackground(arg0);
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    finishInit(result);
                }

                /**
                 * Run in background, return the OOM flag.
                 *
                 * @param arg0
                 *            the arg0
                 * @return the result
                 */
                protected Boolean runInBackground(final Void... arg0) {
                    // Returns the out-of-memory flag. Both an early cancel and a missing original
                    // buffer return false.
                    boolean isOutOfMemory = false;

                    if (this.isCancelled()) {
                        Log.debug("BC_LOG", "Task is canceled_1.");
                        return isOutOfMemory;
                    }

                    // Get original image buffer
                    if (mState.captureCopy == null) {
                        // The capture copy is only built when missing, so a reload for the same id
                        // after a size change reuses it. The spring panel loads at minScale times
                        // the cap factor, other panels at the cap factor alone. Example: minScale
                        // 0.25 and extraScale 1 load at 0.25.
                        float finalScale = finalExtraScale;
                        if (panelMode == StatusManager.Panel.PANEL_SPRING) {
                            finalScale = minScale * finalExtraScale;
                        }
                        final ImageBuffer originalBufferWrapper = ViewEngine.getInstance().getOriginalBuffer(imageID,
                                finalScale, null);
                        // On a missing buffer the task cancels itself and tells listeners through
                        // onCancel from this worker thread, not the UI thread.
                        if (originalBufferWrapper == null) {
                            this.cancel(true);
                            notifyCancel(null, "Getting Original Image Buffer Error");
                            Log.debug("BC_LOG", "Getting Original Image Buffer Error");
                            return false;
                        }

                        Log.e("BC_LOG", "originalBufferWrapper = " + originalBufferWrapper);

                        // The flag is set before the allocation so that only a successful
                        // createBitmap clears it. A caught OutOfMemoryError leaves outputBitmap
                        // null; the buffer is then released in the else branch and captureCopy
                        // becomes null.
                        isOutOfMemory = true;
                        Bitmap outputBitmap = null;
                        try {
                            outputBitmap = BitmapUtils2.createBitmap((int) originalBufferWrapper.getWidth(),
                                    (int) originalBufferWrapper.getHeight(), Bitmap.Config.ARGB_8888);
                            isOutOfMemory = false;
                        } catch (OutOfMemoryError e) {
                        }

                        if (outputBitmap != null) {
                            originalBufferWrapper.copyToBitmap(outputBitmap);

                            // Release the buffer after copying it into the bitmap.
                            originalBufferWrapper.release();

                            // An odd width is stretched by one pixel to an even one, for example
                            // 1079x1920 to 1080x1920; the height is unchanged.
                            if (outputBitmap.getWidth() % 2 == 1) {
                                outputBitmap = BitmapUtils2.createScaledBitmap(outputBitmap,
                                        outputBitmap.getWidth() + 1, outputBitmap.getHeight(), false);
                            }

                            // Saving the session happens before any padding is added, and only
                            // while sessions are not disabled.
                            if (!mDisableSession) {
                                // Save an image state for this image.
                                saveSession(imageID);
                            }

                            // Pad the image for the spring panel
                            if (panelMode == StatusManager.Panel.PANEL_SPRING) {
                                // The unpadded size is recorded as the current and full filter
                                // heights. The top-scale height keeps 70 percent, e.g. 1000 gives
                                // 700. The padding is the engine's scaled-up height minus the real
                                // one, so a scaleUp result of 1300 adds 300.
                                mCurrentBitmapHeight = outputBitmap.getHeight();
                                mCurrentBitmapWidth = outputBitmap.getWidth();
                                mFilterFullHeight = mCurrentBitmapHeight;
                                mTopScaleHeight = mCurrentBitmapHeight - Math.round(mCurrentBitmapHeight * 0.3f);

                                final int paddingBottom = GLViewEngine.getInstance().scaleUp(outputBitmap.getHeight())
                                        - outputBitmap.getHeight();
                                outputBitmap = appendPadding(outputBitmap, paddingBottom);
                                // When appendPadding had to shrink the bitmap to the boundary, the
                                // current width and height follow by the same factor. Example:
                                // 1000 wide to 800 gives p 0.8 and a height of 800.
                                // mFilterFullHeight and mTopScaleHeight keep the unscaled values.
                                if (outputBitmap.getWidth() < mCurrentBitmapWidth) {
                                    // outputBitmap is smaller than the default image view width
                                    final float p = (float) outputBitmap.getWidth() / mCurrentBitmapWidth;
                                    mCurrentBitmapWidth = outputBitmap.getWidth();
                                    mCurrentBitmapHeight = Math.round(p * mCurrentBitmapHeight);
                                }
                            }
                        } else {
                            originalBufferWrapper.release();
                        }

                        // Assigned even when null after running out of memory; later steps test
                        // for null rather than for the flag.
                        mState.captureCopy = outputBitmap;

                        // This check comes after the bitmap is stored, so a cancelled load still
                        // leaves its capture copy in mState for the next run.
                        if (this.isCancelled()) {
                            Log.debug("BC_LOG", "Task is canceled_2.");
                            return isOutOfMemory;
                        }

                        // Faces are detected only once per blur config, when it has no face
                        // rectangles yet. The config is then handed back to StatusManager. An
                        // exception is logged and leaves faceRects null, so the next load tries
                        // again.
                        if (mState.captureCopy != null && mState.liveBlur != null
                                && null == mState.liveBlur.faceRects) {
                            try {
                                // Detect face rects for the live blur.
                                mState.liveBlur.faceRects = BlurConfig.detectFaceRects(mState.captureCopy);
                                StatusManager.getInstance().setGpuParam(GPUImageFilterParamType.LiveBlur,
                                        mState.liveBlur);
                            } catch (Exception e) {
                                Log.e("BC_LOG", e.toString());
                            }
                        }
                    }

                    // Load the higher source bitmap if needed.
                    if (mState.higherSourceBitmap == null && mState.needHigherSource) {
                        // The higher source is loaded only when needed and not already held. Ids
                        // -7 and -8 build it from the view buffer with the capture copy's
                        // height/width ratio, e.g. 1080x1920 gives about 1.78, or 0 when there is
                        // no usable copy. Other ids copy the edit session's buffer.
                        Log.debug("BC_LOG", "Getting higher source bitmap");
                        Bitmap outputBitmap = null;
                        if (mState.imageID == -7 || mState.imageID == -8) {
                            if (mState.captureCopy != null && mState.captureCopy.getWidth() != 0
                                    && mState.captureCopy.getHeight() != 0) {
                                final float p = (float) mState.captureCopy.getHeight()
                                        / mState.captureCopy.getWidth();
                                outputBitmap = createViewBitmap(imageID, p);
                            } else {
                                final float p = 0.0f;
                                outputBitmap = createViewBitmap(imageID, p);
                            }
                        } else {
                            outputBitmap = loadSessionBitmap(imageID);
                        }

                        // The dimensions are stored apart from the bitmap, so the getters keep
                        // them after the exporter has drawn and the bitmap reference is cleared.
                        mState.higherSourceBitmap = outputBitmap;
                        mState.higherSourceWidth = outputBitmap.getWidth();
                        mState.higherSourceHeight = outputBitmap.getHeight();
                    }

                    return isOutOfMemory;
                }

                // Any existing exporter is released before a new one is built, so only one
                // exporter is held at a time. A new exporter is created only while a higher source
                // bitmap is present.
                private void exportHigherSource() {
                    // Export higher quality source
                    if (mExporter != null && mState.higherSourceBitmap != null) {
                        releaseExporter();
                    }
                    if (mExporter == null && mState.higherSourceBitmap != null) {
                        Log.debug("BC_LOG", "");
                        mExporter = new GPUImageExporter();
                        // The engine first builds a filter for the effect layer; only then is the
                        // exporter initialised with the higher source and that filter, and an
                        // update started.
                        final GLViewEngine.Callback callback = new GLViewEngine.Callback<CLBaseFilter>() {
                            @Override
                            public void onResult(final Object sender, final CLBaseFilter result) {
                                mExporter.initialize(mState.higherSourceBitmap, result);
                                final GPUImageRenderer.DrawListener listener = new GPUImageRenderer.DrawListener() {
                                    @Override
                                    public void onBeforeDraw() {
                                    }

                                    @Override
                                    public void onAfterDraw() {
                                        Log.debug("BC_LOG", "");
                                        // The draw listener removes itself first, so later
                                        // exporter draws don't repeat the finishing steps.
                                        mExporter.setRenderListener(null);

                                        // Already exported, release reference
                                        mState.higherSourceBitmap = null;

                                        // Auto apply and onInitFinish wait for the exporter's
                                        // first draw on this path, and come after the bitmap
                                        // reference is dropped.
                                        StatusManager.getInstance().setAutoApply(true);
                                        if (mInitListener != null) {
                                            mInitListener.onInitFinish();
                                        }
                                    }
                                };
                                mExporter.setRenderListener(listener);
                                mExporter.update();
                            }

                            @Override
                            public void onError(final Object sender, final String reason) {
                                Log.debug("BC_LOG", "");
                                // An error also turns auto apply back on and ends the load, so
                                // onInitStart is still matched by exactly one onInitFinish.
                                StatusManager.getInstance().setAutoApply(true);
                                if (mInitListener != null) {
                                    mInitListener.onInitFinish();
                                }
                            }
                        };

                        // Update Camera Exposure
                        if (null == mState.cameraExposure) {
                            // Same exposure and live-blur mirroring as in updateGPUImageExporter,
                            // applied here to the effect captured when the load began.
                            if (effect.mGPUImageFilterParams.containsKey(GPUImageFilterParamType.CameraExposure)) {
                                effect.mGPUImageFilterParams.remove(GPUImageFilterParamType.CameraExposure);
                            }
                        } else {
                            effect.mGPUImageFilterParams.put(GPUImageFilterParamType.CameraExposure,
                                    mState.cameraExposure);
                        }
                        // Update Live Blur Config
                        if (null == mState.liveBlur) {
                            if (effect.mGPUImageFilterParams.containsKey(GPUImageFilterParamType.LiveBlur)) {
                                effect.mGPUImageFilterParams.remove(GPUImageFilterParamType.LiveBlur);
                            }
                        } else {
                            effect.mGPUImageFilterParams.put(GPUImageFilterParamType.LiveBlur, mState.liveBlur);
                        }

                        // Opacity and extra function are read from mState when the export is
                        // queued, not from values captured at load start.
                        final EffectParam paramAll = new EffectParam(effect, mState.effectOpacity, mState.rotation,
                                mState.flipHorizontal, mState.flipVertical, mState.extraFunc);
                        GLViewEngine.getInstance().queueEffectFilter(paramAll, null, null, callback, null);
                    }
                }

                /**
                 * Initialize views and add them to viewer.
                 */
                private void initViews() {
                    // Init views
                    if (mGPUImageView == null && mState.captureCopy != null) {
                        // Views are built once per boundary: setBoundary drops mGPUImageView, so a
                        // size change rebuilds them here. Without a capture copy, for example
                        // after running out of memory, nothing is built and the old children stay.
                        Log.e("BC_LOG", "mGPUImageView == null, init once.");

                        // Create main GPUImageView
                        mGPUImageView = new GPUImageView(mContext);
                        mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

                        // Middle image view shown until the main GPUImageView has drawn.
                        final ImageView view = new ImageView(mContext);
                        view.setAdjustViewBounds(true);
                        view.setScaleType(ImageView.ScaleType.FIT_XY);
                        view.setImageBitmap(mState.captureCopy);

                        // The Handler binds to the UI thread's looper, since initViews runs from
                        // onPostExecute. Renderer callbacks are posted through it before they
                        // touch views.
                        final Handler handler = new Handler();
                        final GPUImageView gpuImageView = mGPUImageView;
                        // The GPU view stays fully transparent until its first draw, while the
                        // ImageView showing the same capture copy covers the gap. Rotation and
                        // flips are applied before the image is set.
                        mGPUImageView.setAlpha(0.0f);
                        mGPUImageView.applyRotation(mState.rotation, mState.flipHorizontal, mState.flipVertical);

                        // Add render listener to get the signal when GPUImageView render finish.
                        class PreRenderListener implements GPUImageRenderer.FilterListener,
                                GPUImageRenderer.DrawListener {
                            /**
                             * drawn and filtered record which renderer signal has arrived.
                             * Whichever arrives second unregisters both listeners, so each signal
                             * is handled until the other has also come.
                             */
                            private boolean drawn = false;
                            private boolean filtered = false;

                            @Override
                            public void onBeforeDraw() {

                            }

                            @Override
                            public void onAfterDraw() {
                                // Each draw before both signals have arrived posts this reveal
                                // again; making the GPU view opaque and hiding the ImageView is
                                // the same on each repeat.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (gpuImageView != null) {
                                            // Display main GPUImageView and hide middle image view.
                                            gpuImageView.setAlpha(1.0f);
                                            // In the spring panel the ImageView is only hidden and
                                            // kept in mMiddleImageView, so setExtraViewVisible can
                                            // show it again. Other panels remove it.
                                            if (panelMode == StatusManager.Panel.PANEL_SPRING) {
                                                mMiddleImageView = view;
                                                view.setVisibility(View.GONE);
                                            } else {
                                                removeView(view);
                                            }

                                            // Re-enables the viewer, undoing the setEnabled(false)
                                            // made when the views were added.
                                            setEnabled(true);
                                        }
                                    }
                                });

                                // Unregister all listeners once both signals arrived.
                                drawn = true;
                                if (filtered) {
                                    gpuImageView.getRender().setDrawListener(null);
                                    gpuImageView.getRender().setFilterListener(null);
                                }
                            }

                            @Override
                            public void onFilterChanged(final CLBaseFilter filter) {
                                // The first filter change, posted to the UI thread, is what fires
                                // onReady for the state listeners.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyReady();
                                    }
                                });

                                // Unregister all listeners once both signals arrived.
                                filtered = true;
                                if (drawn) {
                                    gpuImageView.getRender().setDrawListener(null);
                                    gpuImageView.getRender().setFilterListener(null);
                                }
                            }
                        }

                        // Register render listener to do corresponding handle.
                        final PreRenderListener listener = new PreRenderListener();
                        // Both listeners are registered before setImage starts rendering, so
                        // neither the first draw nor the first filter change is missed.
                        mGPUImageView.getRender().setDrawListener(listener);
                        mGPUImageView.getRender().setFilterListener(listener);

                        // Start to render bitmap in GPUImageView
                        mGPUImageView.setImage(mState.captureCopy);

                        // Add views to group.
                        {
                            // Clean views.
                            removeAllViews();

                            // Add the main GPUImageView to the first layer.
                            final FrameLayout.LayoutParams params = createViewLayoutParams(
                                    panelMode == StatusManager.Panel.PANEL_SPRING);
                            // Both views are sized to the photo at the viewer's scale, aligned
                            // bottom-centre in the spring panel and centred otherwise. The GPU view
                            // is added first, so the ImageView draws on top of it.
                            if (params != null) {
                                addView(mGPUImageView, params);
                            } else {
                                addView(mGPUImageView);
                            }

                            // Add the image view to second layer(above "the main GPUImageView").
                            addView(view, createImageLayoutParams(
                                    panelMode == StatusManager.Panel.PANEL_SPRING));
                        }

                        // The viewer stays disabled until the GPU view's first draw re-enables it.
                        setEnabled(false);
                    }
                }

                /**
                 * Finish init.
                 *
                 * @param result
                 *            the result
                 */
                protected void finishInit(final Boolean result) {
                    // A cancelled task only ends the load for the init listener; no views,
                    // renders, export or boundary notice follow.
                    if (this.isCancelled()) {
                        Log.debug("BC_LOG", "Task is canceled.");
                        if (mInitListener != null) {
                            mInitListener.onInitFinish();
                        }
                        return;
                    }

                    // OOM
                    if (result) {
                        // Running out of memory only shows a toast; the remaining steps still run,
                        // and initViews builds nothing when the capture copy is null.
                        Toast.makeText(getContext(), R.string.CAF_Message_Info_Out_Of_Memory, Toast.LENGTH_LONG).show();
                    }

                    initViews();
                    // The spring panel's first render is a pan-zoom filter with zero pan, position
                    // and scale, using the same heights as setScaleProgress. Other panels render
                    // all three layers with the current opacities.
                    if (panelMode == StatusManager.Panel.PANEL_SPRING && mState.captureCopy != null) {

                        updateGPUImageViewProgress(0, 0, 0, 0, // No pan and zoom
                                mState.captureCopy.getHeight(), // set not scaled height to compute progress
                                mCurrentBitmapHeight, null);
                    } else {
                        updateGPUImageViewAll(effect, higher, highest, mState.effectOpacity, mState.higherOpacity,
                                mState.highestOpacity, mState.extraFunc, false);
                    }

                    // setup the higher source bitmap
                    if (mState.needHigherSource) {
                        // Export higher quality source & notify ready when finish
                        exportHigherSource();
                    } else {
                        // Enable auto apply and notify the listener
                        StatusManager.getInstance().setAutoApply(true);
                        // Without a higher source the load ends here; with one, exportHigherSource
                        // ends it after the exporter's first draw or on error.
                        if (mInitListener != null) {
                            mInitListener.onInitFinish();
                        }
                    }

                    // The capture size reported includes the one-pixel width fix and any
                    // spring-panel padding.
                    if (mState.captureCopy != null) {
                        // Report the capture size
                        Globals.getInstance().getCaptureInfo().setCaptureSize(mState.captureCopy.getWidth(),
                                mState.captureCopy.getHeight());
                    }

                    // update boundary info.
                    notifyBoundaryChanged(getWidth(), getHeight());
                    // Set after every uncancelled load, including one that ran out of memory, and
                    // never cleared when a later image id starts loading.
                    mInitSuccess = true;
                }
            };

            // The fixed single-thread executor runs one init task at a time in submission order.
            mInitTask.executeOnExecutor(mExecutor);
        }
    }

    /**
     * Checks if is initialized.
     *
     * @return true, if is initialized
     */
    public boolean isInitialized() {
        return mInitSuccess;
    }

    /**
     * Adds the state listener.
     *
     * @param listener the listener
     */
    public void addStateListener(final ViewerStateChangeListener listener) {
        // Adding and removing lock the same set that the notify methods copy under the lock.
        synchronized (mListenerSet) {
            mListenerSet.add(listener);
        }
    }

    /**
     * Removes the state listener.
     *
     * @param listener the listener
     */
    public void removeStateListener(final ViewerStateChangeListener listener) {
        synchronized (mListenerSet) {
            mListenerSet.remove(listener);
        }
    }

    /**
     * Alias of addStateListener.
     */
    public void addViewerListener(final ViewerStateChangeListener listener) {
        addStateListener(listener);
    }

    /**
     * Alias of removeStateListener.
     */
    public void removeViewerListener(final ViewerStateChangeListener listener) {
        removeStateListener(listener);
    }

    /**
     * Same flag as isInitialized, which stays true once any load has finished.
     */
    public boolean isReady() {
        return isInitialized();
    }

    /**
     * The float opacity widens to double and goes through the single-setting filter path.
     */
    public void setDevelopSetting(final long imageID, final DevelopSetting setting, final float v) {
        setEffectSettings(imageID, setting, v);
    }

    /**
     * Queues a view render with updateBitmap set and no extra function. The function stored in
     * mState is reset to None.
     */
    public void applyDevelopSetting(final long imageID, final DevelopSetting setting, final float v, boolean needZoom) {
        setImageSettingsWithFunc(imageID, setting, v, needZoom, true, ExtraFunc.None);
    }

    /** Renders the higher source at the given size with the effects, through the exporter. */
    public void renderHigherSource(int width, int height, final EffectParam paramAll, final EffectParam paramHighest,
            final EffectParam paramHigher, final GLViewEngine.Callback<Bitmap> callback) {
        // Throws a RuntimeException when no exporter exists, as exportWithEffects does.
        exportWithEffects(width, height, paramAll, paramHighest, paramHigher, callback);
    }

    /** Gives the engine's filter range back to the view height (see applyHigherHeight). */
    public void updateHeightForEngine() {
        // Also resumes the engine's filter, and does nothing before a capture copy exists.
        restoreHeight();
    }

    /**
     * Only one init listener is held; a new one replaces the old, and null turns the notices off.
     */
    public void setOnInitImageListener(OnInitImageListener listener) {
        mInitListener = listener;
    }

    /**
     * Runs on the worker thread and only when no ImageState exists yet. It records the capped size
     * and orientation from mState with no faces, face count -2 and PANEL_NONE. The original buffer
     * at scale 1.0 is handed over and released afterwards.
     */
    private void saveSession(final long imageID) {
        if (!StatusManager.getInstance().hasImageState(imageID)) {
            ImageBuffer viewWrapper = ViewEngine.getInstance().getOriginalBuffer(imageID, 1.0, null);
            ImageState sessionState = ImageState.builder()
                    .setImageId(mState.imageID)
                    .setWidth(mState.width)
                    .setHeight(mState.height)
                    .setOrientation(mState.orientation)
                    .setFaces((List) null)
                    .setFaceCount(-2)
                    .setPanel(StatusManager.Panel.PANEL_NONE)
                    .build();
            StatusManager.getInstance().setImageState(sessionState, viewWrapper);
            viewWrapper.release();
        }
    }

    /**
     * Protected so a subclass can lay the ImageView out differently; here it matches the GPU view
     * exactly.
     */
    protected LayoutParams createImageLayoutParams(final boolean isPanelSpring) {
        return createViewLayoutParams(isPanelSpring);
    }

    /**
     * Creates the layout params: the photo at the viewer's scale, centred. Only in the spring panel is the capture copy
     * at that scale already (with its padding below), and it is laid at the bottom.
     *
     * @return the layout params
     */
    protected LayoutParams createViewLayoutParams(final boolean isPanelSpring) {
        // Spring panel: the capture copy's own size, padding included, at the bottom centre.
        // Otherwise: the rotated size times the scale, e.g. 4000x3000 at 0.27 gives 1080x810,
        // centred.
        return isPanelSpring ? new LayoutParams(mState.captureCopy.getWidth(), mState.captureCopy.getHeight(),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                : new LayoutParams(Math.round(getImageWidth() * getScale()), Math.round(getImageHeight() * getScale()), Gravity.CENTER);
    }

    /**
     * Returns 0 before the views are built. The cast assumes the FrameLayout parameters set by
     * addView.
     */
    public int getGPUImageViewHeight() {
        // This is the height given at layout time, the photo's at the viewer's scale.
        return (mGPUImageView != null) ? ((FrameLayout.LayoutParams) mGPUImageView.getLayoutParams()).height : 0;
    }

    /**
     * Initialize image information.
     *
     * @param viewerState
     *            The Viewer State
     * @param info
     *            The info
     */
    protected void initImageInfo(final ViewerState viewerState, final ImageLoader.ImageInfo info,
            final boolean isPanelSpring) {
        // Width and height go into the state as given; the rotated pair is swapped for 90 and 270
        // degree orientations, so layout and scaling use the displayed shape.
        logDebug("[initImageInfo]");
        final int width = info.width;
        final int height = info.height;
        final UIImageOrientation imageRotation = info.orientation;

        viewerState.width = width;
        viewerState.height = height;
        viewerState.orientation = imageRotation;

        // Check if width and height are changed after rotating
        if (imageRotation == UIImageOrientation.ImageRotate90
                || imageRotation == UIImageOrientation.ImageRotate270
                || imageRotation == UIImageOrientation.ImageRotate90AndFlipHorizontal
                || imageRotation == UIImageOrientation.ImageRotate270AndFlipHorizontal) {
            viewerState.rotatedWidth = height;
            viewerState.rotatedHeight = width;
        } else {
            viewerState.rotatedWidth = width;
            viewerState.rotatedHeight = height;
        }
        logDebug("info imageWidth: " + viewerState.width + " imageHeight: " + viewerState.height);

        logDebug("info rotatedImageWidth: " + viewerState.rotatedWidth + " rotatedImageHeight: "
                + viewerState.rotatedHeight);

        // The scale starts at the minimum and the maximum is never below 4: min 0.25 gives max 4,
        // min 5 gives max 5.
        final float minScale = calculateMinScale(viewerState, isPanelSpring);
        logDebug("minScale: " + minScale);

        final float maxScale = Math.max(minScale, 4f);
        logDebug("maxScale: " + maxScale);

        viewerState.minScale = minScale;
        viewerState.maxScale = maxScale;
        viewerState.scale = minScale;

        // Exposure
        viewerState.cameraExposure = (FloatSetting) StatusManager.getInstance()
                .getGpuParam(GPUImageFilterParamType.CameraExposure);

        // Live Blur
        viewerState.liveBlur = (BlurConfig) StatusManager.getInstance().getGpuParam(GPUImageFilterParamType.LiveBlur);
    }

    /**
     * Calculate the min scale value.
     *
     * @param viewerState
     *            The View State
     * @return the float
     */
    protected float calculateMinScale(final ViewerState viewerState, final boolean isPanelSpring) {
        logDebug("[calculateMinScale]");
        // The smaller of the two ratios fits the rotated image in the boundary. Example: boundary
        // 1080x1920 and rotated 4000x3000 give 0.27 and 0.64, so 0.27. The spring panel divides by
        // the engine's scaled-up height to leave room for the padding.
        final float scaleW = (float) mBoundaryWidth / viewerState.rotatedWidth;
        final float scaleH = (float) mBoundaryHeight / (isPanelSpring
                ? GLViewEngine.getInstance().scaleUp(viewerState.rotatedHeight) : viewerState.rotatedHeight);
        return Math.min(scaleW, scaleH);
    }

    /**
     * Sets the boundary.
     *
     * @param width the width
     * @param height the height
     * @param oldw the oldw
     * @param oldh the oldh
     */
    private void setBoundary(final int width, final int height, final int oldw, final int oldh) {
        // Dropping the view reference makes the next initViews rebuild the children after
        // removeAllViews. The capture copy is kept, so the reload reuses it.
        mGPUImageView = null;

        mBoundaryWidth = width;
        mBoundaryHeight = height;
    }

    public void setExtraViewVisible(boolean visible) {
        // Only spring-panel loads set mMiddleImageView, so in other panels this does nothing.
        if (mMiddleImageView != null) {
            if (visible) {
                mMiddleImageView.setVisibility(VISIBLE);
            } else {
                mMiddleImageView.setVisibility(GONE);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Posting defers the reload until after the current layout pass on the UI thread; every
        // size change reloads the image with the new boundary.
        super.onSizeChanged(w, h, oldw, oldh);

        logDebug(String.format("onSizeChanged() w = %d, h = %d", w, h));
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                setBoundary(w, h, oldw, oldh);
                initImage2();
            }

        };

        this.post(r);
    }

    protected void logDebug(String msg) {
        Log.debug("BC_LOG", msg);
    }

    /**
     * get the current GPUImageView filter bitmap width.
     *
     * @return the bitmap width
     */
    public int getBitmapWidth() {
        // The width includes the even-width fix and any spring-panel scaling.
        return (mState != null && mState.captureCopy != null) ? mState.captureCopy.getWidth() : 0;
    }

    /**
     * get the current GPUImageView filter bitmap height.
     *
     * @return the bitmap height
     */
    public int getBitmapHeight() {
        // Spring-panel heights include the padding added above the picture.
        return (mState != null && mState.captureCopy != null) ? mState.captureCopy.getHeight() : 0;
    }

    /**
     * Sets the blur mask mode.
     *
     * @param maskMode the new blur mask mode
     */
    public void setMaskMode(final GPUImagePanZoomFilter.MaskMode maskMode) {

        // The pan-zoom filter exists only once the GPU view has been created; until then this and
        // the other mask and pan calls do nothing.
        final GPUImagePanZoomFilter f = getPanZoomFilter();
        if (f != null) {
            f.setMaskMode(maskMode);
            f.updateMask();
        }
    }

    /**
     * Sets the mask enabled.
     *
     * @param enabled the new mask enabled
     */
    public void setMaskEnabled(final boolean enabled) {

        // Unlike most mask calls, enabling or disabling the mask queues no render.
        final GPUImagePanZoomFilter f = getPanZoomFilter();
        if (f != null) {
            f.setMaskEnabled(enabled);
        }
    }

    /**
     * Pan by.
     *
     * @param dX the d x
     * @param dY the d y
     */
    public void panBy(final float dX, final float dY) {

        // Moves the view by the given offsets and asks the GPU view to draw again.
        final GPUImagePanZoomFilter f = getPanZoomFilter();
        if (f != null) {
            f.panBy(dX, dY);
            mGPUImageView.requestRender();
        }
    }

    /**
     * Sets the mask radius.
     *
     * @param relativeRadius the new mask radius
     */
    public void setMaskRadius(final float relativeRadius) {
        // Stores the radius without updating the mask or requesting a render; a later refresh
        // shows it.
        final GPUImagePanZoomFilter f = getPanZoomFilter();
        if (f != null) {
            f.setMaskRadius(relativeRadius);
        }
    }

    /**
     * Reset mask.
     */
    public void resetMask() {
        // The mask is reset, rebuilt and drawn in that order.
        final GPUImagePanZoomFilter f = getPanZoomFilter();
        if (f != null) {
            f.resetMask();
            f.updateMask();
            mGPUImageView.requestRender();
        }
    }

    /**
     * Sets the mask.
     *
     * @param maskData the new mask
     */
    public void setMask(final ByteBuffer maskData) {
        final GPUImagePanZoomFilter f = getPanZoomFilter();
        if (f != null) {
            f.setMask(maskData);
            mGPUImageView.requestRender();
        }
    }

    /**
     * Invert mask.
     */
    public void invertMask() {
        // Inverting is followed by updateMask and a render, as with resetting.
        final GPUImagePanZoomFilter f = getPanZoomFilter();
        if (f != null) {
            f.invertMask();
            f.updateMask();
            mGPUImageView.requestRender();
        }
    }

    /**
     * Sets the pan enabled.
     *
     * @param enabled the new pan enabled
     */
    public void setPanEnabled(boolean enabled) {
        final GPUImagePanZoomFilter f = getPanZoomFilter();
        if (f != null) {
            f.setPanEnabled(enabled);
            mGPUImageView.requestRender();
        }
    }

    /**
     * Refresh mask.
     */
    public void refreshMask() {
        final GPUImagePanZoomFilter f = getPanZoomFilter();
        if (f != null) {
            f.refreshMask();
            mGPUImageView.requestRender();
        }
    }

    /**
     * Release pan zoom.
     */
    public void releasePanZoom() {
        // Releases the filter's resources but keeps the GPU view; later calls still reach the same
        // engine filter.
        final GPUImagePanZoomFilter f = getPanZoomFilter();
        if (f != null) {
            f.release();
        }
    }

    /**
     * Pan to.
     *
     * @param comp the comp
     * @param comp2 the comp2
     */
    public void panTo(final int comp, final int comp2) {
        // Moves the view to the given position and asks the GPU view to draw again.
        final GPUImagePanZoomFilter f = getPanZoomFilter();
        if (f != null) {
            f.panTo(comp, comp2);
            mGPUImageView.requestRender();
        }
    }

    /**
     * get the pan zoom filter from the engine.
     *
     * @return the pan zoom filter
     */
    private GPUImagePanZoomFilter getPanZoomFilter() {
        // Returns the engine's shared preview filter, gated only on the GPU view having been
        // created.
        GPUImagePanZoomFilter f = null;
        if (mGPUImageView != null) {
            f = GLViewEngine.getInstance().getPreviewFilter();
        }
        return f;
    }

    /**
     * The callback receives the engine's capture of the GPU view asynchronously.
     */
    public void requestPreviewBitmap(final GLViewEngine.Callback<Bitmap> callback) {
        GLViewEngine.getInstance().queuePanZoomCapture(mGPUImageView, callback);
    }

    /**
     * request to capture the GPUImageView content as a bitmap
     * The bitmap size is the same as the source image.
     *
     * @return the preview bitmap
     */
    public Bitmap getPreviewBitmap() {
        // Blocks the calling thread until the engine answers. An error cancels the future, so get
        // throws and Throwables.propagate rethrows it unchecked.
        final ValueFuture<Bitmap> future = new ValueFuture<Bitmap>();

        GLViewEngine.getInstance().queuePanZoomCapture(mGPUImageView, new GLViewEngine.Callback<Bitmap>() {
            @Override
            public void onResult(final Object sender, final Bitmap result) {
                future.set(result);
            }

            @Override
            public void onError(final Object sender, final String reason) {
                future.cancel(true);
            }
        });

        try {
            return future.get();
        } catch (final Throwable e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * request to export the image with effects as a bitmap
     * The bitmap size is defined by the parameter.
     */
    public void exportWithEffects(int width, int height, final EffectParam paramAll, final EffectParam paramHighest,
            final EffectParam paramHigher, final GLViewEngine.Callback<Bitmap> callback) {
        // The exporter exists only after exportHigherSource has run and until releaseExporter
        // clears it.
        if (mExporter == null) {
            throw new RuntimeException("GPUImageExporter is not initalized.");
        }
        GLViewEngine.getInstance().queueExportBitmap(width, height, paramAll, paramHighest, paramHigher, mExporter,
                callback);
    }

    /**
     * Width and height come back swapped for 90 and 270 degree orientations; both are 0 before any
     * load has run initImageInfo.
     */
    public int getImageWidth() {
        return (mState != null) ? mState.rotatedWidth : 0;
    }

    public int getImageHeight() {
        return (mState != null) ? mState.rotatedHeight : 0;
    }

    public Bitmap getImage() {
        return mState != null ? mState.captureCopy : null;
    }

    /**
     * This equals the minimum scale set at load; nothing in this class changes it afterwards.
     */
    public float getScale() {
        return mState != null ? mState.scale : 1.0f;
    }

    /**
     * Returns -1 before the first load has set a scale.
     */
    public float getMinScale() {
        return mState != null ? mState.minScale : -1f;
    }

    /**
     * Null before loading and again once the exporter's first draw has dropped the reference.
     */
    public Bitmap getHigherSourceBitmap() {
        return mState != null ? mState.higherSourceBitmap : null;
    }

    /**
     * Uninitialises the exporter and forgets it; exportWithEffects then throws until a new export
     * is set up.
     */
    public void releaseExporter() {
        Log.d("BC_LOG", "[ReleaseExporter] enter");
        if (mExporter != null) {
            mExporter.uninitialize();
            mExporter = null;
        }
        Log.d("BC_LOG", "[ReleaseExporter] leave");
    }

    /**
     * get the GPUImageView if any.
     *
     * @return the GPU image view
     */
    public GPUImageView getGPUImageView() {
        return mGPUImageView;
    }

    /**
     * Notify listeners the size of boundary changed.
     *
     * @param width the width
     * @param height the height
     */
    protected void notifyBoundaryChanged(final int width, final int height) {
        // Listeners are copied under the lock and called outside it, so a listener may add or
        // remove listeners while being notified. This is sent from finishInit with the view's
        // current size.
        final Set<ViewerStateChangeListener> outSet = new ViewerStateChangeListenerSet();
        synchronized (mListenerSet) {
            outSet.addAll(mListenerSet);
        }

        for (final ViewerStateChangeListener l : outSet) {
            l.onBoundaryChanged(width, height);
        }
    }

    /**
     * Notify listeners something happen.
     *
     * @param sender
     *            The sender.
     * @param reason
     *            The reason of cancel.
     */
    protected void notifyCancel(final Object sender, final String reason) {
        // May run on the init worker thread, when the original buffer is missing there, as well as
        // on the UI thread.
        final Set<ViewerStateChangeListener> outSet = new ViewerStateChangeListenerSet();
        synchronized (mListenerSet) {
            outSet.addAll(mListenerSet);
        }

        for (final ViewerStateChangeListener l : outSet) {
            l.onCancel(sender, reason);
        }
    }

    /**
     * Notify listeners something happen.
     *
     * @param sender
     *            The sender.
     */
    protected void notifyComplete(final Object sender) {
        // Sent from the engine callbacks of view renders, on whatever thread they use.
        final Set<ViewerStateChangeListener> outSet = new ViewerStateChangeListenerSet();
        synchronized (mListenerSet) {
            outSet.addAll(mListenerSet);
        }

        for (final ViewerStateChangeListener l : outSet) {
            l.onComplete(sender);
        }
    }

    /**
     * Notify listeners something happen.
     *
     * @param sender
     *            The sender.
     * @param reason
     *            The reason of error.
     */
    protected void notifyError(final Object sender, final String reason) {
        // Mirrors notifyComplete for failed or cancelled renders, passing the engine's reason
        // through.
        final Set<ViewerStateChangeListener> outSet = new ViewerStateChangeListenerSet();
        synchronized (mListenerSet) {
            outSet.addAll(mListenerSet);
        }

        for (final ViewerStateChangeListener l : outSet) {
            l.onError(sender, reason);
        }
    }

    /**
     * Notify listeners the viewer is ready.
     */
    protected void notifyReady() {
        // Sent from the posted filter-change handler, so on the UI thread.
        final Set<ViewerStateChangeListener> outSet = new ViewerStateChangeListenerSet();
        synchronized (mListenerSet) {
            outSet.addAll(mListenerSet);
        }

        for (final ViewerStateChangeListener l : outSet) {
            l.onReady();
        }
    }

    /**
     * Sets the disable session.
     *
     * @param disabled the new disable session
     */
    public void setDisableSession(final boolean disabled) {
        // Only read by the init task, where it decides whether an ImageState is saved for a new
        // image.
        mDisableSession = disabled;
    }

    /**
     * Checks if image is within view.
     *
     * @return true, if is image within view
     */
    public boolean isImageWithinView() {
        // Compares the unrotated size times the scale with the GPU view's size; e.g. 4000x3000 at
        // 0.27 gives 1080x810, which fits a 1080x810 view. Before the GPU view exists the answer
        // is true.
        boolean result = true;

        if (mState != null && mGPUImageView != null) {
            final float curScale = mState.scale;

            final int imageWidth = mState.width;
            final int imageHeight = mState.height;

            final int scaledImageWidth = (int) Math.floor(imageWidth * curScale);
            final int scaledImageHeight = (int) Math.floor(imageHeight * curScale);

            if (scaledImageWidth > mGPUImageView.getWidth() ||
                    scaledImageHeight > mGPUImageView.getHeight()) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Held only until the next load, which reloads the live blur from StatusManager. It is copied
     * into the effect when the exporter is updated.
     */
    public void setLiveBlurParam(BlurConfig config) {
        if (mState != null) {
            mState.liveBlur = config;
        }
    }

    public void setExtraEffectCompareMode(boolean on) {
        // Flips compareMode on the exposure and blur configs stored in the current effect's
        // parameter map. Nothing is re-rendered here.
        if (mState != null && mState.effectSetting != null) {
            FloatSetting exposureSetting = (FloatSetting) mState.effectSetting
                    .getGPUImageFilterParam(GPUImageFilterParamType.CameraExposure);
            if (exposureSetting != null) {
                exposureSetting.compareMode = on;
            }
            BlurConfig blurSetting = (BlurConfig) mState.effectSetting
                    .getGPUImageFilterParam(GPUImageFilterParamType.LiveBlur);
            if (blurSetting != null) {
                blurSetting.compareMode = on;
            }
        }
    }

    /**
     * The listener interface for internal state changes.
     */
    public interface ViewerStateChangeListener {

        /**
         * notifies that the boundary of viewer changed.
         *
         * @param viewWidth the view width
         * @param viewHeight the view height
         */
        public void onBoundaryChanged(int viewWidth, int viewHeight);

        /**
         * notifies that a specified work has done.
         *
         * @param sender The sender.
         */
        public void onComplete(Object sender);

        /**
         * notifies that a specified work has been cancelled.
         *
         * @param sender the sender
         * @param reason The reason of cancel.
         */
        public void onCancel(Object sender, String reason);

        /**
         * notifies that a specified work has not completed for some error.
         *
         * @param sender the sender
         * @param reason The reason of error.
         */
        public void onError(Object sender, String reason);

        /**
         * Fired once the GPU view reports its first filter change after a load.
         */
        public void onReady();
    }

    public interface OnInitImageListener {

        /**
         * Called when a load is about to start its background task, before auto apply is switched
         * off.
         */
        public void onInitStart();

        /**
         * Called when the load ends: on cancel, without a higher source, or after the exporter's
         * first draw or its error.
         */
        public void onInitFinish();
    }

    /**
     * The class that is the state describer of viewer.
     */
    public class ViewerState {

        /**
         * An id of -1 means no image, and initImage2 refuses to load it.
         */
        public long imageID = -1;

        public int width = -1;

        public int height = -1;

        public UIImageOrientation orientation = UIImageOrientation.ImageRotate0;

        /**
         * The swapped dimensions for 90 and 270 degree orientations; layout and the minimum scale
         * are based on these.
         */
        public int rotatedWidth = -1;

        public int rotatedHeight = -1;

        public DevelopSetting effectSetting = null;

        public DevelopSetting higherSetting = null;

        public DevelopSetting highestSetting = null;

        public boolean isReady = false;

        // overall min scale of the viewer
        public float minScale = -1;

        // overall max scale of the viewer
        public float maxScale = -1;

        // current scale of the viewer
        public float scale = -1;

        // global opacity of each setting
        public double effectOpacity = 1.0;

        public double higherOpacity = 1.0;

        public double highestOpacity = 1.0;

        /**
         * The bitmap shown by the viewer, recycled when the image id changes. In the spring panel
         * it includes the padding above the picture.
         */
        public Bitmap captureCopy = null;

        // whether a higher source bitmap is needed
        public boolean needHigherSource = false;

        // store the preloaded higher source bitmap which is going to be exported and release.
        public Bitmap higherSourceBitmap = null;

        // for storing the dimension
        public int higherSourceWidth = 0;

        public int higherSourceHeight = 0;

        /**
         * Rotation and flips come from the switch in initImage2 and are passed to every render and
         * export.
         */
        Rotation rotation = Rotation.NORMAL;
        boolean flipHorizontal = false;
        boolean flipVertical = false;
        ExtraFunc extraFunc = ExtraFunc.None;

        /**
         * Copied into the effect's parameter map before exports, or removed from it when null.
         */
        FloatSetting cameraExposure = null;
        BlurConfig liveBlur = null;


    }

    /**
     * The class that is the view of viewer.
     */
    public static class GPUImageView extends com.torletro.clgpuimage.GPUImageView {

        /**
         * Told when the surface is being destroyed.
         */
        private OnSurfaceBeingDestroyedListener listener;

        public void setOnSurfaceBeingDestroyedListener(OnSurfaceBeingDestroyedListener listener) {
            this.listener = listener;
        }

        public GPUImageView(Context context) {
            super(context);
        }

        /**
         * apply rotation and flipping.
         *
         * @param rotation the rotation
         * @param flipHorizontal the flip horizontal
         * @param flipVertical the flip vertical
         */
        public void applyRotation(final Rotation rotation,
                final boolean flipHorizontal, final boolean flipVertical) {
            // gpuImage is the base view's field; the render is requested so the new orientation
            // shows at once.
            Log.e("BC_LOG",
                    "setRotation(), Rotation = " + rotation.asInt() + ", flipHorizontal = " + flipHorizontal
                            + ", flipVertical = " + flipVertical);
            gpuImage.setRotation(rotation, flipHorizontal, flipVertical);
            // Force re-render
            requestRender();
        }


        /**
         * Delegates to the base view's renderer to produce the filtered bitmap.
         */
        public Bitmap getBitmapWithFilterApplied() {
            return gpuImage.getBitmapWithFilterApplied();
        }

        /**
         * override surface destroy to notify the listener.
         *
         * @param holder the holder
         */
        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            // The listener runs before the base class handles the destruction.
            if (listener != null) {
                listener.onSurfaceDestroyed(this);
            }

            super.surfaceDestroyed(holder);
        }

        public interface OnSurfaceBeingDestroyedListener {

            /**
             * Receives the view whose surface is going away.
             */
            public void onSurfaceDestroyed(GPUImageView view);
        }
    }

    /**
     * A TreeSet ordered by hashCode difference. Adding the same listener twice keeps one entry,
     * and notifications run in that order.
     */
    private class ViewerStateChangeListenerSet extends TreeSet<ViewerStateChangeListener> {

        ViewerStateChangeListenerSet() {
            super(new Comparator<ViewerStateChangeListener>() {

                @Override
                public int compare(final ViewerStateChangeListener lhs,
                        final ViewerStateChangeListener rhs) {
                    return compareListeners(lhs, rhs);
                }

                public int compareListeners(
                        final ViewerStateChangeListener lhs,
                        final ViewerStateChangeListener rhs) {
                    return lhs.hashCode() - rhs.hashCode();
                }
            });
        }

    }
}
