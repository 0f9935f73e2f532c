/*
 * Fetches the template list for a category and order type and saves it. buildParams describes the
 * query, and parse wraps the body in a TemplateListResponse. beforeComplete hands that response to
 * storeTemplates, which inserts each usable record into the template metadata table.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import android.text.TextUtils;

import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseResponse;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.pf.common.utility.NetRequest;

public class TemplateListRequest extends StatusHandlingTask
{
    private final TemplateQuery templateType;

    public TemplateListRequest(final TemplateQuery templateType)
    {
        this.templateType = templateType;
    }

    protected TemplateListResponse createResponse(String body)
    {
        return new TemplateListResponse(body);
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

    
    @Override
    public NetRequest buildParams()
    {
        NetRequest params = new NetRequest(NetworkManager.getTemplateListUrl());
        NetworkManager.addCommonParams(params);
        params.addParam("type", templateType.getCategoryType().name());
        params.addParam("ordertype", templateType.getOrderType().name());
        // contentVer is fixed at 4 and sent as "4"; country is added only when the test
        // configuration returns a non-empty value.
        params.addParam("contentVer", String.valueOf(4));
        
        String country = TestConfigHelper.getInstance().getCountry();
        if (!TextUtils.isEmpty(country))
        {
            params.addParam("country", country);
        }

        return params;
    }
    
    protected void storeTemplates(TemplateListResponse response)
    {
        TemplateMetadataDao dao = MoreDatabaseProvider.getTemplateMetadataDao();
        for (StickerRecord record : response.getTemplates())
        {
            // Null and invalid records are skipped. Parsing has already dropped the entries that
            // threw, so a partly bad reply still stores the good ones.
            if (record != null && !record.isInvalid())
            {
                dao.insert(record);
            }
        }
    } 
}
