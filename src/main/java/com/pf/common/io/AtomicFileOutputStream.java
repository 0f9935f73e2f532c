/*
 * Writes into a temporary ".part" file beside the destination and, on close(), moves it over the
 * destination only if markSuccessful() was called first; otherwise the temporary file is deleted
 * and the destination is left as it was. Writes and flushes are refused after markSuccessful, so
 * the call order is write, markSuccessful, close. An optional CommitListener is called with the
 * finished temporary file before the rename and with the destination after it.
 */
package com.pf.common.io;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class AtomicFileOutputStream extends OutputStream
{
	private final File destination;
	private final File tempFile;

	@Nullable
	private FileOutputStream tempStream;
	private boolean successful;
	private CommitListener commitListener;

	/**
	 * Initiate an atomic file output stream. The file will maintain its previous content
	 * unless {@link #markSuccessful()} is called before {@link #close()}.
	 *
	 * @param destination The file this stream will produce.
	 */
	public AtomicFileOutputStream(final File destination) throws IOException
	{
		if (destination.isDirectory())
		{
			throw new IOException(destination + " is a directory.");
		}

		this.destination = destination;
		// The temporary file sits in the destination's parent directory, so the final renameTo
		// stays within one directory. File.createTempFile needs a prefix of at least three
		// characters and throws IllegalArgumentException when the destination name is shorter.
		this.tempFile = File.createTempFile( //
										  destination.getName(), ".part", destination.getParentFile());
		this.tempStream = new FileOutputStream(tempFile);
	}

	public AtomicFileOutputStream setCommitListener(final CommitListener commitListener)
	{
		this.commitListener = commitListener;
		return this;
	}

	/**
	 * Marks the contents has been written to the file successfully.
	 *
	 * <p>
	 * The file will be committed when calling {@link #close()} after calling this method.
	 * </p>
	 */
	public void markSuccessful()
	{
		successful = true;
	}

	@Override
	public void write(final byte[] buffer) throws IOException
	{
		checkWritable();
		tempStream.write(buffer);
	}

	@Override
	public void write(final byte[] buffer, final int offset, final int count) throws IOException
	{
		checkWritable();
		tempStream.write(buffer, offset, count);
	}

	@Override
	public void write(final int oneByte) throws IOException
	{
		checkWritable();
		tempStream.write(oneByte);
	}

	@Override
	public void flush() throws IOException
	{
		checkWritable();
		tempStream.flush();
	}

	@Override
	public void close() throws IOException
	{
		if (tempStream != null)
		{
			// Stays true unless the rename succeeds, so the finally block deletes the temporary
			// file on every other path: not marked successful, a listener throwing on the
			// temporary file, or a failed rename.
			boolean failed = true;
			try
			{
				tempStream.close();
				tempStream = null;

				if (successful)
				{
					if (commitListener != null)
					{
						commitListener.onCommit(tempFile);
					}

					destination.delete();

					if (tempFile.renameTo(destination))
					{
						failed = false;

						if (commitListener != null)
						{
							try
							{
								commitListener.onCommit(destination);
							}
							catch (Throwable e)
							{
								// By now the temporary file has been renamed away, so a listener
								// failure on the destination removes the committed destination
								// itself before rethrowing.
								destination.delete();
								throw e;
							}
						}
					}
					else
					{
						throw new IOException("Could not rename " + tempFile + " to " + destination);
					}
				}
			}
			finally
			{
				if (failed)
				{
					tempFile.delete();
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			successful = false;

			close();
		}
		finally
		{
			super.finalize();
		}
	}

	private void checkWritable()
	{
		if (successful)
		{
			throw new IllegalStateException("No method can be called except close() " + //
													"after setTransactionSuccessful() being invoked.");
		}
	}

	public interface CommitListener
	{
		void onCommit(File file) throws IOException;
	}
}
