/*
 * Forwards every OutputStream call to the stream that delegate() returns, asking for it again on
 * each call, so a subclass can change the target between calls. WrappingOutputStream fixes the
 * target to one stream given at construction.
 */
package com.pf.common.io;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DelegatingOutputStream extends OutputStream
{
	protected abstract OutputStream delegate();

	@Override
	public void close() throws IOException
	{
		delegate().close();
	}

	@Override
	public void flush() throws IOException
	{
		delegate().flush();
	}

	@Override
	public void write(final byte[] buffer) throws IOException
	{
		delegate().write(buffer);
	}

	@Override
	public void write(final byte[] buffer, final int offset, final int count) throws IOException
	{
		delegate().write(buffer, offset, count);
	}

	@Override
	public void write(final int oneByte) throws IOException
	{
		delegate().write(oneByte);
	}

	public static class WrappingOutputStream extends DelegatingOutputStream
	{
		private final OutputStream delegate;

		/**
		 * Nothing is checked here: a null delegate fails only when it is first used.
		 */
		public WrappingOutputStream(final OutputStream delegate)
		{
			this.delegate = delegate;
		}

		@Override
		protected OutputStream delegate()
		{
			return delegate;
		}
	}
}
