package com.pf.common.gl;

import android.opengl.GLES20;
import android.opengl.GLU;

import gl.bindings.GlApi;
import com.pf.common.NativeEngine;
import com.pf.common.utility.Log;

/**
 * A collection of useful routines for GL rendering.
 */
public final class GlUtils
{
    static
    {
        // Only warns. The class still loads when the native libraries are missing.
        if (!NativeEngine.isLoaded())
            Log.warn("GLMoreUtils", "Could not load native libraries.");
    }

    /**
     * Obtains a GL integer value.  Equivalent to <code>glGetIntegerv(pname, value, 0)</code> but simpler to write and
     * no waste variable.
     *
     * @param pname The pname parameter of <code>glGetIntegerv</code>
     *
     * @return The queried value
     */
    public static int getInteger(int pname)
    {
        // One-element buffer, so use it only for pnames that yield a single value.
        int[] value = new int[1];
        GlApi.getIntegerv(pname, value, 0);
        return value[0];
    }

    /**
     * <p>
     * Checks for any unchecked GL errors.  OpenGL collects error codes to report up until queried.  This routine reports
     * any collected errors.
     * </p>
     * <p>
     * If an error is reported, all error codes are cleared.
     * </p>
     *
     * @param scope Tag to associated with the reported error
     * @return If there were no errors
     */
    public static boolean checkError(String scope)
    {
        int err = GlApi.glGetError();
        if (err == GLES20.GL_NO_ERROR)
        {
            return true;
        }
        else
        {
            // GL can hold several error flags at once. Looping until 0 logs every one and leaves
            // the error state cleared.
            do
            {
                Log.error(scope, "Unchecked OpenGL error: " + err + ": " + GLU.gluErrorString(err));
                err = GlApi.glGetError();
            }
            while (err != GLES20.GL_NO_ERROR);
            return false;
        }
    }

    /**
     * <p>
     * Asserts that the current GL error state has 'NO_ERROR'.  OpenGL collects error codes to report up until queried.
     * This routine throws an exception if the current error state has any error.
     * </p>
     * <p>
     * If an error is reported, all error codes are cleared.
     * </p>
     *
     * @param scope Tag to associated with the reported error
     * @throws IllegalStateException When an error occurs
     */
    public static void assertNoError(String scope)
    {
        if (!checkError(scope))
            throw new IllegalStateException("There were unchecked GL errors.");
    }
}
