/*
 * Fetches a page of notices by index, using NoticeDao as a cache, and reports a NoticeListResponse
 * to a TemplatesCallback. run first scans the cache from startIndex. If the cache covers the page,
 * or reaches maxIndex, run answers at once. Otherwise it records the first uncached index and the
 * missing count in currentIndex and remaining, which createRequest then sends. On an OK reply, run
 * writes the new notices back to the DAO before delivering them.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.torletro.roma.loader.TemplateLoader;
import com.google.common.base.Joiner;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.database.more.notice.NoticeItem;
import com.renvivel.ycf.database.more.notice.NoticeDao;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads notices for indices [startIndex, startIndex + count). It serves them from NoticeDao when the
 * cache covers the range, otherwise it fetches only the uncached tail and stores it.
 */
public class GetTemplatesTask extends BaseNetworkTask
{
    private final Date date;
    private final int startIndex;
    /**
     * Set only in run, just before createRequest. Calling createRequest on its own sends the int
     * default of 0 for both sindex and count.
     */
    private int currentIndex;
    private final int count;
    private int remaining;
    private final boolean localOnly;
    private final TemplatesCallback callback;
    /**
     * The highest valid index. Reaching it in the cache counts as a full page, even when fewer
     * than count notices were found.
     */
    private final long maxIndex;

    public GetTemplatesTask(Date date, int startIndex, int count, boolean localOnly, long maxIndex, TemplatesCallback callback)
    {
        this.date = date;
        this.startIndex = startIndex;
        this.count = count;
        this.localOnly = localOnly;
        this.callback = callback;
        this.maxIndex = maxIndex;
    }

    public String getUrl()
    {
        return NetworkManager.getTemplatesUrl();
    }

    public NetRequest createRequest()
    {
        final NetRequest request = new NetRequest(getUrl());
        NetworkManager.addCommonParams(request);
        request.addParam("sdate", NetworkManager.dateFormat.format(date));
        request.addParam("sindex", String.valueOf(currentIndex));
        request.addParam("count", String.valueOf(remaining));
        // Declares one type/version pair per template kind: effects 6.0, frames 8.0, collages 6.0,
        // imageChefs from TemplateLoader.getFormatVersion(), and bubbleText 1.0.
        JSONArray templateVer = new JSONArray();
        try {
            JSONObject effectsVer = new JSONObject();
            effectsVer.accumulate("type", "effects");
            effectsVer.accumulate("ver", 6.0F);
            templateVer.put(effectsVer);

            String FRAME_VERSION_CHANGED_BY_EFFECTS = "frames";
            JSONObject frameVer = new JSONObject();
            frameVer.accumulate("type", FRAME_VERSION_CHANGED_BY_EFFECTS);
            frameVer.accumulate("ver", 8.0F);
            templateVer.put(frameVer);

            JSONObject collageVer = new JSONObject();
            collageVer.accumulate("type", "collages");
            collageVer.accumulate("ver", 6.0F);
            templateVer.put(collageVer);

            JSONObject imageChefVer = new JSONObject();
            imageChefVer.accumulate("type", "imageChefs");
            imageChefVer.accumulate("ver", TemplateLoader.getFormatVersion());
            templateVer.put(imageChefVer);

            JSONObject bubbleTextVer = new JSONObject();
            bubbleTextVer.accumulate("type", "bubbleText");
            bubbleTextVer.accumulate("ver", 1.0f);
            templateVer.put(bubbleTextVer);

            request.addParam("templateVer",  templateVer.toString());
        } catch (JSONException e) {
            // On a JSON error the request is still returned, just without the templateVer
            // parameter.
            Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("add template error", e)));
        }
        return request;
    }

    @Override
    public void onCancelled()
    {
        if (callback != null) {
            callback.onCancel(null);
        }
    }

    @Override
    public void run()
    {
        Log.debug("BC_LOG","run");
        // The exclusive end of the requested range.
        final int endIndex = startIndex + count;
        int lastIndex = startIndex;
        final NoticeDao noticeDao = MoreDatabaseProvider.getTagDao();
        final Collection<NoticeItem> cachedNotices = new ArrayList<NoticeItem>();
        // Serve the request from the local cache when it already holds the whole range
        if (!localOnly && NetworkManager.isNoticeCacheValid()) {
            // Reads consecutive indexes and stops at the first gap, so lastIndex ends on the first
            // uncached index.
            for (int i = 0; i < count; i++) {
                final NoticeItem notice = noticeDao.getItem(lastIndex);
                if (notice == null)
                    break;
                cachedNotices.add(notice);
                lastIndex++;
            }
            // Example: startIndex 0, count 20, maxIndex 9 and indexes 0 to 9 cached gives
            // lastIndex 10, which equals maxIndex + 1. The ten cached notices are then returned
            // without a request.
            if (lastIndex == endIndex || lastIndex == maxIndex + 1) {
                final NoticeListResponse response = new NoticeListResponse();
                response.notices = cachedNotices;
                callback.onResult(response);
                return;
            }
        }
        try {
            try {
                // Example: startIndex 10 and count 5 with indexes 10 to 12 cached gives sindex 13
                // and count 2. When localOnly is set, the cache scan is skipped and the whole
                // range is requested.
                currentIndex = lastIndex;
                remaining = endIndex - lastIndex;
                final NetRequest request = createRequest();
                String content = execute(request);
                if (content == null) {
                    return;
                }
                // The cached notices are handed to the response together with the fetched body.
                final NoticeListResponse response = new NoticeListResponse(content, cachedNotices);
                NetworkManager.ResponseStatus responseStatus = response.getStatus();
                if (responseStatus != NetworkManager.ResponseStatus.OK) {
                    Log.error("BC_LOG","call mCallback.error");
                    onError(new TaskError(responseStatus, null));
                } else {
                    Log.debug("BC_LOG","call mCallback.complete()");
                    // With localOnly set, the whole table is cleared before the fresh notices are
                    // written.
                    if (localOnly)
                        noticeDao.deleteAll();

                    // Store only the items that were not already cached
                    int index = startIndex;
                    for (NoticeItem notice : response.getNotices()) {
                        // Positions are counted from startIndex, so the first notice in the
                        // response is treated as index startIndex. In the earlier example, only
                        // the notices at indexes 13 and 14 are written.
                        if (index >= lastIndex)
                            noticeDao.putItem(index, notice);
                        index++;
                    }
                    deliverResult(response);
                }
            } catch (Exception e) {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
                onError(new TaskError(null,e));
            }
        } finally {
            Log.debug("BC_LOG","finally");
        }
    }

    @Override
    public void onError(TaskError err)
    {
        callback.onError(err);
    }

    private void deliverResult(final NoticeListResponse response)
    {
        if (callback != null)
            callback.onResult(response);
    }

    public interface TemplatesCallback extends TaskCallback<NoticeListResponse, TaskError, Void> {
    }
}
