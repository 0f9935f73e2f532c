/*
 * Requests the notification campaign list. buildParams hands the lastModified field to the static
 * builder, which fills a NetRequest with the shared parameters plus the app version, the UMA ID
 * and the timestamp. parse then turns the reply body into a NotificationCampaignResponse.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.torletro.uma.UMAUniqueID;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseResponse;
import com.pf.common.utility.NetRequest;

public class AppInfoRequest extends StatusHandlingTask
{
    private long lastModified;

    @Override
    public NetRequest buildParams()
    {
        return buildParamsWithLastModified(lastModified);
    }

    /**
     * Static so callers can build the same request from any timestamp without creating a task.
     */
    public static NetRequest buildParamsWithLastModified(long lastModified)
    {
        NetRequest params = new NetRequest(NetworkManager.getNotificationCampaignUrl());
        NetworkManager.addCommonParams(params);
        params.addParam("appversion", DeviceInfo.getVersion());
        params.addParam("umaID", UMAUniqueID.getUMAID(Globals.getInstance().getApplicationContext()));
        // The timestamp goes out as its decimal string, e.g. 1500 is sent as "1500".
        params.addParam("lastModified", Long.toString(lastModified));
        return params;
    }

    protected NotificationCampaignResponse createResponse(String body)
    {
        return new NotificationCampaignResponse(body);
    }

    @Override
    protected BaseResponse parse(String body)
    {
        return createResponse(body);
    }
}
