/*
 * Measures how fast the bokeh effect filter renders on this device and turns that into a quality
 * level. runBenchmark creates an OffscreenRenderer, which makes a GLES 2 context current on a
 * 1600x1600 pbuffer on the calling thread, and installs the filter. It then picks the level from
 * the filter's kernel mode, timing frames for about half a second only when the mode is not
 * INVALID, TINY or SMALL. The renderer's setFilter and drawFrame act only on the thread that built
 * it, so the whole benchmark runs on one thread, and release must come last to tear the context
 * down. The outcome is kept in one BenchmarkResult object, which getResult returns.
 */
package com.renvivel.ycf.kernelctrl.gpuimage;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.GLES20;

import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.CLBokehEffectFilter;
import com.torletro.clgpuimage.CLBokehFilter;
import com.torletro.clgpuimage.GPUImage;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class BokehBenchmark {
    //////////////////////////////
    // Class OffscreenRenderer        //
    //////////////////////////////
    private class OffscreenRenderer {
        /**
         * The filter under test; setFilter replaces it and release destroys it.
         */
        private CLBaseFilter filter = null;
        String threadName;
        int width;
        int height;
        EGL10 egl;
        EGLConfig eglConfig;
        EGLConfig[] configs;
        EGLDisplay display;
        EGLContext context;
        EGLSurface surface;
        private int[] inputTexture;
        private FloatBuffer vertexBuffer;
        private FloatBuffer textureBuffer;
        /**
         * Milliseconds taken by the most recent drawFrame, including the wait for the GPU to
         * finish.
         */
        int lastDrawTime;

        private OffscreenRenderer(int w, int h) {
            width = w;
            height = h;

            int[] major_minor = new int[2];
            int[] attrib_list = {
                    EGL10.EGL_WIDTH, w,
                    EGL10.EGL_HEIGHT, h,
                    EGL10.EGL_NONE
            };

            this.egl = (EGL10) EGLContext.getEGL();
            display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            this.egl.eglInitialize(display, major_minor);

            eglConfig = chooseConfig();

            int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
            // Asks for an OpenGL ES 2 client context, matching the ES2 renderable type required in
            // chooseConfig.
            int[] attr = new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            context = this.egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attr);
            // An offscreen pbuffer of width x height, so nothing is shown on screen; making it
            // current here binds the context to this thread.
            surface = this.egl.eglCreatePbufferSurface(display, eglConfig, attrib_list);
            this.egl.eglMakeCurrent(display, surface, surface, context);
            // Remembered so setFilter and drawFrame can refuse to make GL calls from another
            // thread, where this context is not current.
            threadName = Thread.currentThread().getName();
            // A fixed full-viewport quad and matching texture coordinates, copied once into direct
            // native-order buffers for GL.
            vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) vertexBuffer.put(vertexCoords)).position(0);
            textureBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) textureBuffer.put(textureCoords)).position(0);
        }

        private EGLConfig chooseConfig() {
            int[] attribList = {
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };
            int configCount = 1;
            int[] numConfig = new int[configCount];
            // The first call passes no array and only reports how many configs match; the second
            // fills an array of that size, and the first match is used.
            egl.eglChooseConfig(display, attribList, null, 0, numConfig);
            configCount = numConfig[0];
            configs = new EGLConfig[configCount];
            egl.eglChooseConfig(display, attribList, configs, configCount, numConfig);
            return configs[0];
        }

        // This method must be called in the thread same as OffscreenRenderer instance construction.
        private void setFilter(CLBaseFilter clBaseFilter) {
            if (Thread.currentThread().getName().equals(threadName)) {
                int[] textureBinded = new int[1];
                // The current 2D texture binding is saved and restored around creating the input
                // texture, so the caller's GL binding is left as it was.
                GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, textureBinded, 0);
                inputTexture = new int[1];
                GLES20.glGenTextures(1, inputTexture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture[0]);
                // Allocates width x height RGBA storage with no pixel data; the filter is timed on
                // this uninitialised input.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureBinded[0]);
                // The new filter is installed before the old one is destroyed, and the old one's
                // GL objects are freed in the context that is current here.
                CLBaseFilter oldFilter = filter;
                filter = clBaseFilter;
                if (oldFilter != null) {
                    oldFilter.destroy();
                }
                filter.init();
                filter.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
                GLES20.glUseProgram(filter.getProgram());
                // Sizes the filter's output to the pbuffer so it renders at the full benchmark
                // resolution.
                filter.onOutputSizeChanged(width, height);
            }
        }

        // This method must be called in the thread same as OffscreenRenderer instance construction.
        @SuppressLint(value = {"WrongCall"})
        private boolean drawFrame() {
            // A call from another thread also returns false, and runBenchmark treats that as an
            // invalid measurement.
            if (filter == null || !Thread.currentThread().getName().equals(threadName)) {
                return false;
            }
            // Making the context current again before each frame keeps it bound even if other GL
            // code ran on this thread between calls.
            egl.eglMakeCurrent(display, surface, surface, context);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, width, height);

            int b0 = nowMillis();
            filter.onDraw(inputTexture[0], vertexBuffer, textureBuffer);
            // glFinish blocks until the GPU has completed the draw, so the measured time covers
            // the GPU work and not just command submission.
            GLES20.glFinish();
            int b1 = nowMillis();
            lastDrawTime = b1 - b0;

            return true;
        }

        private int getLastDrawTime() {
            return lastDrawTime;
        }

        private void release() {
            if (inputTexture != null) {
                GLES20.glDeleteTextures(inputTexture.length, inputTexture, 0);
                inputTexture = null;
            }
            filter.destroy();
            // Unbinds the context before destroying the surface and context, then terminates the
            // display connection.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }
    }

    public static class ProbeConfig {
        int minTime = 0;
        int avgTime = 0;
        int maxTime = 0;
        int level = 4;

        ProbeConfig() {}
    }

    /**
     * Times are in milliseconds; they stay 0 when the level is chosen from the kernel mode without
     * timing.
     */
    public static class BenchmarkResult {
        int minTime = 0;
        int avgTime = 0;
        int maxTime = 0;
        CLBokehEffectFilter.QualityLevel qualityLevel = CLBokehEffectFilter.QualityLevel.LEVEL_1;

        BenchmarkResult() {}

        public CLBokehEffectFilter.QualityLevel getQualityLevel() {
            return qualityLevel;
        }
    }

    // Initialize with (-1, 1) (1, 1), (-1, -1), (1, -1) to fill viewport.
    public static final float vertexCoords[] = {
            -1.0f, 1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f,
    };

    /**
     * Paired by index with vertexCoords, so texture (0,0) lands on the bottom-left corner and the
     * image is not flipped.
     */
    public static final float textureCoords[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };

    private ProbeConfig config = new ProbeConfig();
    private BenchmarkResult result = new BenchmarkResult();
    private int viewWidth = 1600;
    private int viewHeight = 1600;

    /**
     * nanoTime has an arbitrary origin and the cast to int wraps, but the difference between two
     * readings still comes out right while it is under about 24 days, because int subtraction
     * wraps the same way.
     */
    private int nowMillis() {
        return (int)(System.nanoTime() / 1000000L);
    }

    public void runBenchmark() {
        CLBokehEffectFilter bokehFilter = new CLBokehEffectFilter(CLBokehEffectFilter.QualityLevel.DETECTION);
        // The input size matches the 1600x1600 pbuffer.
        bokehFilter.setInputSize(1600, 1600);
        bokehFilter.setStrength(100.0f);
        bokehFilter.setEnabled(true);
        OffscreenRenderer offscreenRenderer = new OffscreenRenderer(viewWidth, viewHeight);
        offscreenRenderer.setFilter(bokehFilter);

        // Reset so that a repeated run on the same result object does not keep old times.
        result.minTime = 0;
        result.avgTime = 0;
        result.maxTime = 0;
        int time;

        // The kernel mode, read after setFilter, decides the level: INVALID maps to INVALID, TINY
        // to LEVEL_1 and SMALL to LEVEL_2, and any other mode is timed.
        CLBokehFilter.KernelMode kernelMode = bokehFilter.getKernelMode();
        if (kernelMode == CLBokehFilter.KernelMode.INVALID) {
            result.qualityLevel = CLBokehEffectFilter.QualityLevel.INVALID;
            offscreenRenderer.release();
            return;
        }
        if (kernelMode == CLBokehFilter.KernelMode.TINY) {
            result.qualityLevel = CLBokehEffectFilter.QualityLevel.LEVEL_1;
            offscreenRenderer.release();
            return;
        }
        if (kernelMode != CLBokehFilter.KernelMode.SMALL) {
            // Min and max start at opposite extremes so the first sample sets both.
            result.minTime = Integer.MAX_VALUE;
            result.avgTime = 0;
            result.maxTime = Integer.MIN_VALUE;
            int count = 0;
            boolean isValid = true;

            // The loop test runs before each frame, so a frame started just before 500 ms still
            // runs to completion, and the run can last somewhat longer than half a second.
            int then = nowMillis();

            // Draw frames for about half a second and collect the draw times.
            while (nowMillis() - then <= 500) {
                if (!offscreenRenderer.drawFrame()) {
                    isValid = false;
                    break;
                }

                time = offscreenRenderer.getLastDrawTime();

                result.minTime = Math.min(result.minTime, time);
                result.maxTime = Math.max(result.maxTime, time);
                result.avgTime += time;

                count++;
            }

            if (count > 0) {
                // This is integer division: times of 30, 35 and 32 ms sum to 97 and average to 32.
                result.avgTime /= count;
            } else {
                isValid = false;
            }

            // Any failed frame, or a worst frame of 240 ms or more, gives LEVEL_3; for example,
            // samples whose maximum is 35 ms give LEVEL_4.
            if (!isValid || result.maxTime >= 240) {
                result.qualityLevel = CLBokehEffectFilter.QualityLevel.LEVEL_3;
            } else {
                result.qualityLevel = CLBokehEffectFilter.QualityLevel.LEVEL_4;
            }
        } else {
            result.qualityLevel = CLBokehEffectFilter.QualityLevel.LEVEL_2;
        }
        // Release runs on every path, including the two early returns above, so the EGL context
        // and surface are torn down.
        offscreenRenderer.release();
    }

    public BenchmarkResult getResult() {
        return result;
    }
}
