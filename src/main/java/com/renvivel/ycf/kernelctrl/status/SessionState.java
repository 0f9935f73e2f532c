/*
 * Holds one image state together with its pixel buffer and moves that buffer between memory and a
 * per-state file under the session folder. swapState records where the data lives: memory after
 * construction, both right after swapOut writes the file, file once the memory copy is dropped,
 * and none after release or when memory is dropped with no file behind it. getImageWrapper and
 * fetchWrapper call swapIn on demand to read the file back. The buffer is reference counted; this
 * object retains it in the constructor and releases it in releaseMemory.
 */
package com.renvivel.ycf.kernelctrl.status;

import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.pf.common.utility.Log;

import java.io.File;

/** 每一張圖（圖層）的狀態與資料 **/
public final class SessionState
{
    private enum SwapState
    {
        file, memory, both, none
    }

    private final int count;
    private final ImageState state;
    private final String path;
    private ImageBuffer imageWrapper;
    private SwapState swapState;

    public SessionState(final ImageStateSource session, final int count, final ImageState state, final ImageBuffer wrapper, final boolean isLargePipeline)
    {
        if (state == null)
        {
            Log.error("SessionState", "[SessionState] state == null");
        }
        if (wrapper == null)
        {
            Log.error("SessionState", "[SessionState] wrapper == null");
        }

        this.count = count;
        this.state = state;
        String fileNameBase = session.getSessionFolder() + "/" + state.id + (isLargePipeline ? "_Large" : "");
        // Example: folder /s, state id 7, large pipeline and count 3 give /s/7_Large_3. A negative
        // count gives /s/7_Large_init, so each count maps to its own file name.
        this.path = this.count >= 0 ? fileNameBase + "_" + this.count : fileNameBase + "_init";
        this.imageWrapper = wrapper;
        if (this.imageWrapper != null)
        {
            this.imageWrapper.retain();
        }
        this.swapState = SwapState.memory;
    }

    public ImageState getState()
    {
        return this.state;
    }

    public void fetchWrapper(final TaskCallback<ImageBuffer, Void, Void> callback)
    {
        if (this.imageWrapper == null)
        {
            this.swapIn();
        }

        // Unlike getImageWrapper, this adds no reference, and the callback receives null when
        // swapIn fails.
        callback.onResult(this.imageWrapper);
    }

    public ImageBuffer getImageWrapper()
    {
        if (this.imageWrapper == null)
        {
            this.swapIn();
        }

        if (this.imageWrapper != null)
        {
            // Adds a reference for the caller on top of the one this object holds.
            this.imageWrapper.retain();
        }

        return this.imageWrapper;
    }

    public boolean swapOut()
    {
        Log.info("SessionState", "[swapOut] " + this.swapState);

        boolean ret = true;
        // The data is already only on disk, so nothing is done and the call still counts as
        // success.
        if (this.swapState == SwapState.file)
        {
            Log.warn("SessionState", "[swapOut] Already SwapState.file");
        }
        else if (this.swapState == SwapState.both)
        {
            // The file is already written, so only the memory copy has to be dropped.
            this.releaseMemory();
        }
        else if (this.swapState == SwapState.none)
        {
            Log.error("SessionState", "[swapOut] mState == SwapState.none");
            ret = false;
        }
        else
        {
            if (this.imageWrapper == null)
            {
                Log.error("SessionState", "[swapOut] mImageBufferWrapper == null");
                ret = false;
            }
            else
            {
                File file = new File(this.path);
                // A leftover file at the same path is deleted first, because createNewFile returns
                // false when the file already exists.
                if (file.exists())
                {
                    Log.warn("SessionState", "[swapOut] File already exists: " + this.path);
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                        Log.warn("SessionState", "[swapOut] File can not be deleted!!! path: " + this.path, e);
                        return false;
                    }
                }
                try
                {
                    if (!file.createNewFile())
                    {
                        Log.error("SessionState", "[swapOut] File can not be created: " + this.path);
                        return false;
                    }
                }
                catch (Exception e)
                {
                    Log.warn("SessionState", "[swapOut] File can not be created!!! path: " + this.path, e);
                    return false;
                }

                if (!SessionSerializer.serialize(this.imageWrapper, file))
                {
                    Log.error("SessionState", "[swapOut] serialization failed");
                    ret = false;
                }
                else
                {
                    // The state must become both before releaseMemory runs, which then moves it to
                    // file. Calling releaseMemory while the state is still memory would mark the
                    // data as none.
                    this.swapState = SwapState.both;
                    this.releaseMemory();
                }
            }
        }

        return ret;
    }

    private void releaseMemory()
    {
        if (this.imageWrapper != null)
        {
            this.imageWrapper.release();
        }

        this.imageWrapper = null;

        // From memory there is no copy on disk, so dropping the buffer leaves no data at all.
        if (this.swapState == SwapState.memory)
        {
            Log.error("SessionState", "[swapOut] mState = SwapState.none");
            this.swapState = SwapState.none;
        }
        else if (this.swapState == SwapState.both)
        {
            this.swapState = SwapState.file;
        }
        else
        {
            Log.warn("SessionState", "[swapOut] Does not need to release memory, mState: " + this.swapState);
        }
    }

    public boolean swapIn()
    {
        boolean ret = true;
        Log.info("SessionState", "[swapIn] " + this.swapState);
        if (this.swapState == SwapState.memory)
        {
            Log.info("SessionState", "[swapIn] Already SwapState.memory");
        }
        else if (this.swapState == SwapState.both)
        {
            Log.info("SessionState", "[swapIn] Already SwapState.both");
        }
        else if (this.swapState == SwapState.none)
        {
            Log.error("SessionState", "[swapIn] mState == SwapState.none");
            ret = false;
        }
        else
        {
            // The deserialized buffer becomes the memory copy. The state becomes memory rather
            // than both, even though the file is still there, so a later swapOut deletes and
            // rewrites that file.
            this.imageWrapper = SessionSerializer.deserialize(this.path);
            if (this.imageWrapper == null)
            {
                Log.error("SessionState", "[swapIn] deserialization failed");
                ret = false;
            }
            else
            {
                this.swapState = SwapState.memory;
            }
        }

        return ret;
    }

    public String release()
    {
        Log.info("SessionState", "[release] " + this.toString());

        // Both branches only drop the memory copy. Any file is left in place, and its path is
        // returned to the caller.
        if (this.swapState == SwapState.both)
        {
            this.releaseMemory();
        }
        else if (this.swapState == SwapState.memory)
        {
            this.releaseMemory();
        }

        // This is set in every case, so after release both swapIn and swapOut return false.
        this.swapState = SwapState.none;

        return this.path;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("ID: ").append(this.state.id).append(", mCount: ").append(this.count).append(", mState: ").append(this.swapState).append(", mPath: ").append(this.path);
        return sb.toString();
    }
}
