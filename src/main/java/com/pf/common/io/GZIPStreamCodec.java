/*
 * Singleton StreamCodec that adds gzip compression. GZIPOutputStream writes its header on
 * construction, and an IOException from that goes through SneakyThrow because wrap declares no
 * checked exceptions.
 */
package com.pf.common.io;

import com.pf.common.utility.SneakyThrow;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public enum GZIPStreamCodec implements StreamCodec
{
	INSTANCE;

	@Override
	public OutputStream wrap(final OutputStream stream)
	{
		try
		{
			return new GZIPOutputStream(stream);
		}
		catch (IOException e)
		{
			throw SneakyThrow.sneakyThrow(e);
		}
	}

	@Override
	public String toString()
	{
		return "GZIPStreamCodec";
	}
}
