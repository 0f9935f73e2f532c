/*
 * Passes writes and flushes to the wrapped stream but ignores close, so the wrapped stream stays
 * open.
 */
package com.pf.common.io;

import java.io.OutputStream;

public class NonClosingOutputStream extends DelegatingOutputStream.WrappingOutputStream {

    public NonClosingOutputStream(final OutputStream stream)
    {
        super(stream);
    }

    @Override
    public final void close()
    {

    }

}
