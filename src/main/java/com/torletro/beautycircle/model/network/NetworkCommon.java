/*
 * Turns JSON list responses from the server into typed result lists. ListResponse holds the shared
 * fields (results, totalSize, seq, dynamic text tags) and its own parsing constructor, while each
 * subclass parses the JSON itself after the empty base constructor runs, adding a server timestamp
 * or event details. Each parsing constructor catches any failure, logs it and leaves an empty
 * result list, so callers get a usable list instead of an exception. When the result type is a
 * PostBase and the response carries "dyTxts" entries, one lookup map is built from them and set on
 * the tags of each post.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.DynamicTextTag;
import com.torletro.beautycircle.model.PostBase;
import com.renvivel.model.Model;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkCommon {
    public static class TimedListResponse<T extends Model> extends ListResponse<T> {
        public Date currentTime = null;

        /**
         * currentTime stays null when "currentTime" is absent or 0; a value such as 1000 becomes a
         * Date 1000 ms after the epoch.
         */
        public TimedListResponse(Class<T> cls, String json) {
            try {
                JSONObject jSONObject = new JSONObject(json);
                this.totalSize = Integer.valueOf(jSONObject.optInt("totalSize", 0));
                long currentTimeMillis = jSONObject.optLong("currentTime", 0);
                if (currentTimeMillis != 0) {
                    this.currentTime = new Date(currentTimeMillis);
                }
                // getJSONArray throws when "results" is missing, which sends control to the catch
                // block below.
                JSONArray jSONArray = jSONObject.getJSONArray("results");
                Log.verbose("Success on getting result; totalSize: ", this.totalSize);
                this.results = Model.listFromJsonArray(cls, jSONArray);
            } catch (Exception e) {
                // Fields read before the failure, such as currentTime, keep their values; only
                // totalSize and results are reset.
                Log.e(e);
                this.totalSize = Integer.valueOf(0);
                this.results = new ArrayList();
            }
        }
    }

    public static class EvtMeta extends Model implements Model.JsonStringModel {
        public String bgColor;
    }

    public static class PlainListResponse<T extends Model> extends ListResponse<T> {
        /**
         * Only "results" is read, so totalSize and seq stay null whether parsing succeeds or
         * fails.
         */
        public PlainListResponse(Class<T> cls, String json) {
            try {
                this.results = Model.modelListFromJsonArray(cls, new JSONObject(json).getJSONArray("results"));
            } catch (Exception e) {
                Log.e(e);
                this.results = new ArrayList();
            }
        }

        public PlainListResponse() {
        }
    }

    /**
     * Parses a list page that also carries event details: a title, metadata, a group id, a paging
     * cursor and its own dynamic text tags.
     */
    public static class EventResultList<T extends Model> extends ListResponse<T> {
        public EvtMeta evtMeta = null;
        public String evtTitle = null;
        public String groupId = null;
        public String lSrc = null;
        public Long next = null;
        public List<DynamicTextTag> dynamicTextTags2;
        public String seq2 = null;

        public EventResultList(Class<T> cls, String json) {
            try {
                JSONObject jSONObject = new JSONObject(json);
                this.totalSize = Integer.valueOf(jSONObject.optInt("totalSize", 0));
                // groupId falls back to "NOT_DEFINED" and next falls back to 0, so after a
                // successful parse both are non-null even when their keys are absent.
                this.groupId = jSONObject.optString("groupId", "NOT_DEFINED");
                this.next = Long.valueOf(jSONObject.optLong("next", 0));
                // The page's "seq" goes into seq2, so the inherited seq field stays null for this
                // type; in the same way the tags go into dynamicTextTags2 and not dynamicTextTags.
                this.seq2 = jSONObject.optString("seq", null);
                this.lSrc = jSONObject.optString("lSrc", null);
                this.evtTitle = jSONObject.optString("evtTitle", null);
                this.evtMeta = Model.modelFromJsonString(EvtMeta.class, jSONObject.optString("evtMeta"));
                this.dynamicTextTags2 = Model.listFromJsonArray(DynamicTextTag.class, jSONObject.optJSONArray("dyTxts"));
                JSONArray jSONArray = jSONObject.getJSONArray("results");
                Log.verbose("Success on getting result; totalSize: ", this.totalSize);
                this.results = Model.listFromJsonArray(cls, jSONArray);
                // Attach the dynamic text map to every post's tags
                if (PostBase.class.isAssignableFrom(cls) && !CollectionUtils.isEmpty(this.dynamicTextTags2)) {
                    Map map = DynamicTextTag.toMap(this.dynamicTextTags2);
                    Iterator it = this.results.iterator();
                    while (it.hasNext()) {
                        PostBase postBase = (PostBase) it.next();
                        // Null posts and posts without tags are skipped.
                        if (!(postBase == null || postBase.tags == null)) {
                            postBase.tags.dynamicTextMap = map;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
                this.totalSize = Integer.valueOf(0);
                this.results = new ArrayList();
            }
        }
    }

    /**
     * Holds the parsed page; the no-argument constructor lets subclasses skip this parsing and
     * fill the fields themselves.
     */
    public static class ListResponse<T> {
        public List<DynamicTextTag> dynamicTextTags;
        public String seq = null;
        public Integer totalSize = null;
        public ArrayList<T> results = null;

        public ListResponse(Class<T> cls, String json) {
            try {
                JSONObject jSONObject = new JSONObject(json);
                this.totalSize = Integer.valueOf(jSONObject.optInt("totalSize", 0));
                this.seq = jSONObject.optString("seq", null);
                this.results = Model.listFromJsonArray(cls, jSONObject.getJSONArray("results"));
                // "dyTxts" is optional, and optJSONArray yields null when it is absent.
                this.dynamicTextTags = Model.listFromJsonArray(DynamicTextTag.class, jSONObject.optJSONArray("dyTxts"));
                // Attach the dynamic text map to every post's tags
                if (PostBase.class.isAssignableFrom(cls) && !CollectionUtils.isEmpty(this.dynamicTextTags)) {
                    Map map = DynamicTextTag.toMap(this.dynamicTextTags);
                    Iterator it = this.results.iterator();
                    while (it.hasNext()) {
                        PostBase postBase = (PostBase) it.next();
                        if (!(postBase == null || postBase.tags == null)) {
                            postBase.tags.dynamicTextMap = map;
                        }
                    }
                }
            } catch (Exception e) {
                // Only totalSize and results are reset; seq and any tags parsed before the failure
                // keep their values.
                Log.e(e);
                this.totalSize = Integer.valueOf(0);
                this.results = new ArrayList();
            }
        }

        /**
         * Leaves every field null; the subclass constructors call this one implicitly.
         */
        public ListResponse() {
        }
    }
}
