/*
 * Downloads a URI with an HTTP GET into a given file and completes resultFuture with that file,
 * while openStream reopens the saved file for reading. Cancellation is checked after connecting,
 * after the response code arrives, and before each read. A download that is cancelled during the
 * read loop or fails with an exception deletes the partial file.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.renvivel.ycf.kernelctrl.networkmanager.DownloadingState;
import com.pf.common.io.IO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CancellationException;

import javax.annotation.Nonnull;

public class UrlDownloadTask extends ProgressTask<File> implements InputStreamSource
{
    @Nonnull
    private final URI uri;

    @Nonnull
    private final File file;

    public UrlDownloadTask(@Nonnull URI uri, @Nonnull File file)
    {
        super();
        this.uri = uri;
        this.file = file;
    }

    @Override
    public void run()
    {
        setState(new DownloadingState(DownloadingState.State.Running, DownloadingState.ZERO));
        HttpURLConnection urlConnection = null;
        FileOutputStream fos = null;
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try
        {
            final String query = uri.toString();
            if(query == null)
            {
                resultFuture.setException(new RuntimeException("Bad request url."));
                return;
            }

            urlConnection = (HttpURLConnection) new URL(query).openConnection();

            if (resultFuture.isCancelled())
            {
                resultFuture.setException(new CancellationException());
                return;
            }

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = urlConnection.getResponseCode();

            if (resultFuture.isCancelled())
            {
                resultFuture.setException(new CancellationException());
                return;
            }

            // Any 4xx or 5xx status fails the task with the server's response message; other codes
            // go on to read the body.
            if (responseCode >= 400 && responseCode < 600)
            {
                resultFuture.setException(new RuntimeException(urlConnection.getResponseMessage()));
                return;
            }

            inputStream = urlConnection.getInputStream();
            int contentLength = urlConnection.getContentLength();
            // The buffer is a hundredth of the length, kept between 512 and 4096 bytes: 100000
            // bytes gives 1000, an unknown length of -1 gives 512, and 10 MB gives 4096.
            byte[] buffer = new byte[Math.max(Math.min(4096, contentLength/100), 512)];

            int writeSize;
            int count = 0;
            fos = new FileOutputStream(file);
            outputStream = new BufferedOutputStream(fos);
            while (!resultFuture.isCancelled())
            {
                writeSize = inputStream.read(buffer);
                if (writeSize >= 0)
                {
                    outputStream.write(buffer, 0, writeSize);
                    count += writeSize;
                    // Progress is a fraction, e.g. 250000 of 1000000 bytes reports 0.25; when the
                    // length is unknown no progress is sent.
                    if (contentLength > 0)
                        onProgress((float)count/(float)contentLength);
                    // Only a positive read loops again; end of stream (-1) and also a zero-byte
                    // read fall through and finish the download as a success.
                    if (writeSize > 0)
                        continue;
                }
                outputStream.flush();
                cancelProgressMessage();
                resultFuture.set(file);
                return;
            }
            // Reached only when the loop stops because the future was cancelled.
            file.delete();
            resultFuture.setException(new CancellationException());

        }
        catch (Exception ex)
        {
            file.delete();
            resultFuture.setException(ex);
        }
        finally
        {
            IO.closeQuietly(inputStream);
            IO.closeQuietly(outputStream);
            IO.closeQuietly(fos);
            if (urlConnection != null)
                urlConnection.disconnect();

            if (resultFuture.isCancelled())
                resultFuture.setException(new CancellationException());
        }
    }

    @Override
    public InputStream openStream() throws FileNotFoundException
    {
        // Each call opens a new stream on the downloaded file, which the caller must close.
        return new FileInputStream(file);
    }
}
