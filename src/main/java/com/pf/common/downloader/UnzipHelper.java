/*
 * Extracts zip archives to disk, either into a fresh directory through a temporary sibling that is
 * renamed into place on success, or straight into a given directory. Each path wraps the input in
 * a ZipInputStream and hands it to unzipEntries, which keeps each entry's resolved path under the
 * root, creates directories and writes files through extractEntry with a CRC check at commit.
 * unzipAfter chains extraction onto a download future. unzipFile and unzipStream rethrow failures
 * unchecked, while unzipToDirectory logs them and returns null.
 */
package com.pf.common.downloader;

import com.google.common.base.Function;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.io.AtomicFileOutputStream;
import com.pf.common.io.IO;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.SneakyThrow;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for static
 * methods.
 */
public enum UnzipHelper {;

	public static void unzipFile(File src, File dst)
	{
		FileInputStream input = null;
		try
		{
			input = new FileInputStream(src);
			unzipStream(input, dst);
		} catch (Throwable e)
		{
			// Rethrows checked exceptions without declaring them; the finally block still closes
			// the file stream.
			throw SneakyThrow.sneakyThrow(e);
		}
		finally
		{
			IO.closeQuietly(input);
		}
	}

	public static void unzipStream(InputStream input, File dst)
	{
		BufferedInputStream bis = null;
		// write output to tempering path, which will swap to dst upon succeed extraction.
		File dstTemp = new File(dst.getAbsolutePath() + "_temp");
		// The temp directory is dst's absolute path plus _temp, so /a/b extracts into /a/b_temp,
		// beside dst in the same parent.
		dstTemp.mkdirs();
		// The .nomedia marker is created before extraction so it is moved along with the rename; a
		// failure to create it is only logged.
		createNoMediaFile(dstTemp);
		ZipInputStream zipInput = null;

		try
		{
			bis = new BufferedInputStream(input);
			zipInput = new ZipInputStream(bis);
			unzipEntries(zipInput, dstTemp);

			// renameTo reports failure by returning false, so it is turned into an IOException to
			// reach the cleanup below.
			if (!dstTemp.renameTo(dst))
				throw new IOException("Can't rename src=\"" + dstTemp + "\" to dst=\"" + dst + "\"");
		} catch (Throwable e)
		{
			// Any failure deletes both the partial temp tree and dst, so the caller is left with
			// no half-extracted result.
			FileUtils2.delete(dstTemp);
			FileUtils2.delete(dst);
			throw SneakyThrow.sneakyThrow(e);
		} finally
		{
			IO.closeAll(zipInput, bis, input);
		}
	}

	public static File unzipToDirectory(File outputDirectory, File inputFile)
	{
		if (!outputDirectory.exists())
			outputDirectory.mkdirs();

		FileInputStream fileInputStream = null;
		BufferedInputStream inputBuffer = null;
		ZipInputStream zipInput = null;

		try
		{
			fileInputStream = new FileInputStream(inputFile);
			inputBuffer = new BufferedInputStream(fileInputStream);
			zipInput = new ZipInputStream(inputBuffer);
			unzipEntries(zipInput, outputDirectory);
		} catch (Exception e)
		{
			Log.info("UnzipHelper", "Exception: ", e);
			// Null tells the caller extraction failed; entries written before the error stay in
			// the directory.
			outputDirectory = null;
		} finally
		{
			try
			{
				if (fileInputStream != null)
					fileInputStream.close();
				if (inputBuffer != null)
					inputBuffer.close();
				if (zipInput != null)
					zipInput.close();
			} catch (IOException e)
			{
				Log.error("UnzipHelper", "Failed to close file");
			}
		}

		return outputDirectory;
	}

	private static void createNoMediaFile(File dstTemp)
	{
		File noMedia = new File(dstTemp, ".nomedia");
		if (noMedia.exists())
			return;

		try
		{
			if (!noMedia.createNewFile())
				throw new IOException("createNewFile() failed.");
		} catch (Throwable e)
		{
			Log.warn("UnzipHelper", "Failed to create file " + noMedia.getAbsolutePath(), e);
		}
	}

	private static void unzipEntries(ZipInputStream zipInput, final File dstTemp) throws IOException
	{
		for (; ; )
		{
			ZipEntry entry = zipInput.getNextEntry();
			if (entry == null)
				break;

			String name = entry.getName();
			File outputFile = new File(dstTemp, name);
			// Reject entries that would be written outside the target directory.
			String rootPath = dstTemp.getCanonicalPath();
			String outputPath = outputFile.getCanonicalPath();
			// With root /out, entry ../x resolves to canonical /x and throws; the separator suffix
			// also rejects /out2/x, which only shares the prefix.
			if (!outputPath.equals(rootPath) && !outputPath.startsWith(rootPath + File.separator))
				throw new ZipException("Entry is outside of the target directory: " + name);

			if (entry.isDirectory())
			{
				outputFile.mkdirs();
			} else
			{
				File parent = outputFile.getParentFile();
				// Archives may list files without separate directory entries, so parent folders
				// are created on demand.
				if (!parent.isDirectory())
				{
					boolean success = parent.mkdirs();
					if (false == success)
					{
						throw new IOException("mkdirs() failed at " + parent);
					}
				}

				extractEntry(zipInput, outputFile, entry.getCrc());
			}
		}
	}

	private static void extractEntry(final ZipInputStream zipInput, final File outputFile, final long crc) throws IOException
	{
		AtomicFileOutputStream output = null;
		try
		{
			output = new AtomicFileOutputStream(outputFile);
			// getCrc returns -1 when the CRC is not known, and then no check is attached.
			if (crc != -1)
			{
				output.setCommitListener(new AtomicFileOutputStream.CommitListener()
				{
					@Override
					public void onCommit(File tmpFile) throws IOException
					{
						// Both sides are the same 32 bits: crc32's asInt and the long CRC cast to
						// int, so the comparison is exact.
						if (Files.hash(tmpFile, Hashing.crc32()).asInt() != (int) crc)
							throw new ZipException("CRC mismatch. The disk is bad.");
					}
				});
			}
			ByteStreams.copy(zipInput, output);
			// Marked only after the full copy, so an exception in copy leaves the stream unmarked
			// when it is closed.
			output.markSuccessful();
		} finally
		{
			// closeEntry is wrapped so that an error there is swallowed and the output stream
			// below is still closed.
			IO.closeQuietly(new Closeable()
			{
				@Override
				public void close() throws IOException
				{
					zipInput.closeEntry();
				}
			});
			if (output != null)
				output.close();
		}
	}

	public static ListenableFuture<File> unzipAfter(ListenableFuture<File> future, final File target, Executor executor)
	{
		Function<File, File> function = new Function<File, File>()
		{
			@Override
			public File apply(File input)
			{
				System.nanoTime();

				unzipFile(input, target);

				return target;
			}
		};

		// apply runs on the given executor only after the future succeeds; a failed download fails
		// the returned future without extracting.
		return Futures.transform(future, function, executor);
	}
}
