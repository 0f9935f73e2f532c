/*
 * Downloads a zip through a delegate task and unpacks it into a destination directory, then
 * completes resultFuture with that directory. run skips the download when the destination already
 * exists. Otherwise it creates an empty file under the alternate base folder and asks the subclass
 * for a delegate via createTask. It forwards the delegate's progress to this task's listeners and,
 * when the delegate succeeds, reads the archive back through the delegate's stream. Entries go
 * into a sibling _temp directory that is renamed into place only after every entry is written.
 * cancel is passed on to the delegate once it exists.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadingState;
import com.renvivel.ycf.utility.PathUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.Stopwatch;
import com.pf.common.debug.Stopwatch.Timer;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.io.AtomicFileOutputStream;
import com.pf.common.io.IO;
import com.pf.common.utility.FileUtils2;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * T must both produce a File through its future and reopen what it downloaded as a stream, which
 * onSuccess relies on to unzip.
 */
public abstract class BaseDownloadZipTask<T extends ProgressTask<File> & InputStreamSource> extends ProgressTask<File>
{
    @Nonnull private final URI uri;
    @Nonnull private final File destination;
    /**
     * Null until run creates the delegate, which is why cancel checks it.
     */
    @Nullable private T task;
    @Nonnull
    private final Timer queuedProfiler;

    public BaseDownloadZipTask(@Nullable Object tag, @Nonnull URI uri, @Nonnull File destination)
    {
        super(tag);
        this.uri = uri;
        this.destination = destination;

        // Timing of the queued phase starts at construction and ends when run begins.
        queuedProfiler = Profiler.QUEUED.start(this.uri.toString());
    }

    @Override
    public void run()
    {
        queuedProfiler.close();
        final Timer started = Profiler.STARTED.start(uri.toString());
        final Timer total = Profiler.TOTAL.start(uri.toString());

        setState(new DownloadingState(DownloadingState.State.Running, DownloadingState.ZERO));

        // An existing destination counts as a finished result, because a partial extraction is
        // never renamed to that path; its contents are not checked.
        if (destination.exists())
            resultFuture.set(destination);
        else if (!resultFuture.isCancelled())
        {
            try
            {
                task = createTask(uri, createDownloadFile());
                // The listener and the callback are attached before task.run() is called so no
                // progress or completion from the delegate is missed.
                task.addListener(new ProgressListener()
                {
                    @Override
                    public void onProgress(double progress)
                    {
                        started.close();
                        BaseDownloadZipTask.this.onProgress(progress);
                    }
                });

                final Timer downloaded = Profiler.DOWNLOADED.start(uri.toString());
                FutureCallbacks.addCallback(task.future(), new FutureCallback<File>()
                {
                    @Override
                    public void onSuccess(@Nonnull File file)
                    {
                        downloaded.close();

                        try
                        {
                            Timer unzipped = Profiler.UNZIPPED.start(uri.toString());
                            // Reads the archive through the delegate's openStream rather than the
                            // file argument; unzipToDirectory closes that stream whether it
                            // succeeds or fails.
                            unzipToDirectory(task.openStream(), destination);
                            unzipped.close();

                            // The downloaded archive is kept only under the test configuration.
                            if (!DownloadFolderHelper.isTestConfig())
                                file.delete();

                            cancelProgressMessage();
                            resultFuture.set(destination);
                            total.close();
                        }
                        catch (Throwable e)
                        {
                            // Any extraction error, including a CRC mismatch or an entry outside
                            // the target, fails this task's future.
                            resultFuture.setException(e);
                        }
                    }

                    @Override
                    public void onFailure(@Nonnull Throwable t)
                    {
                        resultFuture.setException(t);
                    }
                }, CallingThread.ANY);
                task.run();
            }
            catch (Exception e)
            {
                resultFuture.setException(e);
            }
        }
    }

    private static void unzipToDirectory(@Nonnull InputStream zipFile, @Nonnull File directory) throws IOException
    {
        BufferedInputStream in = null;
        ZipInputStream zip = null;
        boolean fail = true;

        File dstDirectory = directory;
        // Example: a destination of /x/pack is first filled as /x/pack_temp.
        directory = new File(dstDirectory.getAbsolutePath() + "_temp");
        directory.mkdirs();
        PathUtils.createNoMediaFile(directory);
        try
        {
            in = new BufferedInputStream(zipFile);
            zip = new ZipInputStream(in);
            extractEntries(zip, directory);

            // The rename is what publishes the result; if it fails, the finally block deletes the
            // temp tree.
            if (!directory.renameTo(dstDirectory))
                throw new IOException("Can't rename src=\"" + directory + "\" to dst=\"" + dstDirectory + "\"");
            directory = dstDirectory;
            fail = false;

        }
        finally
        {
            // On any failure both the temp directory and the destination are removed, so a failed
            // run leaves neither behind.
            if (fail)
            {
                FileUtils2.delete(directory);
                FileUtils2.delete(dstDirectory);
            }
            IO.closeAll(zip, in, zipFile);
        }
    }

