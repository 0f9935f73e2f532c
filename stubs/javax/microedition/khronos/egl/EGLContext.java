// Stands in for the platform's javax.microedition.khronos.egl.EGLContext: the GPU driver's EGL can't be loaded here.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stands in for the platform's EGLContext, with the same public surface. The platform class makes its EGL at class
 * load, which needs the GPU driver's native code; here the EGL is made on the first getEGL() call only, so the EGL10
 * constants (EGL_NO_CONTEXT ...) can be read without it.
 */
public abstract class EGLContext {
    private static final class Holder {
        static final EGL EGL_INSTANCE = new com.google.android.gles_jni.EGLImpl();
    }

    public static EGL getEGL() {
        return Holder.EGL_INSTANCE;
    }

    public abstract GL getGL();
}
