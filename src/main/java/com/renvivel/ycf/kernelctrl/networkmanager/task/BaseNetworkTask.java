/*
 * Sends one form-encoded HTTP POST built from a NetRequest and returns the response body as a
 * string, or null after reporting a cancellation or a failure. Subclasses build the request in
 * their own run, call execute, then handle the text. Problems are reported through onCancelled,
 * which each subclass must supply, and onError, which does nothing here unless overridden.
 * Cancellation is checked at the start, after the connection opens, on every line read and once
 * more after reading, so a cancelled task never receives a partial body.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.pf.common.android.DeveloperMode;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

abstract public class BaseNetworkTask extends CancellableRunnable {
    // override this
    abstract public void onCancelled();

    @Override
    public void onError(TaskError error) {
    }

    @Override
    public void run() {
    }

    /**
     * Every null return is preceded by a call to onCancelled or onError, so a null result has
     * already been reported.
     */
    public String execute(NetRequest request) {
        if (isCancelled()) {
            onCancelled();
            return null;
        }
        InputStream in = null;
        try {
            if (request == null) {
                onError(new TaskError(null, new RuntimeException("Input URLUtils is null")));
                return null;
            }

            String asUrl = request.getUrl();
            if (asUrl == null) {
                onError(new TaskError(null, new RuntimeException("Bad post url")));
                return null;
            }

            StringBuilder response = new StringBuilder();
            URL url = new URL(asUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds, so connecting and each read wait at most 30
            // seconds before an IOException ends the call through the outer catch.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // System.setProperty changes a JVM-wide setting, so it affects every later HTTP
            // connection in the process, not just this one.
            System.setProperty("http.maxConnections", "10");

            if (isCancelled()) {
                onCancelled();
                return null;
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);

            // Send post request
            try {
                String urlParameters = request.getParamString();

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

                try {
                    // writeBytes writes only the low eight bits of each char, so a non-ASCII
                    // character in the parameter string is not sent as UTF-8.
                    wr.writeBytes(urlParameters);
                    wr.flush();
                } finally {
                    wr.close();
                }

            } catch (UnknownHostException e) {
                // UnknownHostException is an IOException, so this inner catch reports it without
                // the stack trace that the outer handler prints.
                onError(new TaskError(null, e));
                return null;
            }

            if (DeveloperMode.isEnabled()) {
                Log.debug("BC_LOG", "YCP POST URL:" + request.buildUrl());
            }

            //get response
            in = conn.getInputStream();
            // The body is decoded as UTF-8 whatever charset the server declares.
            BufferedReader rd = new BufferedReader(new InputStreamReader(in, "utf-8"));
            String line;
            // readLine drops line breaks, so a body of "a\nb" comes back as "ab"; the loop also
            // stops early once cancelled, and the check below then discards the partial text.
            while ((line = rd.readLine()) != null && !isCancelled()) {
                response.append(line);
            }

            // If an exception skips this line, the finally block still closes the underlying
            // stream.
            rd.close();

            if (isCancelled()) {
                onCancelled();
                return null;
            }

            return response.toString();

        } catch (IOException ex) {
            ex.printStackTrace();
            onError(new TaskError(null, ex));
            return null;

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
