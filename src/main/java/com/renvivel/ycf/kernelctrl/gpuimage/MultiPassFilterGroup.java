/*
 * Runs a list of filters as separate render passes, each drawing into an offscreen texture that
 * feeds the next, then lets CLFilterGroup draw with the output framebuffer as its target. Filters
 * from the constructor or the add methods go into filters, and flattenFilters rebuilds
 * mergedFilters from that list, replacing nested filter groups with their flattened lists;
 * mergedFilters is the pass order that onDraw walks. onOutputSizeChanged must run before drawing,
 * since it creates the output framebuffer and the intermediate ones, whose count follows the size
 * of mergedFilters at that moment; onDraw draws nothing until they exist. onDestroy deletes these
 * GL objects and then destroys the filters.
 */
package com.renvivel.ycf.kernelctrl.gpuimage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.CLFilterGroup;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class MultiPassFilterGroup
        extends CLFilterGroup {
    /**
     * Source list of added filters; nested groups stay whole here and are expanded only in
     * mergedFilters.
     */
    protected List<CLBaseFilter> filters;
    /**
     * Flat pass list derived from filters; it is null until the first flatten, and while it is
     * null onDraw runs no passes.
     */
    protected List<CLBaseFilter> mergedFilters;
    /**
     * Parallel arrays: entry i is a framebuffer with texture i attached.
     */
    private int[] intermediateFramebuffers;
    private int[] intermediateTextures;
    /**
     * A single framebuffer and texture that receive the last pass and become the superclass's
     * target.
     */
    private int[] outputFramebuffer;
    private int[] outputTexture;

    public MultiPassFilterGroup() {
        this(null, null, false, false);
    }

    public MultiPassFilterGroup(boolean alreadyFlattened, boolean isConcatenating) {
        this(null, null, alreadyFlattened, isConcatenating);
    }

    public MultiPassFilterGroup(List<CLBaseFilter> filters, List<CLBaseFilter> mergedFilters, boolean alreadyFlattened, boolean isConcatenating) {
        // The first list goes to the superclass, while the mergedFilters argument becomes this
        // class's source list and is flattened at once; if that argument is null, filters starts
        // as an empty list and mergedFilters stays null.
        super(filters, alreadyFlattened, isConcatenating);
        this.filters = mergedFilters;
        if (this.filters == null) {
            this.filters = new ArrayList();
        } else {
            flattenFilters();
        }
    }

    public void addFilter(CLBaseFilter filter) {
        // A null filter is ignored, and each add re-flattens the whole list.
        if (filter != null) {
            this.filters.add(filter);
            flattenFilters();
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        for (CLBaseFilter filter : this.filters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        // The release helpers skip null arrays, so this also works before any size change; GL
        // objects go first, then each source filter, then the superclass.
        releaseIntermediateResources();
        releaseOutputResources();
        for (CLBaseFilter filter : this.filters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    private void releaseOutputResources() {
        // Each array is set to null after deletion, so a second call deletes nothing twice and
        // onDraw's null checks stop drawing.
        if (this.outputTexture != null) {
            GLES20.glDeleteTextures(this.outputTexture.length, this.outputTexture, 0);
            this.outputTexture = null;
        }
        if (this.outputFramebuffer != null) {
            GLES20.glDeleteFramebuffers(this.outputFramebuffer.length, this.outputFramebuffer, 0);
            this.outputFramebuffer = null;
        }
    }

    private void releaseIntermediateResources() {
        if (this.intermediateTextures != null) {
            GLES20.glDeleteTextures(this.intermediateTextures.length, this.intermediateTextures, 0);
            this.intermediateTextures = null;
        }
        if (this.intermediateFramebuffers != null) {
            GLES20.glDeleteFramebuffers(this.intermediateFramebuffers.length, this.intermediateFramebuffers, 0);
            this.intermediateFramebuffers = null;
        } 
    }

    private void createOutputFramebuffer(int width, int height) {
        this.outputFramebuffer = new int[1];
        this.outputTexture = new int[1];
        GLES20.glGenFramebuffers(1, this.outputFramebuffer, 0);
        GLES20.glGenTextures(1, this.outputTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.outputTexture[0]);
        // Empty RGBA storage at the output size; the bindings are reset to 0 at the end so no
        // texture or framebuffer stays bound for later code.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.outputFramebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.outputTexture[0], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
    
    private void createIntermediateFramebuffers(int width, int height) {
        int filterCount = this.filters.size();
        for (int i = 0; i < filterCount; i++) {
            // Sizes go to the entries of filters, the source list, not to the flattened passes.
            this.filters.get(i).onOutputSizeChanged(width, height);
        }
        if (this.mergedFilters != null){
            // Ping-pong rendering needs at most two intermediate framebuffers.
            final int maxFramebufferCount = Math.max(0, this.pingPongFramebuffers ? Math.min(this.mergedFilters.size() - 1, 2) : this.mergedFilters.size() - 1);
            // n merged passes need n - 1 intermediate targets, because the last pass writes to the
            // output framebuffer. For 5 passes, ping-pong gives min(4, 2) = 2 buffers and no
            // ping-pong gives 4; an empty list gives max(0, -1) = 0.
            this.intermediateFramebuffers = new int[maxFramebufferCount];
            this.intermediateTextures = new int[maxFramebufferCount];
            for (int i = 0; i < maxFramebufferCount; i++) {
                // The offset i makes each call write its new name into slot i of the arrays.
                GLES20.glGenFramebuffers(1, this.intermediateFramebuffers, i);
                GLES20.glGenTextures(1, this.intermediateTextures, i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.intermediateTextures[i]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                // nearestFiltering picks GL_NEAREST instead of GL_LINEAR sampling for the textures
                // that the next pass reads.
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (this.nearestFiltering ? GLES20.GL_NEAREST : GLES20.GL_LINEAR));
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (this.nearestFiltering ? GLES20.GL_NEAREST : GLES20.GL_LINEAR));
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.intermediateFramebuffers[i]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.intermediateTextures[i], 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            }
        } else {
            // With no merged list there are no passes, and empty arrays are created so that
            // onDraw's guard, which needs non-null arrays, still lets the superclass draw.
            this.intermediateFramebuffers = new int[0];
            this.intermediateTextures = new int[0];
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Old objects are deleted before new ones of the new size are made, so resizing does not
        // leave GL objects behind.
        if (this.intermediateFramebuffers != null) {
            releaseIntermediateResources();
        }
        if (this.outputFramebuffer != null) {
            releaseOutputResources();
        }
        createOutputFramebuffer(width, height);
        createIntermediateFramebuffers(width, height);
    }

    @Override
    public void setBitmap(Bitmap output) {
        // Always throws; this group renders into its own framebuffers and does not accept a
        // bitmap.
        throw new RuntimeException("GPUImageTwoFilterGroupEx doesn't support setBitmap().");
    }

    @SuppressLint({"WrongCall"})
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        // Skips drawing entirely until onOutputSizeChanged has created every framebuffer and
        // texture array.
        if (this.isInitialized() && this.intermediateFramebuffers != null && this.intermediateTextures != null && this.outputFramebuffer != null && this.outputTexture != null) {
            if (this.mergedFilters != null && !this.bypassFilters) {
                int size = this.mergedFilters.size();
                // pp is the texture the current pass reads; it starts as the group's input.
                int pp = textureId;
                for (int i = 0; i < size; i++) {
                    CLBaseFilter filter = this.mergedFilters.get(i);
                    boolean isNotLast = i < size - 1;
                    if (isNotLast) {
                        // With ping-pong, pass i writes slot i % 2 while reading what pass i - 1
                        // wrote to slot (i - 1) % 2, so a pass never samples the texture it is
                        // drawing into.
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.intermediateFramebuffers[this.pingPongFramebuffers ? i % 2 : i]);
                    } else {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.outputFramebuffer[0]);
                    }
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    // Passes draw with the group's own cubeBuffer and textureBuffer fields, not
                    // the method's parameters.
                    filter.onDraw(pp, this.cubeBuffer, this.textureBuffer);
                    if (isNotLast) {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        pp = this.intermediateTextures[this.pingPongFramebuffers ? i % 2 : i];
                    } else {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    }
                }
            }
            // Sets the superclass's targetFramebuffer field to the output framebuffer and passes
            // the original input, not the last pass's result, to CLFilterGroup.onDraw.
            this.targetFramebuffer = this.outputFramebuffer[0];
            super.onDraw(textureId, cubeBuffer, textureBuffer);
        }
    }

    /** Adds a filter that runs as its own pass, after the merged ones. */
    public void addMergedFilter(CLBaseFilter filter) {
        // Appends to filters, like addFilter does, and rebuilds mergedFilters from it.
        if (this.mergedFilters == null) {
            this.mergedFilters = new ArrayList<CLBaseFilter>();
        }
        this.filters.add(filter);
        flattenFilters();
    }

    /**
     * Returns the live list, which flattenFilters clears and refills in place; it is null until
     * the first flatten.
     */
    public List<CLBaseFilter> getMergedFilters() {
        return this.mergedFilters;
    }

    public void flattenFilters() {
        if (this.filters != null) {
            if (this.mergedFilters == null) {
                this.mergedFilters = new ArrayList();
            } else {
                // Cleared in place so any reference taken through getMergedFilters sees the new
                // pass order.
                this.mergedFilters.clear();
            }
            for (CLBaseFilter filter : this.filters) {
                // A nested group refreshes its own list first, then its flattened filters are
                // spliced in its place; a null or empty result adds nothing. Example: [A, group,
                // D] becomes passes A, B, C, D when the group flattens to B, C.
                if ((filter instanceof CLFilterGroup)) {
                    ((CLFilterGroup)filter).updateFilters();
                    List<CLBaseFilter> flattenedFilters = ((CLFilterGroup)filter).getFlattenedFilters();
                    if (flattenedFilters != null) {
                        if (!flattenedFilters.isEmpty()) {
                            this.mergedFilters.addAll(flattenedFilters);
                        }
                    }
                } else {
                    this.mergedFilters.add(filter);
                }
            }
        }
    }
}
