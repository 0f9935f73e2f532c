/*
 * Builds one paged request for the V2 template list from a TemplateQuery, runs it, and reports the
 * parsed TemplateRevisionResponse through the callback. The constructor fixes the page window,
 * buildRequest turns the window and the query into parameters, and run executes the request and
 * sends either the result or a TaskError to the callback. A non-OK status and any exception both
 * end in onError, and every callback call first checks that the callback is not null.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.NetRequest;

/**
 * Fetches one page of a template query with each template's metadata (the V2 template list).
 */
public class TemplateRevisionTask extends BaseNetworkTask {
    private final TemplateQuery query;
    private final int startIndex;
    private final int count;
    private final Callback callback;

    public TemplateRevisionTask(NetworkManager networkManager, TemplateQuery query, int start, int count, Callback callback) {
        this.query = query;
        // The server index is one-based.
        this.startIndex = start + 1;
        this.count = count;
        this.callback = callback;
    }

    public NetRequest buildRequest() {
        NetRequest request = new NetRequest(NetworkManager.getTemplatesV2Url());
        NetworkManager.addParamsWithLang(request);
        request.addParam("sindex", String.valueOf(startIndex));
        request.addParam("count", String.valueOf(count));
        // The order and category types are sent as their enum constant names.
        request.addParam("ordertype", query.getOrderType().name());
        request.addParam("categorytype", query.getCategoryType().name());
        // The collage type goes out only for COLLAGES queries, and within those the layout is left
        // out when it is NONE.
        if (query.getCategoryType() == CategoryType.COLLAGES) {
            request.addParam("collagetype", query.getCollageType().name());
            if (query.getLayoutType() != CollageLayoutType.NONE) {
                request.addParam("collagelayout", query.getLayoutType().name());
            }
        }
        request.addParam("appversion", DeviceInfo.getVersion());
        return request;
    }

    @Override
    public void onCancelled() {
        if (callback != null) {
            // The Void cancel value is always null.
            callback.onCancel(null);
        }
    }

    @Override
    public void run() {
        try {
            String body = execute(buildRequest());
            if (body == null) {
                return; // execute has already reported the error or the cancel
            }
            // Any exception in this block, including one from parsing the body, ends in onError
            // with the exception and no status.
            TemplateRevisionResponse response = new TemplateRevisionResponse(body);
            if (response.getStatus() != NetworkManager.ResponseStatus.OK) {
                onError(new TaskError(response.getStatus(), null));
            } else if (callback != null) {
                callback.onResult(response);
            }
        } catch (Exception e) {
            onError(new TaskError(null, e));
        }
    }

    @Override
    public void onError(TaskError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    public interface Callback extends TaskCallback<TemplateRevisionResponse, TaskError, Void> {
    }
}
