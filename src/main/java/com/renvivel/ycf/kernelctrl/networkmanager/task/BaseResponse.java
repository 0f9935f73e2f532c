/*
 * Base for server replies. It parses the response text as JSON and turns its "status" field into a
 * NetworkManager.ResponseStatus, which subclasses check before reading their own fields from
 * mJson.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the status and the parsing of JSON response .
 */
public class BaseResponse {


    protected final NetworkManager.ResponseStatus status;

    protected final JSONObject mJson;
    protected final String mResponseText;

    /**
     * Builds a response with no JSON and status OK, for subclasses whose results are filled in
     * locally instead of from server text.
     */
    protected BaseResponse() {
        mResponseText = null;
        mJson = null;
        status = NetworkManager.ResponseStatus.OK;
    }


    protected BaseResponse(String s) {
        mResponseText = s;

        Log.info("BaseResponse", mResponseText);

        String statusString;
        try {
            mJson = new JSONObject(mResponseText);

            statusString = mJson.getString("status");
            if (statusString == null) {
                status = NetworkManager.ResponseStatus.ERROR;
                Log.error("BaseResponse", "statusString == null");
            } else {
                // Uppercasing with Locale.US keeps the case mapping independent of the device
                // locale, so "ok" becomes OK. A value with no matching constant makes valueOf
                // throw IllegalArgumentException.
                status = NetworkManager.ResponseStatus.valueOf(statusString.toUpperCase(Locale.US));
                if (status != NetworkManager.ResponseStatus.OK) {
                    Log.error("BaseResponse", Joiner.on("").useForNull("null").join(Arrays.asList("mStatus: ", status)));
                }
            }
        } catch (JSONException e) {
            // Rethrows the original JSONException unchanged while the constructor declares no
            // checked exception.
            throw sneakyThrow(e);
        }


    }

    public NetworkManager.ResponseStatus getStatus() {
        return status;
    }

    /**
     * Always an empty string at this level.
     */
    public String getBody() {
        return "";
    }



    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
