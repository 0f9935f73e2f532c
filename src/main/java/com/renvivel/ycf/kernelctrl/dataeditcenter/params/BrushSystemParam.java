/*
 * Exposes one fixed filter object, a DelegateFilter. It forwards drawing, init, output-size
 * changes and teardown to an inner filter when one is present, and when none is present it skips
 * those forwarded calls. getFilter is synchronized and always returns the same instance. The copy
 * constructor throws UnsupportedOperationException, so copy() always fails.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

import android.annotation.SuppressLint;

import com.torletro.clgpuimage.CLBaseFilter;

import java.nio.FloatBuffer;

public class BrushSystemParam implements CopyableParam
{
    private final DelegateFilter filter = new DelegateFilter();

    public BrushSystemParam()
    {
    }

    public BrushSystemParam(BrushSystemParam param)
    {
        throw new UnsupportedOperationException("Copying of BrushSystemParam is unsupported!");
    }

    public synchronized CLBaseFilter getFilter()
    {
        return filter;
    }

    @Override
    public CopyableParam copy()
    {
        return new BrushSystemParam(this);
    }

    private static class DelegateFilter extends CLBaseFilter
    {
        private CLBaseFilter delegate;

        /**
         * With no delegate, this draw call does nothing.
         */
        @Override
        @SuppressLint("WrongCall")
        public void onDraw(int texId, FloatBuffer vtx, FloatBuffer tex)
        {
            if ( delegate != null )
                delegate.onDraw(texId, vtx, tex);
        }

        @Override
        public void onInit()
        {
            super.onInit();
            if ( delegate != null )
            {
                delegate.init();
            }
        }

        @Override
        public void onDestroy()
        {
            // The delegate is released before the base teardown runs.
            release();
            super.onDestroy();
        }

        private void release()
        {
            if ( delegate != null )
            {
                // Any Throwable from the delegate's destroy is swallowed, so teardown continues
                // and the reference is still cleared.
                try
                {
                    delegate.destroy();
                }
                catch ( Throwable ignore)
                {
                }
                // Clearing the reference makes any later release a no-op.
                delegate = null;
            }
        }

        @Override
        public void onOutputSizeChanged(int width, int height)
        {
            super.onOutputSizeChanged(width, height);
            if ( delegate != null )
                delegate.onOutputSizeChanged(width, height);
        }
    }
}
