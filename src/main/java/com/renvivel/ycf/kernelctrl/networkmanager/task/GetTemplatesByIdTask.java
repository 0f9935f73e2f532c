/*
 * Returns template records for a set of ids, reading the local template database first and
 * fetching only the ids it lacks in one POST. run splits the ids into stored records and pending
 * ids, and finishes at once when nothing is pending. Otherwise it sends pendingTids through
 * buildRequest and execute. Fetched records are inserted into the database and combined with the
 * stored ones before the callback's onResult; failures reach onError and cancellation reaches
 * onCancel.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class GetTemplatesByIdTask extends BaseNetworkTask {

    private final Collection<Long> tids;
    private final Callback callback;
    /**
     * Set at the start of run and read by buildRequest, so calling buildRequest first throws a
     * NullPointerException inside joinIds.
     */
    private List<Long> pendingTids;

    public GetTemplatesByIdTask(Collection<Long> tids, Callback callback) {
        this.tids = tids;
        this.callback = callback;
    }

    public String getUrl() {
        return NetworkManager.getTemplatesByIdUrl();
    }

    public NetRequest buildRequest() {
        NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);

        String ids = IdListUtils.joinIds(pendingTids);
        request.addParam("tids", ids);
        request.addParam("lang", DeviceInfo.getLocale());

        return request;
    }

    @Override
    public void onCancelled() {
        if (callback != null) {
            callback.onCancel(null);
        }
    }

    @Override
    public void run() {
        Log.debug("BC_LOG", "run");
        TemplateListResponse response;
        List<StickerRecord> cacheItems;
        StickerRecord dbItem;
        TemplateMetadataDao dao = MoreDatabaseProvider.getTemplateMetadataDao();
        cacheItems = new ArrayList<StickerRecord>();
        dbItem = null;
        pendingTids = new ArrayList<Long>();

        for (Long tid : tids) {
            // Unlike GetCategoryTask, any stored record counts as a hit here, whatever its
            // version.
            dbItem = dao.queryByTemplateId(tid);

            if (dbItem == null) {
                Log.debug("BC_LOG", "pendingRequestTids add tid = " + tid);
                pendingTids.add(tid);

            } else {
                Log.debug("BC_LOG", "cacheItems add tid = " + tid);
                cacheItems.add(dbItem);
            }
        }

        // An empty tids collection also ends up here and completes with an empty list, without
        // sending a request.
        if (pendingTids.size() == 0) {// get all from cache
            response = new TemplateListResponse();
            response.templates = cacheItems;
            this.notifyComplete(response);
            return;
        }

        NetRequest request = null;
        try {
            request = buildRequest();

            String json = this.execute(request);
            // Null means execute has already reported a cancellation through onCancel or a failure
            // through onError.
            if (json == null) {
                return;
            }

            // This constructor keeps server order and adds a null for each entry that fails to
            // parse.
            response = new TemplateListResponse(json);
            NetworkManager.ResponseStatus status = response.getStatus();
            if (status != NetworkManager.ResponseStatus.OK) {
                Log.error("BC_LOG", "call mCallback.error");
                this.onError(new TaskError(status, null));

            } else {
                Log.debug("BC_LOG", "call mCallback.complete()");
                for (StickerRecord TemplateItem : response.templates) {
                    dao.insert(TemplateItem);// no duplicate
                }
                // Fetched records come first and stored ones after, so the result does not follow
                // the order of tids; for example, tids [1, 2] with only 1 stored yields [2, 1].
                response.templates.addAll(cacheItems);// combine cacheItems
                this.notifyComplete(response);
            }

        } catch (Exception e) {
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
            this.onError(new TaskError(null, e));

        } finally {
            Log.debug("BC_LOG", "finally");
        }
    }

    @Override
    public void onError(TaskError error) {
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
