/*
 * Sends a brand and device pair, together with the phone's manufacturer and model, to the
 * brand-device endpoint. The reply is read as an ExpiredDateResponse, whose status and expiry time
 * describe the outcome.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import android.os.Build;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseResponse;
import com.pf.common.utility.NetRequest;

public class BrandDeviceRequest extends StatusHandlingTask
{
    private final String brandId;
    private final String deviceId;

    public BrandDeviceRequest(String brandId, String deviceId)
    {
        this.brandId = brandId;
        this.deviceId = deviceId;
    }

    @Override
    public NetRequest buildParams()
    {
        NetRequest params = new NetRequest(NetworkManager.getBrandDeviceUrl());
        NetworkManager.addCommonParams(params);
        params.addParam("brandId", brandId);
        params.addParam("deviceId", deviceId);
        // Build.MANUFACTURER and Build.MODEL come from the running device, so the two constructor
        // IDs are the only values the caller supplies.
        params.addParam("vendorName", Build.MANUFACTURER);
        params.addParam("modelName", Build.MODEL);
        return params;
    }
    
    protected ExpiredDateResponse createResponse(String body)
    {
        return new ExpiredDateResponse(body);
    }
    
    @Override
    protected BaseResponse parse(String body)
    {
        return createResponse(body);
    }
}
