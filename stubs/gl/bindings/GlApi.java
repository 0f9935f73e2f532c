// Stand-in for the native OpenGL ES bindings (gl.bindings, a JNI library that is not served): each call goes to
// the platform's GLES20 of the same name.
package gl.bindings;

import android.opengl.GLES20;

public final class GlApi {
    private GlApi() {
    }

    public static boolean isEnabled(int cap) {
        return GLES20.glIsEnabled(cap);
    }

    public static void enable(int cap) {
        GLES20.glEnable(cap);
    }

    public static void disable(int cap) {
        GLES20.glDisable(cap);
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GLES20.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void getIntegerv(int pname, int[] params, int offset) {
        GLES20.glGetIntegerv(pname, params, offset);
    }

    public static int glGetError() {
        return GLES20.glGetError();
    }
}
