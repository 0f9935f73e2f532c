/*
 * Performs one HTTP POST for a NetRequest and resolves with the response body as a string, or
 * rejects with a TaskError code. run opens the connection, checks for cancellation between the
 * blocking steps, and sends either a multipart body or a URL-encoded parameter string, chosen by
 * the request tag. It then reads the success or error stream line by line. Every failure goes
 * through fail, which rejects and logs; run then returns null. Status 400–599 rejects with the
 * HTTP status itself, while other failures reject with DoNetworkManager.NetworkErrorCode values.
 */
package com.torletro.beautycircle.utility.doserver;

import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.PromisedTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

class PostTask extends PromisedTask<NetRequest, Float, String> {
    /**
     * Only err reaches the rejection as the TaskError code; reason and message are used just for
     * the log line, and a null message is logged as "null".
     */
    private void fail(int err, String reason, String message) {
        if (null == reason)
            reason = "Unknown reason";

        reject(new TaskError().setCode(err));
        Log.e("PostTask", "Network Fail: " + err + " " + reason + " " + message);
    }

    @Override
    protected String run(NetRequest request) {
        InputStream inputStream = null;
        try {
            // Checked before any network work, so a task cancelled early rejects without opening a
            // connection.
            if (isCancelled()) {
                fail(DoNetworkManager.NetworkErrorCode.E_CONNECT_CANCELLED.getValue(),
                        DoNetworkManager.NetworkErrorCode.E_CONNECT_CANCELLED.toString(),
                        null);
                return null;
            }

            String raw_url = request.getUrl();
            if (raw_url == null) {
                fail(DoNetworkManager.NetworkErrorCode.E_BAD_REQUEST.getValue(),
                        DoNetworkManager.NetworkErrorCode.E_BAD_REQUEST.toString(),
                        null);
                return null;
            }

            StringBuilder result = new StringBuilder();
            URL url = new URL(raw_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 30 * 1000 = 30000 ms for connecting, and the read timeout below uses the same limit.
            conn.setConnectTimeout(30 * 1000);//30secs

            conn.setReadTimeout(30 * 1000);//30sec
            // This sets a JVM-wide system property, so it affects every HttpURLConnection in the
            // process, not only this one.
            System.setProperty("http.maxConnections", "10");
            if (isCancelled()) {
                fail(DoNetworkManager.NetworkErrorCode.E_CONNECT_CANCELLED.getValue(),
                        DoNetworkManager.NetworkErrorCode.E_CONNECT_CANCELLED.toString(),
                        null);
                return null;
            }
            conn.setRequestMethod("POST");
            // act like a browser
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");

            // Multipart is used only when the tag is not the form-encoded type and the request has
            // a body; a bodiless request always falls to the form-encoded branch.
            if (!request.getTag().equals("application/x-www-form-urlencoded") && request.hasBody()) {
                // The boundary is the current time in hex between "====" markers, e.g. 255 ms
                // gives "====ff====".
                String boundary = "====" + Long.toHexString(System.currentTimeMillis()) + "====";

                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                conn.setDoOutput(true);
                DataOutputStream os;
                try {
                    os = new DataOutputStream(conn.getOutputStream());
                } catch (UnknownHostException e) {
                    Log.e("PostTask", "UnknownHostException :" + e.getMessage());
                    fail(DoNetworkManager.NetworkErrorCode.E_BAD_REQUEST.getValue(),
                            DoNetworkManager.NetworkErrorCode.E_BAD_REQUEST.toString(),
                            null);
                    return null;
                }
                // A false result becomes an IOException so the outer catch rejects with
                // E_BAD_REQUEST.
                if (!request.writeMultipartBody(new PrintWriter(os), os, boundary)) {
                    throw new IOException("multipart body not written");
                }
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);

                String paramsStr = request.getParamString();
                DataOutputStream os;
                try {
                    os = new DataOutputStream(conn.getOutputStream());
                } catch (UnknownHostException e) {
                    Log.e("PostTask", "UnknownHostException :" + e.getMessage());
                    fail(DoNetworkManager.NetworkErrorCode.E_BAD_REQUEST.getValue(),
                            DoNetworkManager.NetworkErrorCode.E_BAD_REQUEST.toString(),
                            null);
                    return null;
                }
                try {
                    // writeBytes keeps only the low eight bits of each char, so paramsStr must
                    // already be ASCII, such as percent-encoded text.
                    os.writeBytes(paramsStr);
                    os.flush();
                } finally {
                    os.close();
                }
            }

            Log.info("PostTask", "[WebRequest] POST URL: " + request.buildUrl());

            // getResponseCode sends the request and blocks until the status line arrives, so
            // cancellation is checked again right after.
            int statusCode = conn.getResponseCode();
            if (isCancelled()) {
                fail(DoNetworkManager.NetworkErrorCode.E_CONNECT_CANCELLED.getValue(),
                        DoNetworkManager.NetworkErrorCode.E_CONNECT_CANCELLED.toString(),
                        null);
                return null;
            }

            // For 4xx and 5xx the error stream is read so its body can be logged; with no error
            // stream the task rejects at once with the status message.
            if (statusCode >= 400 && statusCode < 600) {
                Log.e("PostTask", "[WebRequest]POST Fail: " + statusCode);
                inputStream = conn.getErrorStream();
                if (inputStream == null) {
                    fail(statusCode, conn.getResponseMessage(), null);
                    return null;
                }
            } else {
                Log.info("PostTask", "[WebRequest] POST Success: " + statusCode);
                inputStream = conn.getInputStream();
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            String s;
            // The loop stops early on cancellation, and readLine drops line terminators, so a
            // multi-line body is joined without newlines.
            while ((s = br.readLine()) != null && !isCancelled()) {
                result.append(s);
            }
            br.close();

            // The error body goes to fail only for logging; the rejection code is the HTTP status,
            // e.g. 404.
            if (statusCode >= 400 && statusCode < 600) {
                fail(statusCode, conn.getResponseMessage(), result.toString());
                return null;
            }

            // This catches a cancellation during reading, so a partly read body is never returned.
            if (isCancelled()) {
                fail(DoNetworkManager.NetworkErrorCode.E_CONNECT_CANCELLED.getValue(),
                        DoNetworkManager.NetworkErrorCode.E_CONNECT_CANCELLED.toString(),
                        null);
                return null;
            }

            return result.toString();

        } catch (IOException e) {
            // Any IOException ends here as E_BAD_REQUEST, including a malformed URL from new URL,
            // a timeout or a failed write.
            Log.d("PostTask", "", e);
            fail(DoNetworkManager.NetworkErrorCode.E_BAD_REQUEST.getValue(),
                    DoNetworkManager.NetworkErrorCode.E_BAD_REQUEST.toString(),
                    null);
        } finally {
            // On the normal path br.close() has already closed this stream; this covers exits
            // between getting the stream and that close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.d("PostTask", "", e);
                }
            }
        }
        // Reached only after the catch block has rejected the task.
        return null;
    }
}
