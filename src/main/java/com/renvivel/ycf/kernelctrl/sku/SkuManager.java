/*
 * Keeps an in-memory catalogue of SKU metadata grouped by type, filled from the network or from a
 * local database, and answers lookups that hide SKUs outside their start/end window. refresh()
 * registers each type from a status response or the cached type list. It then either rebuilds from
 * the database, when data is under a day old for the same locale, or queues a GetSkusTask whose
 * callback feeds applyMetadata(). applyMetadata() is the single writer of per-SKU state: group id
 * lists, SkuInfo objects, the key-to-id map, validity ranges and available ids. A shared
 * AtomicBoolean marks a request in flight so getInstance() does not wipe state mid-load, and
 * addLoadedId()/markGroupLoaded() count finished groups before queued callbacks run on the main
 * thread.
 */
package com.renvivel.ycf.kernelctrl.sku;

import android.support.v4.util.LongSparseArray;
import android.util.Pair;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.database.more.timestamp.SkuDao;
import com.renvivel.ycf.database.more.timestamp.SkuDetail;
import com.renvivel.ycf.database.more.timestamp.TypeTimestamp;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.LocaleHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetSkusResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetSkusTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceDataCenter;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Manages SKUs metadata.
 */
public class SkuManager {
    /**
     * The JVM initialises this holder class on first access from getInstance(), giving one lazily
     * created manager whose construction is thread-safe.
     */
    private static final class InstanceHolder {
        private static SkuManager instance = new SkuManager();
    }

    /**
     * Also seeds the metadata callback's retry budget, so a failed request is reissued up to this
     * many times.
     */
    public static int version = 2;
    public static String TAG = "SkuManager";
    public static final SkuDetail defaultSku = null;

    private List<String> skuIds = new ArrayList<String>();
    /**
     * Type list persisted by SkuCache and read once at construction; refresh() compares new lists
     * against it and replaces it when a response brings one.
     */
    private List<TypeTimestamp> cachedSkus = SkuCache.loadSkuTypes();
    /**
     * Per type, the ids of SKUs accepted by applyMetadata(); addLoadedId() compares against its
     * size to decide when a group is complete.
     */
    private Map<String, List<Long>> skuIdsByGroup = new HashMap<String, List<Long>>();
    private Map<String, LongSparseArray<SkuInfo>> skuInfoByGroup = new HashMap<String, LongSparseArray<SkuInfo>>();
    private boolean metadataChanged;

    private Map<String, List<Long>> availableIds = null;
    private Map<String, List<Long>> loadedIds = null;
    private List<String> loadedGroups = null;
    /**
     * A single map across all groups, so a key resolves to one id whichever group is later
     * queried; the latest applyMetadata() write for a key wins.
     */
    private Map<String, Long> idByKey = null;
    /**
     * Start and end times per SKU id, checked by isOutOfRange() on every lookup so entries expire
     * without a reload.
     */
    private LongSparseArray<Pair<Long, Long>> validityRanges = null;

    private boolean loadDone = false;

    private boolean changed = false;

    private JSONArray skuJson = null;

    public static SkuManager getInstance() {
        // When the locale saved with the SKU data differs from the current one, the device is
        // online and no request is running, the in-memory state is dropped so the next refresh
        // rebuilds it; the loading check keeps groups that a pending callback is about to fill.
        String current = LocaleHelper.getCurrentLocale();
        SkuManager instance = InstanceHolder.instance;
        if (!PreferenceHelper.getSkuLocale(Globals.getInstance(), "").equals(current) && NetworkManager.isNetworkAvailable() && !instance.loading.get()) {
            instance.clearCache();
        }
        return instance;
    }

    /**
     * Filters at read time, so ids that were valid when applied but have since passed their end
     * time are left out; an unknown group yields an empty list, not null.
     */
    public synchronized List<Long> getAvailableIds(String groupId) {
        List<Long> ret = new ArrayList<>();
        if (availableIds != null && availableIds.containsKey(groupId)) {
            List<Long> ids = availableIds.get(groupId);
            for (Long id : ids) {
                if (!isOutOfRange(id))
                    ret.add(id);
            }
        }
        return ret;
    }

