/*
 * Sends the init request with device details and template versions. From the reply it stores the
 * country code, upgrade version and ad hours in preferences, and hands the reply to NetworkManager
 * before reporting it. run may run itself a second time when NetworkManager asks for a re-init,
 * with retried allowing at most one repeat, and the callback receives only the last response.
 * buildRequest also compares the request URL with the one saved by the previous call to tag the
 * request New, Same or Update, then saves the new URL.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import android.content.Context;

import com.torletro.beautycircle.model.network.NetworkApp;
import com.torletro.roma.loader.TemplateLoader;
import com.torletro.uma.UMAUniqueID;
import com.renvivel.model.Model;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InitTask extends BaseNetworkTask {

    public interface Callback extends TaskCallback<InitResponse, TaskError, Void> {
    }

    private final Context context;
    private final Callback callback;
    private final NetworkManager networkManager;

    /**
     * Set before the recursive call in run so that a second re-init request does not loop. It is
     * never reset, so an instance retries at most once in its lifetime.
     */
    private boolean retried;

    public InitTask(final Context context, final NetworkManager networkManager, final Callback callback) {
        this.context = context;
        this.networkManager = networkManager;
        this.callback = callback;
        retried = false;
    }

    @Override
    public void onError(final TaskError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    @Override
    public void onCancelled() {
        if (callback != null) {
            callback.onCancel(null);
        }
    }

    @Override
    public void run() {
        try {
            final String responseString = execute(buildRequest());
            if (responseString == null) {
                return; // execute has already reported the error or the cancel
            }
            // Construction throws JSONException for a missing required field, which the catch
            // below reports as an error with no status.
            final InitResponse response = new InitResponse(responseString);
            Log.info("InitTask", "response: " + response);

            final NetworkManager.ResponseStatus status = response.getStatus();

            if (status != NetworkManager.ResponseStatus.OK) {
                Log.e("InitTask", "error");
                onError(new TaskError(status, null));
            } else {
                // The same body is also mapped into the shared NetworkApp.AppResult model. A null
                // result stores a null country code and skips the upgrade and ad-hour steps.
                BaseActivity.appResult = Model.modelFromJsonString(NetworkApp.AppResult.class, responseString);
                PreferenceHelper.setCountryCode(BaseActivity.appResult != null ? BaseActivity.appResult.countryCode : null);
                if (null != BaseActivity.appResult) {
                    NetworkApp.UpgradeInfo upgradeInfo = Model.modelFromJsonString(NetworkApp.UpgradeInfo.class, BaseActivity.appResult.upgradeInfo);
                    if (upgradeInfo != null) {
                        PreferenceHelper.setServerPushedUpgradeVersion(upgradeInfo.upgradeVersion);
                    }
                }
                // Ad hours are stored only when positive, so zero or a negative value keeps the
                // earlier setting.
                if (BaseActivity.appResult != null && BaseActivity.appResult.adHours > 0) {
                    PreferenceHelper.setAdHours((long)BaseActivity.appResult.adHours);
                }

                // The InitResponse constructor has already passed this response to
                // applyInitResponse once, because its status is OK.
                NetworkManager.applyInitResponse(response);
                // Feedback is enabled only for the text "on" in any letter case; a missing
                // sendFeedback is an empty string and turns it off.
                Globals.sessionFlag = "on".equalsIgnoreCase(response.sendFeedback);

                // run the request once more if the manager asks for it
                if (NetworkManager.needsReinit() && !retried) {
                    retried = true;
                    // The repeat runs on the same thread and calls buildRequest again, which by
                    // then finds the URL saved by the first call.
                    run();
                } else {
                    Log.info("InitTask", "call mCallback.complete()");
                    if (callback != null) {
                        callback.onResult(response);
                    }
                }
            }
        } catch (final Exception e) {
            onError(new TaskError(null, e));
        }
    }

    public String getServerUrl() {
        return NetworkManager.getInitUrl();
    }

    public NetRequest buildRequest() {
        final NetRequest request = new NetRequest(getServerUrl());
        NetworkManager.addCommonParams(request);

        request.addParam("phoneid", DeviceInfo.getChannelId(context, networkManager));
        request.addParam("timezone", DeviceInfo.getNetworkName());
        request.addParam("sr", DeviceInfo.getSerialNumber(context));
        request.addParam("model", DeviceInfo.deviceModel);
        request.addParam("vendor", DeviceInfo.manufacturer);
        request.addParam("resolution", DeviceInfo.getScreenResolution(context));
        request.addParam("hwid", DeviceInfo.getDeviceId(context));
        request.addParam("appversion", DeviceInfo.getVersion());
        request.addParam("umaId", UMAUniqueID.getId(context));

        JSONArray arrayTemplate = new JSONArray();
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

			request.addParam("templateVer", arrayTemplate.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}


        // The URL is built before status and countryCode are added, so neither the saved URL nor
        // later comparisons include those two parameters.
        final String url = request.buildUrl();
        final String lastInitUrl = PreferenceHelper.getAppInitRequestUrl();
        if (lastInitUrl == null || lastInitUrl.isEmpty()) {
            // No history log. Assume it is new installation
            request.addParam("status", "New");
        } else {
            // For example, with unchanged device and version values the URL matches the saved one
            // and the status is Same, while a new app version changes it to Update.
            if (url.equals(lastInitUrl)) {
                request.addParam("status", "Same");
            } else {
                request.addParam("status", "Update");
            }
            
            // The previous country code is sent only when an earlier init URL exists and the code
            // is non-empty.
            final String previousCountryCode = PreferenceHelper.getPreviousCountryCode();
            if(previousCountryCode != null && !previousCountryCode.isEmpty()){
                request.addParam("countryCode", previousCountryCode);
            }
        }
        // The URL is saved on every build, even if the request later fails or is cancelled.
        PreferenceHelper.setAppInitRequestUrl(url);
        return request;
    }
}
