/*
 * Asks the download-items endpoint about a list of item names and parses the reply as a
 * GetDownloadItemsResponse.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsResponse;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.NetRequest;

import java.util.List;

public class ItemNamesRequest extends StatusHandlingTask
{

    private final List<String> names;

    public ItemNamesRequest(final List<String> names)
    {
        // Rejects a null list at construction, so buildParams can iterate without a check.
        this.names = ObjectUtils.requireNonNullWithMessage(names, " names is null ");
    }

    @Override
    public NetRequest buildParams()
    {
        NetRequest params = new NetRequest(NetworkManager.getDownloadItemsUrl());
        NetworkManager.addCommonParams(params);
        // Each name is added under the same key, so [a, b] sends names twice, once per value; an
        // empty list sends only the common parameters.
        for (final String name : names)
        {
            params.addParam("names", name);
        }

        return params;
    }

    protected GetDownloadItemsResponse createResponse(String body)
    {
        return new GetDownloadItemsResponse(body);
    }

    @Override
    protected BaseResponse parse(String body)
    {
        return createResponse(body);
    }

}
