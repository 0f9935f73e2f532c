/*
 * Performs an HTTP GET for a URI and streams the response body into a file, reporting progress,
 * result, error or cancellation through a DownloadCallback. run builds a Request from the URI and
 * calls downloadToFile. downloadToFile checks for cancellation at four points: before connecting,
 * after opening the connection, after reading the response code, and before each read. Each
 * cancellation is reported through notifySuccess, which calls the callback's onCancel. Status
 * codes from 400 to 599 become errors with ERROR status, and IOExceptions become errors with a
 * null status.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.download;

import com.renvivel.ycf.ProgressTaskCallback;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.CancellableRunnable;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.Request;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class DownloadUriTask extends CancellableRunnable{
    private static final String TAG = "DownloadUriTask";

    /**
     * Not final and visible to subclasses; it is read each time run builds a request.
     */
    protected URI uri;
    private final File saveFile;
    private final DownloadCallback callback;

    public DownloadUriTask(URI uri, File saveFile, DownloadCallback callback){
        this.uri = uri;
        this.saveFile = saveFile;
        this.callback = callback;
    }

    @Override
    public void run(){
        // Runtime exceptions, including those thrown from callback methods, end up here and are
        // reported through callback.onError.
        try{
            downloadToFile(buildRequest(), saveFile);
        }catch(Exception e){
            callback.onError(new TaskError(null, e));
        }
    }

    @Override
    public void onError(TaskError taskError){
        if(callback != null){
            callback.onError(taskError);
        }
    }

    /**
     * Reports cancellation by calling onCancel with null. It is called only on the cancellation
     * paths of downloadToFile.
     */
    public void notifySuccess(){
        if(callback != null){
            callback.onCancel(null);
        }
    }

    private Request buildRequest(){
        return new Request(uri.toString());
    }

    private void downloadToFile(Request req, File saveAs){
        if(isCancelled()){
            notifySuccess();
            return;
        }

        int totalSize;
        int progress;
        int read;
        byte data[];
        InputStream rawStream = null;
        OutputStream outputStream = null;

        if(saveAs == null){
            onError(new TaskError(null, new RuntimeException("Save file is null")));
            return;
        }

        if(req == null){
            onError(new TaskError(null, new RuntimeException("Input URLUtils is null")));
            return;
        }

        String urlStr = req.buildUrl();

        if(urlStr == null){
            onError(new TaskError(null, new RuntimeException("Bad request url.")));
            return;
        }

        try{
            final URL url = new URL(urlStr);

            Log.debug(TAG, "GET URL:" + url);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            if(isCancelled()){
                notifySuccess();
                return;
            }

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");

            int httpResult = urlConnection.getResponseCode();

            if(isCancelled()){
                notifySuccess();
                return;
            }

            // Only 4xx and 5xx responses are rejected. Every other code goes on to read the body.
            if(httpResult >= 400 && httpResult < 600){
                onError(new TaskError(NetworkManager.ResponseStatus.ERROR, new RuntimeException(urlConnection.getResponseMessage())));
                return;
            }

            rawStream = urlConnection.getInputStream();
            progress = 0;
            // This is -1 when the server sends no length, and progress is then not reported.
            totalSize = urlConnection.getContentLength();

            // The buffer is a hundredth of the content length, clamped to 512–4096 bytes. For
            // example, 200,000 bytes gives 2000, 10,000 gives 512, and an unknown length of -1
            // gives 0, which becomes 512.
            data = new byte[Math.max(Math.min(4096, totalSize / 100), 512)];
            outputStream = new FileOutputStream(saveAs);

            outputStream = new BufferedOutputStream(outputStream);

            while(true){
                if(isCancelled()){
                    notifySuccess();
                    // Cancelling mid-stream leaves a partially written file. The finally block
                    // still closes it.
                    urlConnection.disconnect();
                    return;
                }

                read = rawStream.read(data);

                if(read < 0){
                    break;
                }

                outputStream.write(data, 0, read);
                progress += read;

                // Progress is sent after each chunk as bytes so far over the total. For example,
                // 2000 of 200,000 bytes is sent as 2000/200000.
                if(callback != null && totalSize > 0){
                    final ImmutableFraction value = new ImmutableFraction(progress, totalSize);
                    callback.onProgress(value);
                }

                // A zero-byte read also ends the loop, not just end of stream.
                if(read <= 0){
                    break;
                }
            }

            // Pushes buffered bytes into the file before onResult reads it. The streams themselves
            // are closed only in the finally block, after onResult returns.
            outputStream.flush();

            if(callback != null){
                callback.onResult(saveAs);
            }
        }catch(IOException e){
            Log.d(TAG, "requestDownload", e);
            onError(new TaskError(null, e));
        }finally{
            IO.closeAll(outputStream, rawStream);
        }
    }

    /**
     * Binds the callback's type parameters in the order they are used here: File for results,
     * TaskError for errors, Void for cancellation and ImmutableFraction for progress.
     */
    public interface DownloadCallback extends ProgressTaskCallback<File, TaskError, Void, ImmutableFraction>{
    }

}
