/*
 * Parses a server reply into a list of notices and a total count, optionally placing notices the
 * caller already holds ahead of the new ones. The constructor hands the JSON to BaseResponse, then
 * reads the inherited status and mJson to fill the list.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.renvivel.ycf.database.more.notice.NoticeItem;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager.ResponseStatus;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListResponse extends BaseResponse {
    
    /**
     * Stays null for a non-OK reply or when the no-argument constructor is used.
     */
    Collection<NoticeItem> notices;
    
    private long totalCount;
    
    public NoticeListResponse() {}
    
    public NoticeListResponse(String json, Collection<NoticeItem> notices) throws JSONException {
        super(json);
        
        parseNotices(notices, (notices != null) ? notices.size() : 0);
    }
    
    /**
     * size is the caller's count, so the list is allocated once: with 2 existing notices and 3 in
     * the reply, the result holds 5, with the existing two first. A missing "notices" array or
     * "totalCount" throws JSONException out of the constructor, while an element that fails to
     * parse becomes a null entry.
     */
    private void parseNotices(Collection<NoticeItem> notices, int size) throws JSONException {
        if (status != ResponseStatus.OK) {
            this.notices = null;
            // -1 marks a non-OK reply, kept apart from a real count of zero.
            totalCount = -1;
            
        } else {
            final JSONObject mJson = this.mJson;
            final JSONArray noticesArray = mJson.getJSONArray("notices");
            final int len = noticesArray.length();
            this.notices = new ArrayList<NoticeItem>(len + size);
            if (size != 0) {
                this.notices.addAll(notices);
            }
            
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject ObjNotice = (JSONObject) noticesArray.get(i);
                    NoticeItem notice = new NoticeItem(ObjNotice);
                    this.notices.add(notice);
                    
                } catch (Exception e) {
                    this.notices.add(null);
                }
            }
            totalCount = mJson.getInt("totalCount");
        }
    }
    
    public Collection<NoticeItem> getNotices() {
        return this.notices;
    }
    
    public long getTotalCount() {
        return totalCount;
    }
}
