/*
 * Carries an expiry timestamp, either read from a reply or given directly, and turns the response
 * status into a user-facing message. getBody returns the text from describeStatus instead of the
 * raw reply. describeStatus picks a localized string for NOTFOUND, EXPIRED or EXCEEDLIMITATION,
 * and the network-unavailable string for any other status.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseResponse;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ExpiredDateResponse extends BaseResponse
{

    private final long expiredDate;
    
    ExpiredDateResponse(String body)
    {
        super(body);
        // A reply without an expiredDate key yields 0.
        expiredDate = mJson.optLong("expiredDate", 0L);
    }
    
    /**
     * Builds a response without parsing a body; it holds only the given expiry value.
     */
    public ExpiredDateResponse(long expiredDate)
    {
        super();
        this.expiredDate = expiredDate;
    }
    
    public long getExpiredDate()
    {
        return expiredDate;
    }
    
    @Override
    public String getBody()
    {
        return describeStatus(status, expiredDate);
    }
    
    public static String describeStatus(NetworkManager.ResponseStatus status, long expiredDate)
    {
        String responseString;
        switch (status)
        {
        case NOTFOUND:
            responseString = Globals.getInstance().getString(R.string.consultation_error_not_found);
            break;
            
        case EXPIRED:
            // The expiry is formatted as epoch milliseconds in the default locale and time zone,
            // e.g. 0 prints as the epoch instant in local time. The result fills the placeholder
            // of the expired message.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            String since = Globals.getInstance().getString(R.string.consultation_error_expired);
            responseString = String.format(since, sdf.format(expiredDate));
            break;
            
        case EXCEEDLIMITATION:
            responseString = Globals.getInstance().getString(R.string.consultation_error_exceed_limitation);
            break;
            
        default:
            responseString = Globals.getInstance().getString(R.string.network_not_available);
        }
        
        return responseString;
    }
}
