/*
 * Parses the templates array of an OK reply into StickerRecord objects, logging and skipping
 * entries that fail to build; any other status leaves the list empty.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseResponse;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateListResponse extends BaseResponse
{

    /**
     * Created up front, so getTemplates never returns null and a non-OK reply gives an empty list.
     */
    private final List<StickerRecord> templates = new ArrayList<>();

    public TemplateListResponse(String body)
    {
        super(body);
        // Errors outside a single entry, such as a missing templates key, escape unchanged through
        // sneakyThrow without a throws clause.
        try
        {
            if (status == NetworkManager.ResponseStatus.OK)
            {
                final JSONArray array = mJson.getJSONArray("templates");
                int size = array.length();
                for (int i = 0; i < size; ++i)
                {
                    // The per-entry catch means one bad entry, e.g. a non-object element whose
                    // cast fails, is logged and dropped while the rest still load.
                    try
                    {
                        JSONObject jsonObject = (JSONObject) array.get(i);
                        StickerRecord record = new StickerRecord(jsonObject);
                        templates.add(record);
                    }
                    catch (Exception e_)
                    {
                        Log.error("GetTemplateListResponse", " parse template metadata exception ", e_);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    public List<StickerRecord> getTemplates()
    {
        return templates;
    }

    // rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