    private static void extractEntries(@Nonnull ZipInputStream zis, @Nonnull File directory) throws IOException
    {
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null)
        {
            String filename = zipEntry.getName();
            File file = new File(directory, filename);
            if (!isWithinDirectory(directory, file))
                throw new ZipException("Zip entry is outside of the target directory: " + filename);

            if (zipEntry.isDirectory())
                file.mkdirs();
            else
            {
                File parent = file.getParentFile();
                // Fails at once when a parent directory can't be made, rather than later when the
                // file is opened.
                if (!(parent.isDirectory() || parent.mkdirs()))
                    throw new IOException("mkdirs() failed at " + parent);
                writeEntry(zis, file, zipEntry.getCrc());
            }
        }
    }

    private static boolean isWithinDirectory(@Nonnull File directory, @Nonnull File file) throws IOException
    {
        String base = directory.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private static void writeEntry(@Nonnull final ZipInputStream stream, @Nonnull File file, final long crc) throws IOException
    {
        AtomicFileOutputStream atomicFile = null;
        try
        {
            atomicFile = new AtomicFileOutputStream(file);

            // ZipEntry.getCrc returns -1 when the CRC is unknown, and in that case no check is
            // attached.
            if (crc != -1)
                atomicFile.setCommitListener(new AtomicFileOutputStream.CommitListener()
                {
                    @Override
                    public void onCommit(@Nonnull File file) throws IOException
                    {
                        int hash = com.google.common.io.Files.hash(file, Hashing.crc32()).asInt();
                        // Both sides are compared as 32-bit patterns: a stored CRC of 0xFFFFFFFF
                        // is 4294967295 as a long and -1 once cast, which is also what asInt
                        // yields for that checksum.
                        if (hash != (int) crc)
                            throw new ZipException("CRC mismatch. The disk is bad.");
                    }
                });

            ByteStreams.copy(stream, atomicFile);
            // Marked only after the whole entry has been copied, so an exception during copy
            // reaches close without this call.
            atomicFile.markSuccessful();
        }
        finally
        {
            // closeEntry runs even when copying failed, leaving the stream ready for the next
            // getNextEntry; it is wrapped as a Closeable so it can go through IO.closeQuietly.
            IO.closeQuietly(new Closeable()
            {
                @Override
                public void close() throws IOException
                {
                    stream.closeEntry();
                }
            });
            if (atomicFile != null)
                atomicFile.close();
        }
    }

    @Nonnull
    @CheckReturnValue
    protected abstract T createTask(@Nonnull URI uri, @Nonnull File file);

    @Nonnull
    @SneakyThrows
    File createDownloadFile()
    {
        // Only the last segment of the URI path is used: a path of /files/pack.zip gives <alt
        // base>/download/pack.zip, so URIs ending in the same name share one download file.
        File file = new File(uri.getPath());

        String strDownload = DownloadFolderHelper.getAltBaseFolder();
        strDownload = strDownload + "/download/";
        strDownload = strDownload + file.getName();
        String path = strDownload;
        File downloadFile = new File(path);
        File parent = downloadFile.getParentFile();
        parent.mkdirs();
        try
        {
            downloadFile.createNewFile();
            return downloadFile;
        }
        catch (IOException ex)
        {
            throw ex;
        }
    }

    @Override
    public void cancel()
    {
        // super.cancel cancels resultFuture; the delegate, if already created, is cancelled as
        // well.
        super.cancel();
        if (task != null)
            task.cancel();
    }

    /**
     * Timing phases of one download, each keyed by URI string. All five are built with enabled
     * false, so start hands back a timer from Stopwatch.DISABLED and the cache stays empty.
     */
    private enum Profiler
    {
        QUEUED(false, "QUEUED"),
        STARTED(false, "STARTED"),
        DOWNLOADED(false, "DOWNLOADED"),
        UNZIPPED(false, "UNZIPPED"),
        TOTAL(false, "TOTAL"),
        ;

        private final String tag;
        private final boolean enabled;
        private final LoadingCache<String, Stopwatch> profilers = CacheBuilder
                .newBuilder().build(new CacheLoader<String, Stopwatch>()
                {
                    @Override
                    public Stopwatch load(String name)
                    {
                        return create(name);
                    }

                    public Stopwatch create(String name)
                    {
                        return Stopwatch.create(tag);
                    }
                });

        Timer start(@Nonnull String tag)
        {
            return (enabled ? profilers.getUnchecked(tag) : Stopwatch.DISABLED).start();
        }

        Profiler(boolean enabled, @Nonnull String tag)
        {
            this.enabled = enabled;
            // Prefixes the tag, so QUEUED becomes ZIP_TASK_QUEUED.
            this.tag = "ZIP_TASK_" + tag;
        }
    }
}
