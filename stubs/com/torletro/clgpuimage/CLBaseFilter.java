// Stand-in for the GPU renderer's filter base (the renderer is not rebuilt).
package com.torletro.clgpuimage;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stand-in for the GPU renderer's filter base (the renderer is not rebuilt). A filter keeps its
 * shaders, the parameters and uniform values its callers set, and its output size; it compiles no
 * program and draws nothing, so an image goes through it unchanged.
 */
public class CLBaseFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    private final Map<String, Object> parameters = new HashMap<>();
    private final Map<Integer, Object> uniforms = new HashMap<>();
    private String vertexShader;
    private String fragmentShader;
    private int outputWidth;
    private int outputHeight;
    private boolean initialized;

    public CLBaseFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public CLBaseFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void setShaders(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public final void init() {
        onInit();
        initialized = true;
        onInitialized();
    }

    public void onInit() {
    }

    public void onInitialized() {
    }

    public final void destroy() {
        initialized = false;
        onDestroy();
    }

    public void onDestroy() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    /** The stand-in compiles no program: 0. */
    public int getProgram() {
        return 0;
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        onDrawArraysPre();
    }

    protected void onDrawArraysPre() {
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    protected void runPendingOnDrawTasks() {
        while (true) {
            final Runnable task;
            synchronized (runOnDraw) {
                if (runOnDraw.isEmpty()) return;
                task = runOnDraw.removeFirst();
            }
            task.run();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        keep("bitmap", bitmap);
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        keep("rotation", rotation);
        keep("flipHorizontal", flipHorizontal);
        keep("flipVertical", flipVertical);
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        keep("scaleType", scaleType);
    }

    protected void setFloat(int location, float value) {
        uniforms.put(location, value);
    }

    protected void setFloatVec3(int location, float[] value) {
        uniforms.put(location, value);
    }

    /** Keeps a parameter set by a caller. */
    protected void keep(String name, Object value) {
        parameters.put(name, value);
    }

    /** A parameter as last set, or null. */
    public Object getParameter(String name) {
        return parameters.get(name);
    }

    /** Applies this filter to a bitmap: the stand-in draws it unchanged into a copy. */
    public Bitmap apply(Bitmap source) {
        return source.copy(Bitmap.Config.ARGB_8888, true);
    }
}
