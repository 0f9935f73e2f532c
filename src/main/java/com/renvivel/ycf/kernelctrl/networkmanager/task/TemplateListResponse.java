/*
 * Turns a server template reply into a list of StickerRecord, either in server order or aligned to
 * a caller-given id list and merged with cached records. Both parsing constructors pass the JSON
 * to BaseResponse and read its inherited status and mJson. The no-argument constructor leaves
 * templates null for tasks that fill it themselves.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager.ResponseStatus;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateListResponse extends BaseResponse {
    
    /**
     * Package-visible so the tasks can assign or extend it directly; it is null for a non-OK
     * reply.
     */
    List<StickerRecord> templates;
    
    public TemplateListResponse() {}
    
    public TemplateListResponse(String json) throws JSONException {
        super(json);
        
        if (status != ResponseStatus.OK) {
            templates = null;
            
        } else {
            // The "templates" array is required, and its absence throws JSONException from the
            // constructor.
            final JSONArray templatesArray = this.mJson.getJSONArray("templates");
            final int len = templatesArray.length();
            templates = new ArrayList<StickerRecord>(len);
            
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject ObjTemplate = (JSONObject) templatesArray.get(i);
                    StickerRecord template = new StickerRecord(ObjTemplate);
                    templates.add(template);
                    
                } catch (Exception e) {
                    Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e )));
                    // The null keeps the list the same length and order as the JSON array.
                    templates.add(null);
                }
            }
        }
    }
    
    /**
     * The result has exactly one entry per id in allTids, in that order, taken from cacheItemMap
     * first, then from the reply, otherwise null. For allTids [4, 8, 9] with 4 cached and only 8
     * in the reply, templates is [cached 4, fetched 8, null].
     */
    public TemplateListResponse(String json,Map<Long, StickerRecord> cacheItemMap, List<Long> allTids) throws JSONException {
        super(json);
        
        if (status != ResponseStatus.OK) {
            templates = null;
            
        } else {
            final JSONArray templatesArray = this.mJson.getJSONArray("templates");
            final int len = templatesArray.length();
            HashMap<Long, StickerRecord> templateMap = new HashMap<Long, StickerRecord>();
            
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject ObjTemplate = templatesArray.getJSONObject(i);
                    StickerRecord template = new StickerRecord(ObjTemplate);
                    // Keyed by template id, so a repeated id in the reply keeps its last
                    // occurrence, and an element that fails to parse is only logged and later
                    // shows up as null.
                    templateMap.put(template.getTemplateId(), template);
                        
                } catch (Exception e) {
                    Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e )));
                }
            }
            
            StickerRecord template;
            int tidLen = allTids.size();
            templates = new ArrayList<StickerRecord>(tidLen);
            for (int i = 0; i < tidLen; i++) {
                // allTids must not contain null, since unboxing a null here throws a
                // NullPointerException.
                long tid = allTids.get(i);
                
                if (cacheItemMap != null && cacheItemMap.containsKey(tid)) {
                    template = cacheItemMap.get(tid);
                    
                } else if (templateMap.containsKey(tid)) {
                    template = templateMap.get(tid);
                    
                } else {
                    template = null;
                }
                templates.add(template);
            }
        }
    }
    
    public List<StickerRecord> getTemplates() {
        return this.templates;
    }
}