    /**
     * Returns null for an unknown group, for an id the group lacks, or for an SKU outside its
     * validity window.
     */
    public synchronized SkuDetail getSkuInfo(String groupId, Long id) {
        SkuDetail ret = null;
        if (skuInfoByGroup.containsKey(groupId)) {
            SkuInfo info = skuInfoByGroup.get(groupId).get(id);
            if (info == null)
                return null;
            ret = info.getDetail();
            if (isOutOfRange(ret.getId())) {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * The key is resolved through the global idByKey map first, then the id is checked against the
     * given group.
     */
    public synchronized SkuDetail getSkuByKey(String groupId, String key) {
        Long id = idByKey != null ? idByKey.get(key) : null;
        return id != null ? getSkuInfo(groupId, id) : null;
    }

    /**
     * Unsynchronised; returns an empty string when the key is unknown, the group is unknown or the
     * SKU is out of range.
     */
    public String getSkuString(String groupId, String key, String attrName) {
        String ret = "";
        Long id = idByKey != null ? idByKey.get(key) : null;
        if (id == null)
            return ret;
        if (skuInfoByGroup.containsKey(groupId) && !isOutOfRange(id)) {
            ret = skuInfoByGroup.get(groupId).get(id).getAttribute(attrName);
        }
        return ret;
    }

    /**
     * Uses the same key-to-id resolution as getSkuString(), returning null instead of an empty
     * string when nothing matches.
     */
    public BestFaceDataCenter.LocalizedName getBestFaceData(String groupId, String bfId) {
        BestFaceDataCenter.LocalizedName data = null;
        Long id = idByKey != null ? idByKey.get(bfId) : null;
        if (id == null)
            return data;
        if (skuInfoByGroup.containsKey(groupId) && !isOutOfRange(id)) {
            data = skuInfoByGroup.get(groupId).get(id).getBestFaceData(bfId);
        }
        return data;
    }

    public interface Callback {
        void onReady();
    }

    private SkuManager() {
    }

    public synchronized void refresh(GetStatusResponse response) {
        String originLocale = PreferenceHelper.getSkuLocale(Globals.getInstance(), "");
        boolean firstLoad = false;
        if (originLocale == "") {
            firstLoad = true;
        }
        // changed is passed into GetSkusTask, so the request carries whether the locale differs
        // from the stored data.
        changed = !originLocale.equals(LocaleHelper.getCurrentLocale());
        if (NetworkManager.isNetworkAvailable()) {
            long lastUpdate = PreferenceHelper.getSkuUpdateTime(Globals.getInstance(), 0);
            // Data fetched within the last day for the same locale is served from the local database.
            if ((System.currentTimeMillis() - lastUpdate <= 24 * 60 * 60 * 1000) && !changed && cachedSkus != null) {
                loadFromCache(response);
                return;
            } else {
                // Stamped before the request is sent, so a second refresh within the day takes the
                // cache path unless onError() later resets the time to 0.
                PreferenceHelper.setSkuUpdateTime(Globals.getInstance(), System.currentTimeMillis());
            }
        }
        List<TypeTimestamp> skuList = null;
        if (response != null) {
            skuList = response.getSkuList();
        }
        // Without a response, skuList is null and isSkuListChanged() reports no change, so
        // refreshes without a response keep the existing state.
        metadataChanged = isSkuListChanged(skuList);
        boolean shouldForceReload = metadataChanged || changed;
        if (shouldForceReload) {
            clearCache();
        }
        // Falls back to the persisted type list so groups still get registered when no response
        // was given.
        if (skuList == null) {
            skuList = cachedSkus;
        }
        if (skuList != null) {
            for (int i = 0; i < skuList.size(); i++) {
                String type = skuList.get(i).getType();
                if (!skuIds.contains(type)) {
                    skuIds.add(type);
                }
                if (!skuIdsByGroup.containsKey(type)) {
                    skuIdsByGroup.put(type, new ArrayList<Long>());
                }
                if (!skuInfoByGroup.containsKey(type)) {
                    skuInfoByGroup.put(type, new LongSparseArray<SkuInfo>());
                }
            }
        }
        // Only a real response replaces the remembered type list; skuJson is written to SkuCache
        // in onResult(), so the persisted list changes only after metadata arrives.
        if (skuList != null && response != null) {
            skuJson = response.getSkuArray();
            cachedSkus = skuList;
        }
        if (firstLoad) {
            PreferenceHelper.setSkuLocale(Globals.getInstance(), LocaleHelper.getCurrentLocale());
        }
        // loading is set before queueing so getInstance() cannot clear state between now and the
        // callback.
        if (skuIds.size() > 0) {
            loading.set(true);
            requestMetadata(skuIds);
        }
    }

    private void requestMetadata(Collection<String> ids) {
        NetworkManager.getInstance().addTask(new GetSkusTask(ids, metadataChanged, changed, metadataCallback));
    }

    /**
     * Null input counts as unchanged. Same-length lists are compared by type: cached [A:5, B:7]
     * and new [B:7, A:9] differ because A's timestamp moves from 5 to 9; a type missing from the
     * new list gives null there and also counts as changed.
     */
    private boolean isSkuListChanged(List<TypeTimestamp> newSkuList) {
        boolean changed = false;
        if (newSkuList != null) {
            if (cachedSkus == null || cachedSkus.size() != newSkuList.size()) {
                changed = true;
            } else {
                Map<String, Long> oldInfos = new HashMap<String, Long>();
                Map<String, Long> newInfos = new HashMap<String, Long>();
                for (int i = 0; i < cachedSkus.size(); i++) {
                    TypeTimestamp newSku = newSkuList.get(i);
                    newInfos.put(newSku.getType(), newSku.getLastModified());
                    TypeTimestamp oldSku = cachedSkus.get(i);
                    oldInfos.put(oldSku.getType(), oldSku.getLastModified());
                }
                for (String key : oldInfos.keySet()) {
                    if (!oldInfos.get(key).equals(newInfos.get(key))) {
                        changed = true;
                        break;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Each SkuInfo is released before its map is cleared, and loadDone returns to false; idByKey
     * and validityRanges are not touched here.
     */
    private synchronized void clearCache() {
        if (skuIds != null)
            skuIds.clear();
        if (skuIdsByGroup != null)
            skuIdsByGroup.clear();
        if (skuInfoByGroup != null) {
            for (Map.Entry<String, LongSparseArray<SkuInfo>> group : skuInfoByGroup.entrySet()) {
                LongSparseArray<SkuInfo> groupSkus = group.getValue();
                for (int i = 0; i < groupSkus.size(); i++) {
                    SkuInfo info = groupSkus.get(groupSkus.keyAt(i));
                    info.release();
                }
            }
            skuInfoByGroup.clear();
        }
        if (availableIds != null)
            availableIds.clear();
        if (loadedIds != null)
            loadedIds.clear();
        if (loadedGroups != null)
            loadedGroups.clear();
        loadDone = false;
    }

    /**
     * SKUs outside their window at this moment are skipped, and so are types with no registered
     * group, so refresh() or loadFromCache() must register groups first.
     */
    private void applyMetadata(GetSkusResponse response) {
        final Collection<SkuDetail> skus = response.getSkus();
        final Map<Long, SkuDetail> subSkuMap = response.getSkuMap();
        for (SkuDetail sku : skus) {
            if (sku == null)
                continue;
            final long now = System.currentTimeMillis();
            final long startTime = sku.getStartTime();
            final long expireTime = sku.getEndTime();
            if (startTime > now || expireTime < now) {
                continue;
            }
            String groupId = sku.getType();
            long skuId = sku.getId();
            List<Long> ids = skuIdsByGroup.get(groupId);
            if (ids != null && !ids.contains(skuId))
                ids.add(skuId);
            LongSparseArray<SkuInfo> skusOfGroup = skuInfoByGroup.get(groupId);
            // An id already present in the group is left as is, so reapplying the same response
            // does not duplicate SkuInfo or available-id entries.
            if (skusOfGroup != null && skusOfGroup.get(skuId) == null) {
                if (idByKey == null) {
                    idByKey = new HashMap<String, Long>();
                }
                idByKey.put(sku.getKey(), skuId);
                if (validityRanges == null) {
                    validityRanges = new LongSparseArray<Pair<Long, Long>>();
                }
                validityRanges.put(sku.getId(), Pair.create(sku.getStartTime(), sku.getEndTime()));
                // The SkuInfo receives whether the response's sub-SKU map holds this id, along
                // with that entry.
                skusOfGroup.put(skuId, new SkuInfo(sku, subSkuMap.containsKey(skuId), subSkuMap.get(skuId)));
                addAvailableId(groupId, skuId);
            }
        }
    }

    /**
     * An id with no stored range counts as out of range. With range (1000, 2000), now = 1500 gives
     * false, while now = 2500 or 500 gives true.
     */
    private boolean isOutOfRange(long skuId) {
        long now = System.currentTimeMillis();
        Pair<Long, Long> range = validityRanges.get(skuId);
        if (range != null)
            return range.first > now || range.second < now;
        return true;
    }

    /**
     * Rebuilds state without the network: registers each cached type, asks SkuDao for that type's
     * SKUs valid at now, and applies them as one synthetic response; no request is queued and
     * loading is not changed.
     */
    private void loadFromCache(GetStatusResponse response) {
        List<TypeTimestamp> types = cachedSkus;
        if (types != null) {
            for (int i = 0; i < types.size(); i++) {
                String type = types.get(i).getType();
                if (!skuIds.contains(type)) {
                    skuIds.add(type);
                }
                if (!skuIdsByGroup.containsKey(type)) {
                    skuIdsByGroup.put(type, new ArrayList<Long>());
                }
                if (!skuInfoByGroup.containsKey(type)) {
                    skuInfoByGroup.put(type, new LongSparseArray<SkuInfo>());
                }
            }
        }
        SkuDao skuDao = MoreDatabaseProvider.getSkuDao();
        if (skuDao != null && types != null) {
            long now = System.currentTimeMillis();
            List<SkuDetail> ret = new ArrayList<>();
            for (String skuId : skuIds) {
                Collection<SkuDetail> details = skuDao.getSkus(skuId, now);
                if (details != null) {
                    ret.addAll(details);
                }
            }
            GetSkusResponse skuResp = new GetSkusResponse();
            skuResp.setSkus(ret);
            applyMetadata(skuResp);
        }
    }

    /**
     * Callbacks waiting for every group to finish loading; dispatchPending() runs them but leaves
     * them in the queue.
     */
    private LinkedBlockingQueue<Callback> pendingCallbacks = new LinkedBlockingQueue<SkuManager.Callback>();

    synchronized void addAvailableId(String groupId, long skuId) {
        if (availableIds == null) {
            availableIds = new HashMap<String, List<Long>>();
        }
        if (!availableIds.containsKey(groupId)) {
            availableIds.put(groupId, new ArrayList<Long>());
        }
        availableIds.get(groupId).add(skuId);
    }

    /**
     * Called for each loaded SKU. When a group's loaded count reaches its id count, as with the
     * third id of a 3-id group, the group is marked loaded; only sizes are compared, so a repeated
     * id also counts.
     */
    synchronized void addLoadedId(String groupId, long skuId) {
        if (loadedIds == null) {
            loadedIds = new HashMap<String, List<Long>>();
        }
        if (!loadedIds.containsKey(groupId)) {
            loadedIds.put(groupId, new ArrayList<Long>());
        }
        List<Long> ids = loadedIds.get(groupId);
        ids.add(skuId);
        List<Long> group = skuIdsByGroup.get(groupId);
        if (group != null && group.size() == ids.size())
            markGroupLoaded(groupId);
    }

    /**
     * Completion is counted: with two registered types, the second markGroupLoaded() call sets
     * loadDone and dispatches.
     */
    synchronized void markGroupLoaded(String groupId) {
        if (loadedGroups == null) {
            loadedGroups = new ArrayList<String>();
        }
        loadedGroups.add(groupId);
        if (skuIds.size() == loadedGroups.size()) {
            loadDone = true;
            dispatchPending();
        }
    }

    /**
     * Posts one runnable to the main thread that calls onReady() on each queued callback; with an
     * empty queue nothing is posted.
     */
    private synchronized void dispatchPending() {
        if (pendingCallbacks.size() > 0) {
            Globals.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (Callback callback : pendingCallbacks) {
                        callback.onReady();
                    }
                }
            });
        }
    }

    /**
     * True from queueing a GetSkusTask until onResult() or the final onError() branch;
     * getInstance() reads it.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    private GetSkusTask.Callback metadataCallback = new GetSkusTask.Callback() {
        // One counter for this single callback instance, shared by every request the manager
        // makes.
        private int retryCount = version;

        @Override
        public void onCancel(Void result) {
        }

        @Override
        public void onError(TaskError reason) {
            Log.e("BC_LOG", "get sku metadata error : " + reason.getException());
            // Reissues the request for the current types while budget remains; with version 2, a
            // request can fail three times before the fallback below.
            if (retryCount > 0) {
                retryCount--;
                requestMetadata(skuIds);
            } else {
                // Offline: fall back to the SKUs stored in the local database.
                if (!NetworkManager.isNetworkAvailable()) {
                    SkuDao skuDao = MoreDatabaseProvider.getSkuDao();
                    long now = System.currentTimeMillis();
                    List<SkuDetail> ret = new ArrayList<>();
                    for (String skuId : skuIds) {
                        Collection<SkuDetail> details = skuDao.getSkus(skuId, now);
                        if (details != null) {
                            ret.addAll(details);
                        }
                    }
                    GetSkusResponse skuResp = new GetSkusResponse();
                    skuResp.setSkus(ret);
                    applyMetadata(skuResp);
                    loading.set(false);
                } else {
                    // Resetting the update time to 0 makes the next online refresh skip the
                    // one-day cache window and fetch again.
                    PreferenceHelper.setSkuUpdateTime(Globals.getInstance(), 0);
                    loading.set(false);
                }
            }
        }

        @Override
        public void onResult(GetSkusResponse result) {
            // Saving the current locale first means a later getInstance() sees a match and no
            // longer clears state.
            PreferenceHelper.setSkuLocale(Globals.getInstance(), LocaleHelper.getCurrentLocale());
            SkuCache.saveSkuTypes(skuJson);
            applyMetadata(result);
            loading.set(false);
        }

    };

}
