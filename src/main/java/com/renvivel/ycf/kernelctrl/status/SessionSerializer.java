/*
 * Writes an ImageBuffer to a file and reads one back with Java object serialization, which
 * SessionState uses to keep image data on disk instead of in memory. Both methods catch every
 * exception: serialize reports it by returning false and deserialize by returning null, each after
 * logging under the shared tag.
 */
package com.renvivel.ycf.kernelctrl.status;

import com.google.common.base.Joiner;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.pf.common.utility.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

public class SessionSerializer
{
    public static boolean serialize(final ImageBuffer wrapper, final File file)
    {
        boolean ret = true;
        ObjectOutput out = null;
        try
        {
            String sessionId = UUID.randomUUID().toString();
            String fileName = "session" + "_" + "_" + sessionId;
            // Opening a FileOutputStream truncates the file, so earlier content at that path is
            // replaced. Because of the buffered layer, bytes may reach disk only when the stream
            // is closed.
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeObject(wrapper);
        }
        catch (Exception e)
        {
            ret = false;
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new Serializable[]{"[serialize] ", "exception: ", e})));
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    // Closing flushes the buffered bytes, so a failure here also makes the result
                    // false even when writeObject succeeded.
                    out.close();
                }
            }
            catch (Exception e)
            {
                ret = false;
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new Serializable[]{"[serialize] ", "exception: ", e})));
            }
        }

        return ret;
    }

    public static ImageBuffer deserialize(final String path)
    {
        ImageBuffer wrapper = null;

        ObjectInputStream in = null;
        FileInputStream fis = null;
        try
        {
            File file = new File(path);
            // fis is kept in its own variable so it can still be closed when building the
            // ObjectInputStream throws, for example when the stream header cannot be read from an
            // empty or truncated file.
            fis = new FileInputStream(file);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            Object obj = in.readObject();
            if (obj == null)
            {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new String[]{"[deserialize] ", "readObject() null"})));
                wrapper = null;
            }
            else if (obj instanceof ImageBuffer)
            {
                wrapper = (ImageBuffer) obj;
            }
            else
            {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new String[]{"[deserialize] ", "casting failed"})));
                wrapper = null;
            }
        }
        catch (Exception e)
        {
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new Serializable[]{"[deserialize] ", "exception: ", e})));
        }
        finally
        {
            try
            {
                // Closing the outer stream also closes the wrapped buffer and file stream, so fis
                // is closed directly only when in was never built.
                if (in != null)
                {
                    in.close();
                }
                else if (fis != null)
                {
                    fis.close();
                }
            }
            catch (Exception e)
            {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new Serializable[]{"[deserialize] ", "exception: ", e})));
            }
        }

        return wrapper;
    }
}
