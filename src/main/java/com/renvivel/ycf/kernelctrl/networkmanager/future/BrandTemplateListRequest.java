/*
 * Fetches the template list for one brand and stores it locally. buildParams sends the order type
 * taken from the TemplateQuery along with the brand ID, and parse wraps the body in a
 * TemplateListResponse. beforeComplete passes that response to storeTemplates, which writes each
 * usable record to the template metadata table.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseResponse;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.pf.common.utility.NetRequest;

public class BrandTemplateListRequest extends StatusHandlingTask
{
    private final TemplateQuery templateType;
    private final String brandId;

    public BrandTemplateListRequest(TemplateQuery templateType, final String brandId)
    {
        this.templateType = templateType;
        this.brandId = brandId;
    }

    @Override
    protected BaseResponse parse(String body)
    {
        return createResponse(body);
    }

    @Override
    protected void beforeComplete(BaseResponse responseBase)
    {
        // The cast relies on the response coming from this class's parse, which builds only
        // TemplateListResponse objects.
        TemplateListResponse response = (TemplateListResponse) responseBase;
        storeTemplates(response);
    }

    protected TemplateListResponse createResponse(String body)
    {
        return new TemplateListResponse(body);
    }
    
    @Override
    public NetRequest buildParams()
    {
        OrderType orderType = templateType.getOrderType();
        NetRequest params = new NetRequest(NetworkManager.getBrandTemplateListUrl());
        NetworkManager.addCommonParams(params);
        params.addParam("ordertype", orderType.name());
        // contentVer is fixed at 4 and sent as the string "4".
        params.addParam("contentVer", String.valueOf(4));
        params.addParam("brandId", brandId);
        
        return params;
    }
    
    protected void storeTemplates(TemplateListResponse response)
    {
        TemplateMetadataDao dao = MoreDatabaseProvider.getTemplateMetadataDao();
        for (StickerRecord record : response.getTemplates())
        {
            // Null entries and records that report themselves invalid are skipped, and an empty
            // template list inserts nothing.
            if (record != null && !record.isInvalid())
            {
                dao.insert(record);
            }
        }
    }
}
