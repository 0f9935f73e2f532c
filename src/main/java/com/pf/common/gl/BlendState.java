package com.pf.common.gl;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_BLEND_DST_ALPHA;
import static android.opengl.GLES20.GL_BLEND_DST_RGB;
import static android.opengl.GLES20.GL_BLEND_SRC_ALPHA;
import static android.opengl.GLES20.GL_BLEND_SRC_RGB;

import gl.bindings.GlApi;

/**
 * <p>
 * During rendering we often want to temporarily tweak blend settings and then put them back to what they were when
 * we started.  Use this class to store the current blend state, sets new blend state, reverts to the stored state,
 * and restores the blend state.
 * </p>
 *
 */
public final class BlendState
{
    private final boolean enabled;
    private final int srcRgb;
    private final int dstRgb;
    private final int srcAlpha;
    private final int dstAlpha;

    private BlendState(boolean enabled, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha)
    {
        this.enabled = enabled;
        this.srcRgb = srcRgb;
        this.dstRgb = dstRgb;
        this.srcAlpha = srcAlpha;
        this.dstAlpha = dstAlpha;
    }


    /**
     * Stores the current active blend state and sets the blend state to the indicated values.  The returned object
     * allows reverting back to these values.
     *
     * @param enabled Whether to enable blending
     * @param srcRgbAlpha Source RGB and alpha factors
     * @param dstRgbAlpha Destination RGB and alpha factors
     * @return A {@link BlendState} that reverts to the state when this call was first made.
     */
    public static BlendState set(boolean enabled, int srcRgbAlpha, int dstRgbAlpha)
    {
        // Uses the same factors for RGB and alpha.
        return set(enabled, srcRgbAlpha, dstRgbAlpha, srcRgbAlpha, dstRgbAlpha);
    }

    /**
     * Stores the current active blend state and sets the blend state to the indicated values.  The returned object
     * allows reverting back to these values.
     *
     * @param enabled Whether to enable blending
     * @param srcRgb Source RGB factor
     * @param dstRgb Destination RGB factor
     * @param srcAlpha Source alpha factor
     * @param dstAlpha Destination alpha factor
     * @return A {@link BlendState} that reverts to the state when this call was first made.
     */
    public static BlendState set(boolean enabled, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha)
    {
        // The previous state must be read before applying the new one. Swapping these lines would
        // return the new state, and restoring would then do nothing.
        BlendState prev = current();
        applyState(enabled, srcRgb, dstRgb, srcAlpha, dstAlpha);
        return prev;
    }

    /**
     * Obtains the current blend state.
     *
     * @return The current blend state.
     */
    public static BlendState current()
    {
        // Queries the GL context current on the calling thread, so call this on the rendering
        // thread.
        return new BlendState(
           GlApi.isEnabled(GL_BLEND),
           GlUtils.getInteger(GL_BLEND_SRC_RGB),
           GlUtils.getInteger(GL_BLEND_DST_RGB),
           GlUtils.getInteger(GL_BLEND_SRC_ALPHA),
           GlUtils.getInteger(GL_BLEND_DST_ALPHA));
    }

    /**
     * Applies this blend state, possibly changing the currently active blend state.
     */
    public void apply()
    {
        // Restores both the enable flag and all four factors captured in this snapshot.
        applyState(enabled, srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    private static void applyState(boolean enabled, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha)
    {
        // The factors are set even when blending is disabled, so a later restore brings back the
        // exact factors as well as the flag.
        if (enabled)
            GlApi.enable(GL_BLEND);
        else
            GlApi.disable(GL_BLEND);
        GlApi.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
}
