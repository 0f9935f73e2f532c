/*
 * Requests metadata for a set of makeup item GUIDs and parses the reply into a
 * MakeupItemMetadataResponse. The response is tagged with those GUIDs so callers can match it to
 * what was asked.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import android.text.TextUtils;

import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseResponse;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.List;

import org.json.JSONException;

public class MakeupItemMetadataRequest extends StatusHandlingTask
{
    private final List<String> guids;

    public MakeupItemMetadataRequest(final List<String> guids)
    {
        this.guids = guids;
    }

    @Override
    public NetRequest buildParams()
    {
        NetRequest params = new NetRequest(NetworkManager.getMakeupItemMetadataUrl());
        NetworkManager.addCommonParams(params);
        // All GUIDs go into one parameter, joined by ListUtils.toParamString. contentVer is the
        // float 29.0, which String.valueOf renders as "29.0", and relations is sent empty.
        params.addParam("guids", ListUtils.toParamString(guids));
        params.addParam("contentVer", String.valueOf(29.0F));
        params.addParam("mainBody", String.valueOf(true));
        params.addParam("relations", "");
        // country is added only when the test configuration gives a non-empty value.
        final String country = TestConfigHelper.getInstance().getCountry();
        if (!TextUtils.isEmpty(country))
        {
            params.addParam("country", country);
        }

        return params;
    }

    protected MakeupItemMetadataResponse createResponse(final String body)
    {
        MakeupItemMetadataResponse response = null;
        // A JSONException while parsing is logged and null is returned, so parse can yield null
        // instead of throwing.
        try
        {
            response = new MakeupItemMetadataResponse(body);
            response.setRequestId(guids);
        }
        catch (JSONException e)
        {
            Log.warn("GetMakeupItemMetadataByGuidsTask", "", e);
        }

        return response;
    }

    @Override
    protected BaseResponse parse(String body)
    {
        return createResponse(body);
    }
}
