/*
 * Verbose logging for a GL draw call: logOnDraw prints the texture id and both vertex buffers,
 * formatted by bufferToString.
 */
package com.renvivel.ycf;

import com.pf.common.utility.Log;

import java.nio.FloatBuffer;

public final class GlDebug
{
    public static final class GlLog
    {
        public static void logOnDraw(final String TAG, int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer)
        {
            Log.verbose(TAG, "onDraw texture:" + texture
                    + " cubeBuffer:" + BufferFormatter.bufferToString(cubeBuffer)
                    + " textureBuffer:" + BufferFormatter.bufferToString(textureBuffer));
        }

        public static final class BufferFormatter
        {
            public static String bufferToString(FloatBuffer buffer)
            {
                StringBuilder sb = new StringBuilder("[");

                // Reads by absolute index from 0 to capacity-1, so the buffer's position is
                // neither used nor moved; capacity 3 holding 1,2,3 gives "[1.0,2.0,3.0]" and
                // capacity 0 gives "[]".
                if (buffer.capacity() > 0)
                {
                    sb.append(buffer.get(0));
                    for (int i = 1; i < buffer.capacity(); i++)
                    {
                        sb.append(',').append(buffer.get(i));
                    }
                }

                sb.append(']');
                return sb.toString();
            }
        }
    }
}
