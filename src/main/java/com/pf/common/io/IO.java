/*
 * Static stream helpers kept in an enum with no constants, so it cannot be instantiated. They
 * cover quiet closing with a boolean result, channel creation, full buffer writes, stream copying
 * and path suffixing.
 */
package com.pf.common.io;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pf.common.objects.Charsets2;
import com.pf.common.utility.Log;
import com.pf.common.utility.SneakyThrow;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

public enum IO
{
	;

	public static boolean closeQuietly(final Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (Throwable e)
			{
				Log.d("IO", "closeNoThrow", e);
				return false;
			}
		}

		return true;
	}

	public static boolean closeAll(final Closeable... closeables)
	{
		return closeAll(Arrays.asList(closeables));
	}

	public static boolean closeAll(final Iterable<? extends Closeable> closeables)
	{
		boolean closed = true;

		for (final Closeable closeable : closeables)
		{
			// &= does not short-circuit, so every element is still closed after one fails; e.g.
			// three streams where the second throws give three close attempts and false.
			closed &= closeQuietly(closeable);
		}

		return closed;
	}

	public static InputStreamReader newReader(final InputStream inputStream)
	{
		return new InputStreamReader(inputStream, Charsets2.DEFAULT_CHARSET);
	}

	public static WritableByteChannel newChannel(final OutputStream stream)
	{
		return (stream instanceof FileOutputStream) ? //
				((FileOutputStream) stream).getChannel() : Channels.newChannel(stream);
	}

	/**
	 * Loops until the buffer is drained or the channel accepts zero bytes, then throws if bytes
	 * remain. It returns the bytes written; e.g. position 4 and limit 10 give 6.
	 */
	public static int writeFully(final WritableByteChannel ch, final ByteBuffer buffer) throws IOException
	{
		final int pos = buffer.position();

		while ((buffer.remaining() > 0) && (ch.write(buffer) > 0)) ;

		if (buffer.remaining() > 0)
		{
			throw new IOException("Could not write all bytes.");
		}

		return buffer.position() - pos;
	}

	public static boolean copy(final InputStream input, final OutputStream output, //
							   final boolean closeTogether)
	{
		try
		{
			byte[] buffer = new byte[8192];
			int length;

			// Copies in 8 KB chunks until read returns -1. Failures are rethrown through
			// SneakyThrow, so copy never returns false, and with closeTogether both streams are
			// closed even on failure.
			while ((length = input.read(buffer, 0, buffer.length)) >= 0)
			{
				output.write(buffer, 0, length);
			}

			return true;
		}
		catch (Throwable e)
		{
			throw SneakyThrow.sneakyThrow(e);
		}
		finally
		{
			if (closeTogether)
			{
				closeAll(input, output);
			}
		}
	}

	/**
	 * Null or empty becomes "". Otherwise one slash is added unless the path already ends with
	 * one, so "a/b" gives "a/b/" and "a/" stays as it is.
	 */
	public static String withTrailingSlash(@Nullable String path)
	{
		if (TextUtils.isEmpty(path))
		{
			path = "";
		}
		else if (!path.endsWith("/"))
		{
			path += "/";
		}

		return path;
	}
}
