/*
 * Turns an OK reply into a list of NotificationCampaign models read from the campaigns array; for
 * any other status the list stays null.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.renvivel.model.Model;
import com.renvivel.rulenotification.NotificationCampaign;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseResponse;

import java.util.List;

public class NotificationCampaignResponse extends BaseResponse
{
    private List<NotificationCampaign> campaigns;

    public NotificationCampaignResponse(final String body)
    {
        super(body);
        // Any failure, including checked JSON exceptions, is rethrown unchanged through
        // sneakyThrow. The constructor therefore declares no throws clause, yet callers can still
        // receive those exceptions.
        try
        {
            if (status == NetworkManager.ResponseStatus.OK)
            {
                campaigns = Model.listFromJsonArray(NotificationCampaign.class, mJson.getJSONArray("campaigns"));
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
