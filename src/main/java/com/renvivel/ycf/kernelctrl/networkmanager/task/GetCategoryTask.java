/*
 * Resolves a list of template categories to template records, serving them from the local template
 * database when it can and fetching the rest in one POST. Each category's startId is used as the
 * template id, and its endId is compared with the stored record's version. run sorts the
 * categories into cache hits, stale records and unknown ids, then buildRequest sends every id that
 * was not served from cache. The parsed reply is merged with the cached records in category order,
 * written back to the database and handed to the callback through onResult or onError.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.kernelctrl.TemplateCategoryCache.CategoryItem;
import com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetCategoryTask extends BaseNetworkTask {

    private final List<CategoryItem> categories;
    private final Callback callback;
    /**
     * Set by run before buildRequest reads it; calling buildRequest earlier on a fresh task throws
     * a NullPointerException inside joinIds.
     */
    private List<Long> missingIds;

    public GetCategoryTask(List<CategoryItem> categories, Callback callback) {
        this.categories = categories;
        this.callback = callback;
    }

    public String getUrl() {
        return NetworkManager.getTemplatesByIdUrl();
    }

    public NetRequest buildRequest() {
        NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);

        String ids = IdListUtils.joinIds(missingIds);
        // Only the ids missing from the cache are sent; cache hits are filled in afterwards from
        // cacheItemMap.
        request.addParam("tids", ids);
        request.addParam("lang", DeviceInfo.getLocale());

        return request;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void run() {
        Log.debug("BC_LOG", "run");

        int len;
        TemplateMetadataDao dao = MoreDatabaseProvider.getTemplateMetadataDao();
        List<StickerRecord> cacheItems = new ArrayList<StickerRecord>();
        List<Long> cacheTids = new ArrayList<Long>();
        Map<Long, StickerRecord> cacheItemMap = new HashMap<Long, StickerRecord>();
        List<Long> needUpdateTids = new ArrayList<Long>();

        // check database if need category API
        if (NetworkManager.isTemplateCacheEnabled()) {
            len = categories.size();
            for (int i = 0; i < len; i++) {
                CategoryItem category = categories.get(i);
                long startTid = category.startId;
                long endTid = category.endId;
                // check if hit
                StickerRecord record = dao.queryByTemplateId(startTid);
                if (record != null) {
                    // A record counts as current only when its version equals endId. For startId
                    // 10 and endId 3, a stored version of 3 is a hit and version 2 marks id 10 for
                    // update, while no record at all leaves the id for the request.
                    if (record.getVersion() == endTid) {// hit and same
                        cacheItems.add(record);
                        cacheTids.add(startTid);
                        cacheItemMap.put(startTid, record);
                    } else {// but need update
                        needUpdateTids.add(startTid);
                    }
                }
            }

            // The task finishes without any network call only when every category was a hit.
            if (cacheTids.size() == categories.size()) {
                // get all from cache no need to call category API
                TemplateListResponse response = new TemplateListResponse();
                response.templates = cacheItems;
                notifyComplete(response);
                return;
            }
        }

        if (categories != null && categories.size() > 0) {
            // Stale ids are also absent from cacheTids, so they are requested again along with the
            // unknown ones.
            missingIds = new ArrayList<Long>();
            List<Long> allTids = new ArrayList<Long>();

            len = categories.size();
            for (int i = 0; i < len; i++) {
                CategoryItem category = categories.get(i);
                long startTid = category.startId;

                allTids.add(startTid);
                if (!cacheTids.contains(startTid)) {// not in cache then prepare to send in API trigger
                    missingIds.add(startTid);
                }
            }

            NetRequest request = null;
            try {
                request = buildRequest();

                String json = this.execute(request);
                // Null means execute already called onCancelled or onError; onCancelled is empty
                // in this class, so a cancelled run ends without any callback.
                if (json == null) {
                    return;
                }

                // allTids keeps category order so the response list lines up with the categories,
                // and cached records take precedence over fetched ones.
                TemplateListResponse response = new TemplateListResponse(json, cacheItemMap, allTids);
                NetworkManager.ResponseStatus status = response.getStatus();
                if (status != NetworkManager.ResponseStatus.OK) {
                    Log.error("BC_LOG", "call mCallback.error");
                    this.onError(new TaskError(status, null));

                } else {
                    Log.debug("BC_LOG", "call mCallback.complete()");
                    // Null entries stand for ids the reply did not supply or that failed to parse,
                    // and they are skipped. Records taken from cacheItemMap also reach the insert
                    // branch, since they are never in needUpdateTids.
                    for (StickerRecord TemplateItem : response.getTemplates()) {
                        if (TemplateItem == null) {
                            continue;
                        }
                        if (needUpdateTids.contains(TemplateItem.getTemplateId())) {// need update data
                            // Stale records are flagged as updated and go through updateJsonString
                            // rather than insert.
                            TemplateItem.setUpdated(true);
                            dao.updateJsonString(TemplateItem);

                        } else {
                            dao.insert(TemplateItem);
                        }
                    }
                    this.notifyComplete(response);
                }

            } catch (Exception e) {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
                this.onError(new TaskError(null, e));

            } finally {
                Log.debug("BC_LOG", "finally");
            }

        } else {
            // An empty category list is reported with an ERROR status and never contacts the
            // server.
            this.onError(new TaskError(NetworkManager.ResponseStatus.ERROR, new Exception("category Id list is empty, abort GetCategoryTask")));
        }
    }

    @Override
    public void onError(TaskError error) {
        // With a null callback, errors are dropped.
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void notifyComplete(TemplateListResponse response) {
        if (callback != null) {
            callback.onResult(response);
        }
    }

    public interface Callback extends TaskCallback<TemplateListResponse, TaskError, Void> {
    }
}
