/*
 * Supplies CollageCategory metadata for a list of category entries. It serves them from the local
 * metadata store when every stored copy matches its entry's version, and otherwise asks the server
 * for the rest. run sorts entries into up-to-date cached ones and stale stored ones, then fills
 * the categoryIds field that buildRequest reads so that only uncached IDs are sent. The resulting
 * CategoryListResponse merges cached copies with server results in request order. Successful
 * results are written to CategoryMetadataDao and TemplateCategoryDb before the callback receives
 * them.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.category.CategoryMetadataDao;
import com.renvivel.ycf.database.more.category.CollageCategory;
import com.renvivel.ycf.database.more.template.TemplateCategoryDb;
import com.renvivel.ycf.kernelctrl.TemplateCategoryCache;
import com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.widgetpool.panel.framepanel.FrameRepository;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches category metadata, using the local database where it is up to date.
 */
public class GetCategoryMetadataTask extends BaseNetworkTask {


    /**
     * Filled by run just before buildRequest reads it. While it is still null, the request sends
     * an empty "categoryIds" value.
     */
    private List<Long> categoryIds;


    public interface Callback extends TaskCallback<CategoryListResponse, TaskError, Void> {

    }

    private final Callback callback;


    private final List<TemplateCategoryCache.CategoryEntry> categoryInfos;
    /**
     * When true, no stored copy counts as current, so every stored category is fetched again and
     * updated.
     */
    private final boolean forceRefresh;


    public GetCategoryMetadataTask(List<TemplateCategoryCache.CategoryEntry> categoryInfos, boolean forceRefresh, Callback callback) {


        this.categoryInfos = categoryInfos;
        this.forceRefresh = forceRefresh;
        this.callback = callback;
    }

    public String getUrl() {
        return NetworkManager.getCategoryUrl();
    }

    public NetRequest buildRequest() {
        NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);

        request.addParam("categoryIds", categoryIds != null ? IdListUtils.joinIds(categoryIds) : "");
        request.addParam("lang", DeviceInfo.getLocale());

        return request;
    }

    @Override
    public void onCancelled() {
        if (callback != null) {
            callback.onCancel(null);
        }
    }

    private void onSuccess(CategoryListResponse result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public void onError(TaskError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    @Override
    public void run() {
        Log.debug("BC_LOG", "run");
        String responseStr;


        final CategoryMetadataDao metadataDao = MoreDatabaseProvider.getCategoryMetadataDao();

        List<CollageCategory> cached = new ArrayList<CollageCategory>();
        List<Long> ids = new ArrayList<Long>();

        // cached, ids and cachedMap hold the same up-to-date categories, as a list, an ID list and
        // an ID lookup respectively.
        Map<Long, CollageCategory> cachedMap = new HashMap<Long, CollageCategory>();


        // Categories stored locally whose data must be refreshed
        List<Long> reQueryCategoryIds = new ArrayList<Long>();

        if (NetworkManager.isCacheEnabled()) {

            for (int i = 0, size = categoryInfos.size(); i < size; i++) {

                TemplateCategoryCache.CategoryEntry categoryEntry = categoryInfos.get(i);
                CollageCategory category = metadataDao.findByCategoryId(categoryEntry.itemId);
                // A stored copy is used only when its lastModified equals the entry's version and
                // forceRefresh is false. Any other stored copy is marked for refetch, and an ID
                // with nothing stored goes into neither list.
                if (category != null && category.getLastModified() == categoryEntry.version && !forceRefresh) {
                    cached.add(category);
                    ids.add(categoryEntry.itemId);
                    cachedMap.put(categoryEntry.itemId, category);
                } else if (category != null) {
                    reQueryCategoryIds.add(categoryEntry.itemId);
                }

            }

            // When every entry was current, the reply is built locally and no request is made.
            if (ids.size() == categoryInfos.size()) {
                CategoryListResponse response = new CategoryListResponse();
                response.categories = cached;
                onSuccess(response);
                return;
            }
        }

        // ------------------------------------------------------------------------------
        // Not everything is cached, query server
        // ------------------------------------------------------------------------------


        List<Long> requestedIds;
        if (categoryInfos != null && categoryInfos.size() > 0) {
            categoryIds = new ArrayList<Long>();

            requestedIds = new ArrayList<Long>();


            {
                for (int i = 0; i < categoryInfos.size(); i++) {
                    TemplateCategoryCache.CategoryEntry categoryEntry = categoryInfos.get(i);
                    requestedIds.add(categoryEntry.itemId);
                    // The request carries only IDs missing from the cache, while requestedIds
                    // keeps all of them so the response covers every entry. For example, entries A
                    // (stored, same version), B (stored, older) and C (not stored) give
                    // categoryIds [B, C] and requestedIds [A, B, C].
                    if (!ids.contains(categoryEntry.itemId)) {
                        categoryIds.add(categoryEntry.itemId);
                    }
                }
            }


        } else {
            onError(new TaskError(NetworkManager.ResponseStatus.ERROR, new Exception("category Id list is empty, abort GetCategoryTask")));
            return;
        }

        try {
            String lang = FrameRepository.getLanguageCode();

            NetRequest request = buildRequest();

            responseStr = execute(request);
            // A null response ends run without calling the callback.
            if (responseStr == null) {
                return;
            }

            CategoryListResponse response = new CategoryListResponse(responseStr, cachedMap, requestedIds);
            NetworkManager.ResponseStatus status = response.getStatus();

            // A non-OK status goes straight to onError, without trying a backup URL.
            if (status != NetworkManager.ResponseStatus.OK) {

                Log.error("BC_LOG", "call mCallback.error");
                onError(new TaskError(status, null));
            } else {
                Log.debug("BC_LOG", "call mCallback.complete()");

                List<CollageCategory> categories = response.getCategories();
                for (int i = 0; i < categories.size(); i++) {
                    CollageCategory category = categories.get(i);

                    // Slots are null for IDs found neither in the cache nor in the reply, so they
                    // are skipped. Continuing the example, B is marked selected and updated, while
                    // A and C go through insertIfAbsent.
                    if (category != null) {
                        if (reQueryCategoryIds.contains(category.getCategoryId())) {

                            // Existing category: mark it selected and update the stored copy
                            category.setSelected(true);
                            metadataDao.update(category);

                        } else {
                            metadataDao.insertIfAbsent(category.getCategoryId(), category);
                        }
                    }
                }

                // The whole list, nulls included, is stored in request order under the language
                // code read before the request.
                TemplateCategoryDb.getInstance().insertCategoriesForLang(categories, lang);

                onSuccess(response);

            }
        } catch (Exception e) {
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
            // Any exception, including a parse failure or an unknown status string, becomes a
            // TaskError that carries the exception and no status.
            onError(new TaskError(null, e));
        } finally {
            Log.debug("BC_LOG", "finally");
        }

    }


}
