/*
 * Base for network tasks that send their NetRequest as a form-encoded POST and read the reply as
 * text. Subclasses supply buildParams. postRequest opens an HttpURLConnection to the request's
 * URL, writes its parameter string and reads the reply line by line. It checks resultFuture for
 * cancellation before connecting, before sending and after reading, and throws
 * CancellationException when the future is cancelled.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.google.common.base.Throwables;
import com.pf.common.android.DeveloperMode;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

public abstract class PostRequestTask<Result> extends NetworkFutureTask<Result>
{
    protected final String postRequest(final NetRequest getRequest)
    {
        if (resultFuture.isCancelled())
        {
            throw new CancellationException();
        }

        DataOutputStream wr = null;
        InputStream is = null;
    
        try
        {
            // The input checks sit inside the try, so their RuntimeExceptions also pass through
            // the catch below.
            if (getRequest == null)
            {
                throw new RuntimeException("Input URLUtils is null");
            }
            String apiPath = getRequest.getUrl();
            if (apiPath == null)
            {
                throw new RuntimeException("Bad post url");
            }
            StringBuilder response = new StringBuilder();
    
            URL url = new URL(apiPath);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
    
            // Connecting and reading each time out after 30000 ms, that is 30 seconds.
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
    
            // limit the pooled HTTP connections
            System.setProperty("http.maxConnections", "" + 10);
    
            if (resultFuture.isCancelled())
            {
                throw new CancellationException();
            }
    
            con.setRequestMethod("POST");
    
            // add request header
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    
            // Send post request
            con.setDoOutput(true);
    
            // getParamString is written as the POST body; buildUrl is used only for the debug log.
            String urlParameters = getRequest.getParamString();
    
            wr = new DataOutputStream(con.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the parameter string has to be
            // ASCII already, as URL-encoded form data is.
            wr.writeBytes(urlParameters);
            wr.flush();
    
    
            if (DeveloperMode.isEnabled())
            {
                Log.debug("RequestPostTask", "POST URL:" + getRequest.buildUrl());
            }
    
            is = con.getInputStream();
    
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            // Lines are joined without their line breaks, and reading stops early once the future
            // is cancelled.
            while ((line = reader.readLine()) != null && !resultFuture.isCancelled())
            {
                response.append(line);
            }
    
            reader.close();
    
            // A cancel during reading ends with CancellationException instead of returning a
            // partial body.
            if (resultFuture.isCancelled())
            {
                throw new CancellationException();
            }
    
            return response.toString();
        }
        catch (Throwable e)
        {
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones, such as IOException, in a RuntimeException.
            throw Throwables.propagate(e);
        }
        finally
        {
            // The streams are closed quietly in finally, whichever way the method exits.
            IO.closeQuietly(is);
            IO.closeQuietly(wr);
        }
    }

    public abstract NetRequest buildParams();
}
