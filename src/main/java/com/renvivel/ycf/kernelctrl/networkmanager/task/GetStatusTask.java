/*
 * Requests the server's content status, listing the template and SKU format versions the client
 * understands. The answer is shared across tasks through a static five-minute cache. run first
 * checks getCachedStatus and replies at once on a hit. Otherwise it sends the request, parses a
 * GetStatusResponse and, on an OK status, stores it with the current time in seconds before
 * calling the callback. clearCache empties the cache, and persistCache writes preference values
 * only while a response is cached.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import android.util.Pair;

import com.torletro.roma.loader.TemplateLoader;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.LocaleHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetStatusTask extends BaseNetworkTask {

    private final static String TAG = "GetStatusTask";

    private final Callback callback;
    /**
     * Shared by every instance, this is a pair of save time in epoch seconds and the response,
     * replaced as a whole on each save.
     */
    private static Pair<Long, GetStatusResponse> cache;

    public interface Callback extends TaskCallback<GetStatusResponse, TaskError, Void> {
    }

    public GetStatusTask(final Callback callback) {
        this.callback = callback;
    }

    public String getServerUrl() {
        return NetworkManager.getStatusUrl();
    }

    public NetRequest buildRequest() {
        final NetRequest request = new NetRequest(getServerUrl());
        NetworkManager.addCommonParams(request);
        // Template versions go in templateVer and the SKU version in ymkVer, each as a JSON array
        // of type-and-version objects.
        JSONArray arrayTemplate = new JSONArray();
        JSONArray arrayYmk = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.accumulate("type", "effects");
            item.accumulate("ver", 6f);
            arrayTemplate.put(item);

            item = new JSONObject();
            item.accumulate("type", "frames");
            item.accumulate("ver", 8f);
            arrayTemplate.put(item);

            item = new JSONObject();
            item.accumulate("type", "collages");
            item.accumulate("ver", 6f);
            arrayTemplate.put(item);

            item = new JSONObject();
            item.accumulate("type", "imageChefs");
            item.accumulate("ver", TemplateLoader.getFormatVersion());
            arrayTemplate.put(item);

            item = new JSONObject();
            item.accumulate("type", "bubbleText");
            item.accumulate("ver", (double)1.0);
            arrayTemplate.put(item);

            item = new JSONObject();
            item.accumulate("type", "fun_sticker_16to9");
            item.accumulate("ver", 4);
            arrayTemplate.put(item);

            request.addParam("templateVer", arrayTemplate.toString());
            
            item = new JSONObject();
            item.accumulate("type", "sku");
            item.accumulate("ver", 1f);
            arrayYmk.put(item);
            
            request.addParam("ymkVer", arrayYmk.toString());
        } catch (final JSONException e) {
            Log.d(TAG, "add template or ymk version error" , e);
        }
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
        Log.trace(TAG, "run");

        {
            // A cache hit skips the network entirely, and the callback receives the same shared
            // response object.
            final GetStatusResponse status = getCachedStatus();
            if (status != null) {
                notifySuccess(status);
                return;
            }
        }

        try {
            final String body = execute(buildRequest());
            // A null body ends run without a callback from this method.
            if (body == null) {
                return;
            }
            final GetStatusResponse response = new GetStatusResponse(body);
            final NetworkManager.ResponseStatus status = response.getStatus();
            if (status != NetworkManager.ResponseStatus.OK) {
                Log.e(TAG, "call mCallback.error");
                onError(new TaskError(status, null));
            } else {
                Log.trace(TAG, "call mCallback.complete()");
                // Only OK responses are cached; error statuses and exceptions leave any earlier
                // cache entry untouched.
                saveCache(System.currentTimeMillis() / 1000, response);
                notifySuccess(response);
            }
        } catch (final Exception e) {
            Log.d(TAG, "", e);
            onError(new TaskError(null, e));
        } finally {
            Log.trace(TAG, "finally");
        }
    }

    @Override
    public void onError(final TaskError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void notifySuccess(final GetStatusResponse response) {
        if (callback != null) {
            callback.onResult(response);
        }
    }

    private static void saveCache(final long now, final GetStatusResponse status) {
        cache = Pair.create(now, status);
    }

    public static void clearCache() {
        // A zero time with a null response makes getCachedStatus miss, because a hit requires a
        // non-null response.
        saveCache(0, null);
    }

    public static GetStatusResponse getCachedStatus() {
        final long now = System.currentTimeMillis() / 1000;

        // Reading the static field once means the age check and the returned response come from
        // the same pair, even if another task saves in the meantime.
        final Pair<Long, GetStatusResponse> localCache = cache;

        // cached responses are reused for five minutes
        if (localCache != null && now - localCache.first < 5 * 60 && localCache.second != null) {
            // For example, a response saved at 1000 s is a hit at 1299 s, since 299 < 300, and a
            // miss at 1300 s.
            Log.trace(TAG, "Get status in 300 seconds, hit cache");
            return localCache.second;
        }

        return null;
    }

    public static void persistCache() {
        // Nothing is written unless a response is cached. When one is, the notice last-modified
        // value is reset to 0 and the current locale is stored as the language code.
        if (cache != null && cache.second != null) {
            PreferenceHelper.setNoticeLastModified(0);
            PreferenceHelper.setLanguageCode(LocaleHelper.getCurrentLocale());
        }
    }
}
