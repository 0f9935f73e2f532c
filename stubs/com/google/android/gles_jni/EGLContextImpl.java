// Stands in for the platform's EGL context handle: its GL wrapper needs the GPU driver's native code, which can't be loaded here.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stands in for the platform's EGL context handle, with the same surface. The platform class makes its GL wrapper
 * (whose class needs the GPU driver's native code) in its constructor; here it is made on the first getGL() call, so
 * EGL10.EGL_NO_CONTEXT can be made and read without the driver.
 */
public class EGLContextImpl extends EGLContext {
    private GLImpl mGLContext;
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public synchronized GL getGL() {
        if (mGLContext == null) {
            mGLContext = new GLImpl();
        }
        return mGLContext;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass() && mEGLContext == ((EGLContextImpl) o).mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
