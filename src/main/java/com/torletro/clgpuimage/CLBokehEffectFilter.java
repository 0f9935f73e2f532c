/*
 * Applies a bokeh blur with a focus region to an input texture through a chain of offscreen GL
 * passes. BlurPass stages halve the input one to three times, CLBokehFilter runs at the half,
 * quarter or eighth size picked from quality level, process mode and input size, a mix pass
 * stretches its output back to full size, and CLFocusEffectFilter blends that with the original
 * texture into the caller's framebuffer. Most setters queue work with runOnDraw, which onDraw runs
 * first, so GL objects change only while drawing. Two flags let later frames skip the downsample
 * chain or the whole bokeh stage.
 */
package com.torletro.clgpuimage;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Bokeh GPUImage filter. The amount of bokeh can be controlled with {@link #setStrength}
 * method. Strength property is from 0 to 100. Larger value means larger bokeh amount.
 */
public class CLBokehEffectFilter extends CLBaseFilter {
    /**
     * Passed straight to mBokehFilter by setBokehMode; a real change drops the cached bokeh
     * result.
     */
    public enum BokehMode {
        HEART,
        CIRCLE,
        CROSS,
        STAR
    }
    /**
     * Selects the thresholds in computeDownsampleFactor. DETECTION always uses factor 4 and reruns
     * every pass on each frame, and INVALID makes onDraw return without drawing.
     */
    public enum QualityLevel {
        LEVEL_1,
        LEVEL_2,
        LEVEL_3,
        LEVEL_4,
        DETECTION,
        INVALID;
    }
    /**
     * Read only by computeDownsampleFactor: for mid-sized inputs FAST_PREVIEW picks the coarser
     * factor and PRODUCTION may pick the finer one.
     */
    public enum ProcessMode {
        PREVIEW,
        FAST_PREVIEW,
        PRODUCTION
    }

    /**
     * Halving stages: stage 1 renders full to half size, stage 2 half to quarter, stage 3 quarter
     * to eighth, as set up in setupStageFilters.
     */
    private BlurPass mStage1Filter;
    private BlurPass mStage2Filter;
    private BlurPass mStage3Filter;
    private CLBokehFilter mBokehFilter;
    private CLFocusEffectFilter mFocusEffectFilter;
    /**
     * The passthrough copies the input to the caller's target when the effect is off; the mix pass
     * stretches the scaled bokeh image to full size.
     */
    private CLBaseFilter mPassthroughFilter;
    private CLBaseFilter mMixFilter;

    private QualityLevel mQualityLevel;
    private ProcessMode mProcessMode;
    /**
     * Default size used by onInit until a queued setInputSize runs resize; field initializers run
     * in order, so the full size also starts at 640.
     */
    private int mInputWidth = 640;
    private int mInputHeight = 640;
    private int mFullWidth = mInputWidth;
    private int mFullHeight = mInputHeight;
    private int mHalfWidth;
    private int mHalfHeight;
    private int mQuarterWidth;
    private int mQuarterHeight;
    private int mEighthWidth;
    private int mEighthHeight;
    private int mScaledWidth;
    private int mScaledHeight;
    /**
     * Only 2, 4 or 8 are ever assigned; computeScaledSize treats any value other than 2 or 4 as 8.
     */
    private int mDownsampleFactor = 8;
    /**
     * NORMAL until onInit replaces it with mBokehFilter's maximum; INVALID makes onDraw skip all
     * drawing.
     */
    private CLBokehFilter.KernelMode mKernelMode = CLBokehFilter.KernelMode.NORMAL;

    /**
     * Each pair holds one framebuffer and its color texture at the matching size; the arrays are
     * null while nothing is allocated, and onDraw treats a null full array as not ready.
     */
    private int[] mFullFramebuffers;
    private int[] mFullTextures;
    private int[] mHalfFramebuffers;
    private int[] mHalfTextures;
    private int[] mQuarterFramebuffers;
    private int[] mQuarterTextures;
    private int[] mEighthFramebuffers;
    private int[] mEighthTextures;
    private int[] mScaledFramebuffers;
    private int[] mScaledTextures;

    /**
     * Internal full-screen quad with unrotated texture coordinates, used by every offscreen pass
     * so intermediate images keep their orientation; only the final pass uses the caller's
     * buffers.
     */
    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTextureBuffer;

    private boolean mIsEnable = true;
    /**
     * Kept within 0..100 by setStrength; 0 turns the bokeh stage off in onDraw.
     */
    private float mStrength = 50.0f;
    /**
     * True once the bokeh and mix passes have filled mFullTextures; while set, outside detection
     * mode, onDraw reuses that image and reruns only the focus pass, even if the input texture
     * changed. Cleared by strength or bokeh mode changes, resize and downsample factor changes.
     */
    private boolean mCacheOkay = false;
    /**
     * True once the downsample chain has been rendered. It is reset only on resize or on a
     * downsample factor change, so later frames reuse the stored half/quarter/eighth images
     * (outside detection mode, which renders the chain on every frame).
     */
    private boolean mExtraPassesDone = false;
    /**
     * Fixed at construction from the quality level; makes onDraw ignore both cache flags.
     */
    private boolean mIsDetectionMode = false;

    public CLBokehEffectFilter(QualityLevel qualityLevel) {
        mPassthroughFilter = new CLBaseFilter();
        mStage1Filter = new BlurPass();
        mStage2Filter = new BlurPass();
        mStage3Filter = new BlurPass();
        mMixFilter = new CLBaseFilter();
        mBokehFilter = new CLBokehFilter(qualityLevel);
        mFocusEffectFilter = new CLFocusEffectFilter();
        // Direct buffers in native byte order, 4 bytes per float, since GL reads vertex data from
        // native memory; the position is reset to 0 after the put so reads start at the first
        // vertex.
        mVertexBuffer = ByteBuffer.allocateDirect(GPUImageRenderer.VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) mVertexBuffer.put(GPUImageRenderer.VERTICES)).position(0);
        mTextureBuffer = ByteBuffer.allocateDirect(CLCoordsHolder.TextureRotation.NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) mTextureBuffer.put(CLCoordsHolder.TextureRotation.NO_ROTATION)).position(0);
        // The downsample factor is not computed here; it is first set when resize runs in onInit.
        mQualityLevel = qualityLevel;
        mIsDetectionMode = (qualityLevel == QualityLevel.DETECTION);
        mProcessMode = ProcessMode.PREVIEW;
    }

    private int ceilDiv(int num, int div) {
        // Integer division rounded up for positive values, e.g. ceilDiv(1081, 2) = 1082 / 2 = 541.
        return ((num + div - 1) / div);
    }

    @Override
    public void onInit() {
        // Child programs are created here, while the GL context is current; the kernel mode is
        // read only after mBokehFilter has been initialized.
        super.onInit();
        mPassthroughFilter.init();
        mStage1Filter.init();
        mStage2Filter.init();
        mStage3Filter.init();
        mMixFilter.init();
        mBokehFilter.init();
        mFocusEffectFilter.init();
        mKernelMode = mBokehFilter.GetMaxKernelMode();

        // Allocates framebuffers for the current input size, 640x640 unless resize already ran.
        resize(mInputWidth, mInputHeight);
    }

    @Override
    public void onDestroy() {
        // The framebuffers and textures owned here are deleted first; the child filters then free
        // their own resources.
        releaseFramebuffers();
        mPassthroughFilter.destroy();
        mStage1Filter.destroy();
        mStage2Filter.destroy();
        mStage3Filter.destroy();
        mMixFilter.destroy();
        mBokehFilter.destroy();
        mFocusEffectFilter.destroy();
        super.onDestroy();
    }

    /**
     * Runs on the render thread from setInputSize's queued task or from onInit. The factor must be
     * known before computeSizes picks the scaled size, old GL objects are deleted before new
     * handles replace them, and both cache flags are cleared because every stored image belongs to
     * the old size.
     */
    private void resize(int width, int height) {
        mInputWidth = width;
        mInputHeight = height;

        mCacheOkay = false;
        mExtraPassesDone = false;
        computeDownsampleFactor();
        releaseFramebuffers();
        computeSizes();
        mBokehFilter.onOutputSizeChanged(mScaledWidth, mScaledHeight);
        setupStageFilters();
        mMixFilter.onOutputSizeChanged(mFullWidth, mFullHeight);
        createFramebuffers();
    }

    /**
     * Compares the longest side and its rounded-up halves against a per-level threshold, so larger
     * inputs get larger factors. For 1920x1080: max 1920, half 960, quarter 480; LEVEL_2 gives 8,
     * while LEVEL_4 finds 480 <= 800 and gives 8 in FAST_PREVIEW and 4 otherwise. INVALID leaves
     * the previous factor unchanged.
     */
    private void computeDownsampleFactor() {
        int maxFrameSize = Math.max(mInputWidth, mInputHeight);
        // Rounded-up halves, e.g. 1081 gives 541 and then 271.
        int doubleMaxFrameSize = maxFrameSize * 2;
        int halfMaxFrameSize = (maxFrameSize + 1) / 2;
        int quarterMaxFrameSize = (halfMaxFrameSize + 1) / 2;
        boolean isFastPreviewMode = (mProcessMode == ProcessMode.FAST_PREVIEW);
        boolean isProductionMode = (mProcessMode == ProcessMode.PRODUCTION);

        // Default 640 input: half 320 > 200, quarter 160 <= 200, so factor 4.
        if (mQualityLevel == QualityLevel.LEVEL_1) {
            if (halfMaxFrameSize <= 200) {
                mDownsampleFactor = 2;
            } else if (quarterMaxFrameSize <= 200) {
                mDownsampleFactor = 4;
            } else {
                mDownsampleFactor = 8;
            }
        } else if (mQualityLevel == QualityLevel.LEVEL_2) {
            if (maxFrameSize <= 400) {
                mDownsampleFactor = 2;
            } else if (halfMaxFrameSize <= 400) {
                if (isFastPreviewMode) {
                    mDownsampleFactor = 4;
                } else if (isProductionMode) {
                    mDownsampleFactor = 2;
                } else {
                    mDownsampleFactor = 4;
                }
            } else if (quarterMaxFrameSize <= 400) {
                if (isFastPreviewMode) {
                    mDownsampleFactor = 8;
                } else if (isProductionMode) {
                    mDownsampleFactor = 4;
                } else {
                    mDownsampleFactor = 4;
                }
            } else {
                mDownsampleFactor = 8;
            }
        } else if (mQualityLevel == QualityLevel.LEVEL_3) {
            if (doubleMaxFrameSize <= 800) {
                mDownsampleFactor = 2;
            } else if (maxFrameSize <= 800) {
                if (isFastPreviewMode) {
                    mDownsampleFactor = 4;
                } else if (isProductionMode) {
                    mDownsampleFactor = 2;
                } else {
                    mDownsampleFactor = 4;
                }
            } else if (halfMaxFrameSize <= 800) {
                if (isFastPreviewMode) {
                    mDownsampleFactor = 8;
                } else if (isProductionMode) {
                    mDownsampleFactor = 4;
                } else {
                    mDownsampleFactor = 4;
                }
            } else {
                mDownsampleFactor = 8;
            }
        } else if (mQualityLevel == QualityLevel.LEVEL_4) {
            if (maxFrameSize <= 800) {
                mDownsampleFactor = 2;
            } else if (halfMaxFrameSize <= 800) {
                if (isFastPreviewMode) {
                    mDownsampleFactor = 4;
                } else if (isProductionMode) {
                    mDownsampleFactor = 2;
                } else {
                    mDownsampleFactor = 4;
                }
            } else if (quarterMaxFrameSize <= 800) {
                if (isFastPreviewMode) {
                    mDownsampleFactor = 8;
                } else if (isProductionMode) {
                    mDownsampleFactor = 4;
                } else {
                    mDownsampleFactor = 4;
                }
            } else {
                mDownsampleFactor = 8;
            }
        } else if (mQualityLevel == QualityLevel.DETECTION) {
            // Detection ignores both size and process mode.
            mDownsampleFactor = 4;
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // Only the passthrough and focus filters render at the output size; internal pass sizes
        // follow setInputSize instead.
        super.onOutputSizeChanged(width, height);
        mPassthroughFilter.onOutputSizeChanged(width, height);
        mFocusEffectFilter.onOutputSizeChanged(width, height);
    }

    private void computeSizes() {
        // Each level is half of the previous one, rounded up
        mFullWidth = mInputWidth;
        mFullHeight = mInputHeight;
        // Example: 1920x1080 gives 960x540, 480x270 and 240x135.
        mHalfWidth = ceilDiv(mFullWidth, 2);
        mHalfHeight = ceilDiv(mFullHeight, 2);
        mQuarterWidth = ceilDiv(mHalfWidth, 2);
        mQuarterHeight = ceilDiv(mHalfHeight, 2);
        mEighthWidth = ceilDiv(mQuarterWidth, 2);
        mEighthHeight = ceilDiv(mQuarterHeight, 2);
        computeScaledSize();
    }

    /**
     * Must run after computeSizes and computeDownsampleFactor, since it copies one of the computed
     * sizes, e.g. factor 4 on 1920x1080 gives 480x270.
     */
    private void computeScaledSize() {
        if (mDownsampleFactor == 2) {
            mScaledWidth = mHalfWidth;
            mScaledHeight = mHalfHeight;
        } else if (mDownsampleFactor == 4) {
            mScaledWidth = mQuarterWidth;
            mScaledHeight = mQuarterHeight;
        } else {
            mScaledWidth = mEighthWidth;
            mScaledHeight = mEighthHeight;
        }
    }

    private void setupStageFilters() {
        // Each stage is told the size of the image it reads and renders into the next smaller one.
        mStage1Filter.onOutputSizeChanged(mHalfWidth, mHalfHeight);
        mStage1Filter.setInputSize(mFullWidth, mFullHeight);
        mStage2Filter.onOutputSizeChanged(mQuarterWidth, mQuarterHeight);
        mStage2Filter.setInputSize(mHalfWidth, mHalfHeight);
        mStage3Filter.onOutputSizeChanged(mEighthWidth, mEighthHeight);
        mStage3Filter.setInputSize(mQuarterWidth, mQuarterHeight);
    }

    /**
     * The half, quarter and eighth framebuffers are allocated for every factor, so setProcessMode
     * only needs to replace the scaled one. The scaled one receives the bokeh output and the full
     * one the stretched mix result.
     */
    private void createFramebuffers() {
        mFullFramebuffers = new int[1];
        mFullTextures = new int[1];
        FramebufferUtil.createFramebufferTextures(mFullFramebuffers, mFullTextures, 0, 1, mFullWidth, mFullHeight);

        mHalfFramebuffers = new int[1];
        mHalfTextures = new int[1];
        FramebufferUtil.createFramebufferTextures(mHalfFramebuffers, mHalfTextures, 0, 1, mHalfWidth, mHalfHeight);

        mQuarterFramebuffers = new int[1];
        mQuarterTextures = new int[1];
        FramebufferUtil.createFramebufferTextures(mQuarterFramebuffers, mQuarterTextures, 0, 1, mQuarterWidth, mQuarterHeight);

        mEighthFramebuffers = new int[1];
        mEighthTextures = new int[1];
        FramebufferUtil.createFramebufferTextures(mEighthFramebuffers, mEighthTextures, 0, 1, mEighthWidth, mEighthHeight);

        mScaledFramebuffers = new int[1];
        mScaledTextures = new int[1];
        FramebufferUtil.createFramebufferTextures(mScaledFramebuffers, mScaledTextures, 0, 1, mScaledWidth, mScaledHeight);

        mCacheOkay = false;
        mExtraPassesDone = false;
    }

    /**
     * Each handle array is checked and nulled, so repeated calls delete nothing twice, and the
     * null full arrays make onDraw skip frames until createFramebuffers runs again.
     */
    private void releaseFramebuffers() {
        if (mFullTextures != null) {
            GLES20.glDeleteTextures(mFullTextures.length, mFullTextures, 0);
            mFullTextures = null;
        }
        if (mFullFramebuffers != null) {
            GLES20.glDeleteFramebuffers(mFullFramebuffers.length, mFullFramebuffers, 0);
            mFullFramebuffers = null;
        }
        if (mHalfTextures != null) {
            GLES20.glDeleteTextures(mHalfTextures.length, mHalfTextures, 0);
            mHalfTextures = null;
        }
        if (mHalfFramebuffers != null) {
            GLES20.glDeleteFramebuffers(mHalfFramebuffers.length, mHalfFramebuffers, 0);
            mHalfFramebuffers = null;
        }
        if (mQuarterTextures != null) {
            GLES20.glDeleteTextures(mQuarterTextures.length, mQuarterTextures, 0);
            mQuarterTextures = null;
        }
        if (mQuarterFramebuffers != null) {
            GLES20.glDeleteFramebuffers(mQuarterFramebuffers.length, mQuarterFramebuffers, 0);
            mQuarterFramebuffers = null;
        }
        if (mEighthTextures != null) {
            GLES20.glDeleteTextures(mEighthTextures.length, mEighthTextures, 0);
            mEighthTextures = null;
        }
        if (mEighthFramebuffers != null) {
            GLES20.glDeleteFramebuffers(mEighthFramebuffers.length, mEighthFramebuffers, 0);
            mEighthFramebuffers = null;
        }
        if (mScaledTextures != null) {
            GLES20.glDeleteTextures(mScaledTextures.length, mScaledTextures, 0);
            mScaledTextures = null;
        }
        if (mScaledFramebuffers != null) {
            GLES20.glDeleteFramebuffers(mScaledFramebuffers.length, mScaledFramebuffers, 0);
            mScaledFramebuffers = null;
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Queued resize, strength, enable and mode changes are applied first, so this frame
        // already sees the new framebuffers and flags.
        runPendingOnDrawTasks();
        if (!isInitialized() || mFullFramebuffers == null || mFullTextures == null
            || mKernelMode == CLBokehFilter.KernelMode.INVALID || mQualityLevel == QualityLevel.INVALID) {
            return;
        }

        // The caller's viewport and bound framebuffer are saved because every intermediate pass
        // rebinds both; the final pass renders back into them.
        IntBuffer outputViewportInfo = IntBuffer.allocate(4);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, outputViewportInfo);

        int[] outputFBO = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, outputFBO, 0);

        float currrentStrength = mBokehFilter.GetStrength();
        // Strength is pushed to mBokehFilter only when positive and changed; at 0 the bokeh pass
        // is skipped, so the filter keeps its last value.
        if ((mStrength > 0) && (mStrength != currrentStrength)) {
            mBokehFilter.SetStrength(mStrength);
        }

        // Viewport rectangles as x, y, width, height for drawPass.
        int fullRenderSize[] = {0, 0, mFullWidth, mFullHeight};
        int halfRenderSize[] = {0, 0, mHalfWidth, mHalfHeight};
        int quarterRenderSize[] = {0, 0, mQuarterWidth, mQuarterHeight};
        int eighthRenderSize[] = {0, 0, mEighthWidth, mEighthHeight};

        IntBuffer fullRenderSizeBuffer = IntBuffer.wrap(fullRenderSize);
        IntBuffer halfRenderSizeBuffer = IntBuffer.wrap(halfRenderSize);
        IntBuffer quarterRenderSizeBuffer = IntBuffer.wrap(quarterRenderSize);
        IntBuffer eighthRenderSizeBuffer = IntBuffer.wrap(eighthRenderSize);

        boolean doBokehPass = mIsEnable && (mStrength > 0);
        if (doBokehPass) {
            int bokehInputTextureId;
            IntBuffer bokehRenderSize;
            // The bokeh input is the smallest image the factor needs: half for 2, quarter for 4,
            // eighth for 8.
            if (!mCacheOkay || mIsDetectionMode) {
                bokehInputTextureId = mHalfTextures[0];
                bokehRenderSize = halfRenderSizeBuffer;
                if (mDownsampleFactor == 4) {
                    bokehInputTextureId = mQuarterTextures[0];
                    bokehRenderSize = quarterRenderSizeBuffer;
                } else if (mDownsampleFactor == 8) {
                    bokehInputTextureId = mEighthTextures[0];
                    bokehRenderSize = eighthRenderSizeBuffer;
                }
                // Downsample chain: with factor 8 on 1920x1080 it renders 960x540, 480x270 and
                // 240x135 images, each read by the next stage; with factor 2 only the half image
                // is made. Outside detection mode the chain runs once and is reused until resize
                // or a factor change.
                if (!mExtraPassesDone || mIsDetectionMode) {
                    drawPass(textureId, cubeBuffer, textureBuffer, mStage1Filter, halfRenderSizeBuffer, mHalfFramebuffers[0], false);
                    if (mDownsampleFactor == 4 || mDownsampleFactor == 8) {
                        drawPass(mHalfTextures[0], cubeBuffer, textureBuffer, mStage2Filter, quarterRenderSizeBuffer, mQuarterFramebuffers[0], false);
                    }
                    if (mDownsampleFactor == 8) {
                        drawPass(mQuarterTextures[0], cubeBuffer, textureBuffer, mStage3Filter, eighthRenderSizeBuffer, mEighthFramebuffers[0], false);
                    }
                    mExtraPassesDone = true;
                }
                // Bokeh runs at the scaled size into mScaledFramebuffers, then the mix pass
                // stretches it into mFullFramebuffers, which becomes the cached result.
                drawPass(bokehInputTextureId, cubeBuffer, textureBuffer, mBokehFilter, bokehRenderSize, mScaledFramebuffers[0], false);
                drawPass(mScaledTextures[0], cubeBuffer, textureBuffer, mMixFilter, fullRenderSizeBuffer, mFullFramebuffers[0], false);
                mCacheOkay = true;
            }
            // The focus pass reads the cached full-size bokeh image and the current input texture
            // and draws with the caller's buffers into the saved framebuffer and viewport; it runs
            // on every frame with the effect on, even when the cache is used.
            mFocusEffectFilter.setOriginalTexture(textureId);

            drawPass(mFullTextures[0], cubeBuffer, textureBuffer, mFocusEffectFilter, outputViewportInfo, outputFBO[0], true);
        } else {
            // Effect disabled or strength 0: the input is copied unchanged to the caller's target,
            // and the cache flags are kept.
            drawPass(textureId, cubeBuffer, textureBuffer, mPassthroughFilter, outputViewportInfo, outputFBO[0], true);
        }
    }

    /**
     * Render a single pass and render the output directly to screen or a framebuffer.
     * This can be used to save intermediate results of the whole process.
     *
     * @param textureId           input texture ID for this pass
     * @param cubeBuffer          vertex buffer
     * @param textureBuffer       texture vertex buffer
     * @param gpuImageFilter      the GPUImage filter to be applied
     * @param renderSizeBuffer    render window size
     * @param outputFramebuffer   output framebuffer ID
     * @param useGivenTextureSize use the given vertex buffers instead of the internal ones
     */
    @SuppressLint("WrongCall")
    private void drawPass(final int textureId,
                          final FloatBuffer cubeBuffer,
                          final FloatBuffer textureBuffer,
                          final CLBaseFilter gpuImageFilter,
                          final IntBuffer renderSizeBuffer,
                          int outputFramebuffer,
                          boolean useGivenTextureSize) {
        // Each pass clears its target to transparent black first, so no earlier content survives
        // outside the drawn quad.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFramebuffer);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(
                renderSizeBuffer.get(0),
                renderSizeBuffer.get(1),
                renderSizeBuffer.get(2),
                renderSizeBuffer.get(3));
        // True only for the final pass into the caller's target; intermediate passes use the
        // internal unrotated quad.
        if (useGivenTextureSize) {
            gpuImageFilter.onDraw(textureId, cubeBuffer, textureBuffer);
        } else {
            gpuImageFilter.onDraw(textureId, mVertexBuffer, mTextureBuffer);
        }
    }

    /**
     * Only the focus filter gets the new size at once; the framebuffers are rebuilt at the next
     * onDraw, which runs the queued resize before drawing.
     */
    public void setInputSize(final int width, final int height) {
        // The actual resizing is done on the next draw.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                resize(width, height);
            }
        });
        mFocusEffectFilter.setInputSize(width, height);
    }

    /**
     * Queued for the next draw; the cache flags are not touched, so re-enabling with unchanged
     * settings reuses the stored full-size image.
     */
    public void setEnabled(final boolean isEnable) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mIsEnable = isEnable;
            }
        });
    }

    public void setStrength(final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0; the cached image is
                // dropped only when the clamped value differs.
                final float newValue = Math.min(Math.max(value, 0), 100);
                if (mStrength != newValue) {
                    mCacheOkay = false;
                }
                mStrength = newValue;
            }
        });
    }

    /**
     * Applied on the render thread through runOnDraw. The cache is invalidated only when the
     * mode actually changes.
     */
    public void setBokehMode(final BokehMode mode) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (mode != mBokehFilter.GetBokehMode()) {
                    mCacheOkay = false;
                }
                mBokehFilter.SetBokehMode(mode);
            }
        });
    }

    /**
     * The focus setters forward directly to mFocusEffectFilter without queuing and leave the cache
     * flags alone; the focus pass runs on every frame while the effect is on, so their changes
     * show without redoing the bokeh stage.
     */
    public void setFocusMode(final CLFocusEffectFilter.FocusMode mode) {
        mFocusEffectFilter.setFocusMode(mode);
    }

    public void setFocusParameter(final CLFocusEffectFilter.FocusRegion region) {
        mFocusEffectFilter.setFocusParameter(region);
    }

    public void setFocusShape(final CLFocusEffectFilter.FocusShape shape) {
        mFocusEffectFilter.setFocusRegion(shape);
    }

    public void setFocusRegion(CLFocusEffectFilter.FocusColor color) {
        mFocusEffectFilter.setFocusShape(color);
    }

    /**
     * Only the scaled framebuffer depends on the factor, so on an allocated filter just that one
     * is rebuilt when the factor changes; without framebuffers only the factor is stored, and the
     * next resize recomputes it from mProcessMode.
     */
    public void setProcessMode(final ProcessMode mode) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mProcessMode = mode;
                int oldDownSampleFactor = mDownsampleFactor;
                computeDownsampleFactor();
                boolean isFramebuffersReady = (mFullFramebuffers != null);
                // Framebuffer will not be available if not inited or when onDestroy() is called.
                if (isFramebuffersReady && mDownsampleFactor != oldDownSampleFactor) {
                    computeScaledSize();
                    if (mScaledTextures != null) {
                        GLES20.glDeleteTextures(mScaledTextures.length, mScaledTextures, 0);
                        mScaledTextures = null;
                    }
                    if (mScaledFramebuffers != null) {
                        GLES20.glDeleteFramebuffers(mScaledFramebuffers.length, mScaledFramebuffers, 0);
                        mScaledFramebuffers = null;
                    }
                    mScaledFramebuffers = new int[1];
                    mScaledTextures = new int[1];
                    FramebufferUtil.createFramebufferTextures(mScaledFramebuffers, mScaledTextures, 0, 1, mScaledWidth, mScaledHeight);
                    mBokehFilter.onOutputSizeChanged(mScaledWidth, mScaledHeight);
                    mCacheOkay = false;
                    // Cleared because a larger factor needs images the earlier chain did not
                    // render, e.g. going from 4 to 8 needs the eighth image.
                    mExtraPassesDone = false;
                }
            }
        });
    }

    /**
     * NORMAL before onInit, then mBokehFilter's maximum; INVALID means onDraw draws nothing.
     */
    public CLBokehFilter.KernelMode getKernelMode() {
        return mKernelMode;
    }


}
