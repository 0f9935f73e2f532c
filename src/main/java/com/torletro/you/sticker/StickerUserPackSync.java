/*
 * Keeps the user's sticker packs in step with the server. When the device locale differs from the
 * saved one, it first reports the new language. After that, or when the session says a sync is
 * due, it pages through the user's pack list 200 entries at a time. Each page is followed by a
 * request for that page's pack details, and the next page is requested only after those details
 * arrive. The fields userPacks, packInfos and callback are shared across this whole chain and
 * reset by startQueryPacks. The final short page saves the sorted pack ids to the session and
 * hands every collected pack detail to the callback, while any error ends the chain with
 * onFailure.
 */
package com.torletro.you.sticker;

import android.util.Log;

import com.torletro.you.AppSession;
import com.torletro.you.MessageManager;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendGroupService;
import com.torletro.you.friends.FriendManager;
import com.pf.common.PfCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class StickerUserPackSync {
    private static final String logTag = StickerUserPackSync.class.getSimpleName();
    private FriendManager packRequest;
    /**
     * Every pack entry from every page, in arrival order until saveSortedPacks sorts it; emptied
     * at the start of each query.
     */
    private List<Request> userPacks;
    /**
     * Pack details gathered across pages and passed to onLoaded once the last page's details
     * arrive.
     */
    private List<StickerPackObj> packInfos;
    /**
     * Receiver for the outcome of the current query; it may be null, in which case results and
     * failures go nowhere.
     */
    private SyncCallback callback;

    public interface SyncCallback {
        void onLoaded(List<StickerPackObj> pack);
        void onFailure();
    }

    public void startSync() {
        // Passes a null callback, so this run updates the session and pack rows but reports
        // neither success nor failure.
        syncUserPacks(getPackRequest(), null);
    }

    /**
     * Runs only when checkLocaleChanged reports a new locale, otherwise nothing is queried; the
     * pack query starts after the language update whether that update succeeded or failed.
     */
    public void refreshPacks(FriendManager req, final SyncCallback callback) {
        if (checkLocaleChanged()) {
            AppSession session = AppSession.getInstance();
            String userId = session.getUserId();
            FriendManager.updateLanguage(session.getMessenger(PfCommon.getContext()), userId, new FriendManager.CommandCallback() {
                @Override
                public void onSuccess() {
                    startQueryPacks(callback);
                }

                @Override
                public void onFailure() {
                    startQueryPacks(callback);
                }
            });
        }
    }

    public void syncUserPacks(FriendManager req, final SyncCallback callback) {
        Log.d(logTag, "[syncUserPack] start");
        // Kept so getPackRequest reuses it for every page and detail request in the chain.
        this.packRequest = req;

        if (checkLocaleChanged()) {
            AppSession session = AppSession.getInstance();
            String userId = session.getUserId();
            FriendManager.updateLanguage(session.getMessenger(PfCommon.getContext()), userId, new FriendManager.CommandCallback() {
                @Override
                public void onSuccess() {
                    startQueryPacks(callback);
                }

                @Override
                public void onFailure() {
                    startQueryPacks(callback);
                }
            });
        } else if (AppSession.getInstance().needsStickerSync()) {
            startQueryPacks(callback);
        }
    }

    /**
     * On a change it also stores the current locale, so a second call returns false; an empty
     * saved code counts as no change and stays empty, e.g. saved "en_US" with default "fr_FR"
     * stores "fr_FR" and returns true.
     */
    private boolean checkLocaleChanged() {
        AppSession session = AppSession.getInstance();
        String savedLocale = session.getLanguageCode();
        String currentLocale = Locale.getDefault().toString();
        // Save the new languageCode value to AppSession
        if (!savedLocale.isEmpty() && !savedLocale.equals(currentLocale)) {
            session.setLanguageCode(currentLocale);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Creates a FriendManager lazily when none was given, so startSync works without one.
     */
    private FriendManager getPackRequest() {
        if (packRequest == null)
            packRequest = new FriendManager();

        return packRequest;
    }

    private void startQueryPacks(SyncCallback callback) {
        // Fresh lists so a repeated sync does not append to the results of an earlier one.
        this.userPacks = new ArrayList<>();
        this.packInfos = new ArrayList<>();
        this.callback = callback;

        // get new pack info from server, starting with the first page
        queryUserPackPage(1);
    }

    /**
     * Asks for one page of 200 pack entries; the callback remembers indx so the next page number
     * can be derived once that page's details load.
     */
    private void queryUserPackPage(int indx) {
        Log.d(logTag, "[queryStickerUserPackList] indxe=" + indx);
        StickerUserPackListCallback callback = new StickerUserPackListCallback(indx);
        FriendGroupService.queryStickerUserPackList(
                getPackRequest(), AppSession.requestExecutor, indx, 200, callback, callback).execute();
    }

    private void queryPackInfo(Integer indx, List<Request> pageRequests) {
        Log.d(logTag, "[queryStickerPackInfo] start");
        StickerPackInfoCallback callback = new StickerPackInfoCallback(indx);

        FriendGroupService.queryStickerPackInfo(
                getPackRequest(), AppSession.requestExecutor, pageRequests, callback, callback).execute();
    }

    private void notifyPacksLoaded(List<StickerPackObj> packObjs) {
        if (callback != null) {
            callback.onLoaded(packObjs);
        }
    }

    private void notifyFailed() {
        if (callback != null) {
            callback.onFailure();
        }
    }

    private class StickerUserPackListCallback implements FriendCallbacks.ResultCallback<List<Request>>, FriendCallbacks.ErrorCallback
    {
        private int index = 1;

        public StickerUserPackListCallback(int index) {
            this.index = index;
        }

        @Override
        public void onResult(List<Request> value) {
            Log.d(logTag, "[StickerUserPackListCallback] onComplete");
            userPacks.addAll(value);
            // A full page means more may follow, so the details request carries the page index and
            // its callback then asks for index + 1; a shorter page is the last, e.g. 450 packs
            // arrive as 200, 200, 50 and only the 50-entry page passes null, and with an exact
            // multiple of 200 an empty final page ends the chain.
            if (value.size() == 200) {
                queryPackInfo(index, value);
            }
            else {
                queryPackInfo(null, value);
                // Sorted ids are saved as soon as the last list page arrives, before its pack
                // details return and even if that details request later fails.
                saveSortedPacks(userPacks);
            }
        }

        @Override
        public void onError(String error) {
            Log.d(logTag, "[StickerUserPackListCallback] onError");
            notifyFailed();
        }

        private void saveSortedPacks(List<Request> userPacks) {
            // Sorts the shared userPacks list in place; ids are stored in that order as two JSON
            // array strings, one of all packs and one of only the visible ones.
            Collections.sort(userPacks, new Request.PackComparator());
            // store the sorted pack ids and the visible ones
            JSONArray array = new JSONArray();
            JSONArray visibleArray = new JSONArray();
            for (Request req : userPacks) {
                array.put(req.getPackId());
                if (req.isVisible())
                    visibleArray.put(req.getPackId());
            }
            AppSession.getInstance().setUserPackIds(array.toString());
            AppSession.getInstance().setVisiblePackIds(visibleArray.toString());
        }
    }

    private class StickerPackInfoCallback implements FriendCallbacks.ResultCallback<List<StickerPackObj>>, FriendCallbacks.ErrorCallback {
        private Integer index;

        public StickerPackInfoCallback(Integer indx) {
            index = indx;
        }

        @Override
        public void onResult(List<StickerPackObj> value) {
            packInfos.addAll(value);
            markPacksShown(value);
            if (index != null) {
                // Pre-increment moves to the next page; this page's details are already in
                // packInfos.
                queryUserPackPage(++index);
            }
            else {
                // A null index marks the last page, so the full accumulated list goes to the
                // callback.
                notifyPacksLoaded(packInfos);
            }
            Log.d(logTag, "[StickerPackInfoCallback] onComplete");
        }

        @Override
        public void onError(String error) {
            Log.d(logTag, "[StickerPackInfoCallback] onError");
            notifyFailed();
        }

        /**
         * Marks each received pack as shown and writes only isShowed and PackName to its stored
         * row, one update per pack.
         */
        private void markPacksShown(List<StickerPackObj> packs) {
            for (StickerPackObj obj : packs) {
                obj.setShowed(true);
                List<String> fields = new ArrayList<>();
                fields.add("isShowed");
                fields.add("PackName");
                MessageManager.getStickerPackDao().update(obj.getPackId(), obj, fields);
            }
        }
    }
}
