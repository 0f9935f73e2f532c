/*
 * Parses a reply's itemList array into MakeupItemMetadata objects, optionally appending them after
 * the items of an earlier response. The constructor lets the base class read the body, then
 * parseItems builds the list only when the status is OK. requestId is attached afterwards by the
 * request that created the response.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.renvivel.ycf.funcam.MakeupItemMetadata;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseResponse;
import com.pf.common.utility.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeupItemMetadataResponse extends BaseResponse
{
    private List<MakeupItemMetadata> items;
    /**
     * Stays 0 when the status is not OK or the reply has no totalCount key.
     */
    private int totalCount;
    private List<String> requestId;

    public MakeupItemMetadataResponse()
    {
        super();
    }

    public MakeupItemMetadataResponse(final String body) throws JSONException
    {
        this(body, null);
    }

    public MakeupItemMetadataResponse(final String body, List<MakeupItemMetadata> prevResponse) throws JSONException
    {
        super(body);
        // A null previous list counts as size 0, so nothing is prepended.
        parseItems(prevResponse, prevResponse == null ? 0 : prevResponse.size());
    }

    private void parseItems(List<MakeupItemMetadata> prevResponse, int prevSize) throws JSONException
    {
        if (status != NetworkManager.ResponseStatus.OK)
        {
            // A non-OK status leaves items null rather than empty.
            items = null;
            totalCount = 0;
        }
        else
        {
            final JSONObject response = mJson;
            JSONArray jsonArray = response.getJSONArray("itemList");
            // The capacity covers both parts, e.g. 3 previous items and 5 new entries give 8, so
            // the list does not grow while it fills.
            final int size = jsonArray.length() + prevSize;
            items = new ArrayList<>(size);

            // previous items come first
            if (prevSize != 0)
            {
                items.addAll(prevResponse);
            }

            for (int i = 0; i < jsonArray.length(); ++i)
            {
                try
                {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    MakeupItemMetadata item = new MakeupItemMetadata(jsonObject);
                    items.add(item);
                }
                catch (ParseException e_)
                {
                    // A null placeholder is kept for an entry that fails to parse, so positions
                    // stay aligned with itemList, offset by the previous items. Callers must
                    // expect null items.
                    items.add(null);
                    Log.warn("GetMakeupItemMetadatasResponse", "", e_);
                }
            }

            if (response.has("totalCount"))
            {
                totalCount = response.getInt("totalCount");
            }
        }
    }

    public List<MakeupItemMetadata> getItems()
    {
        return items;
    }

    /** The GUIDs the request asked for. */
    public List<String> getRequestId()
    {
        return requestId;
    }

    void setRequestId(List<String> guids)
    {
        requestId = guids;
    }
}
