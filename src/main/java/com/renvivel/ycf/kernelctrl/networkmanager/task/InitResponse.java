/*
 * Holds the fields of the init reply: server domains, feedback and upgrade settings, app version,
 * country code and the hours in which notifications are allowed. The constructor parses them from
 * the JSON kept by BaseResponse and, only for an OK status, passes itself to
 * NetworkManager.applyInitResponse before returning. The fields are package-visible, so InitTask
 * reads sendFeedback directly.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InitResponse extends BaseResponse {

    final String testbedDomain;
    final String productionDomain;
    final String adDomain;
    final String adTestbedDomain;
    final String feedbackDomain;
    final String feedbackTestbedDomain;
    final String sendFeedback;
    final String upgradeInfo;
    final String appVersion;
    final String countryCode;
    final int allowNotifyStartHour;
    final int allowNotifyEndHour;
    /**
     * Sentinel for an hour that was not sent, or for a non-OK reply. As an instance field it is
     * already set when the constructor body uses it.
     */
    public final int initialValue = Integer.MIN_VALUE;

    /**
     * @throws JSONException if the response string format is invalid
     */
    public InitResponse(String responseString) throws JSONException {
        super(responseString);

        if (status != NetworkManager.ResponseStatus.OK) {
            testbedDomain = null;
            productionDomain = null;
            adDomain = null;
            adTestbedDomain = null;
            feedbackDomain = null;
            feedbackTestbedDomain = null;
            sendFeedback = null;
            upgradeInfo = null;
            appVersion = null;
            // Unlike the other strings, countryCode is empty rather than null here.
            this.countryCode = "";
            allowNotifyStartHour = initialValue;
            allowNotifyEndHour = initialValue;
            return;
        }

        // The six domain keys are required: getString throws JSONException when one is missing,
        // which aborts construction. The remaining keys are optional, and optString yields an
        // empty string for a missing key.
        testbedDomain = mJson.getString("testbeddomain");
        productionDomain = mJson.getString("productiondomain");
        adDomain = mJson.getString("adDomain");
        adTestbedDomain = mJson.getString("adTestbedDomain");
        feedbackDomain = mJson.getString("feedbackdomain");
        feedbackTestbedDomain = mJson.getString("feedbacktestbeddomain");
        sendFeedback = mJson.optString("sendFeedback");
        upgradeInfo = mJson.optString("upgradeInfo");
        // appVersion accepts any JSON type and keeps its text form; for example, the number 5
        // becomes "5". A missing key gives null.
        final Object appVersionValue = mJson.opt("appVersion");
        appVersion = (appVersionValue == null) ? null : appVersionValue.toString();
        countryCode = mJson.optString("countryCode");
        allowNotifyStartHour = mJson.optInt("allowNotifyStartHour", initialValue);
        allowNotifyEndHour = mJson.optInt("allowNotifyEndHour", initialValue);

        NetworkManager.applyInitResponse(this);
    }

    @Override
    public NetworkManager.ResponseStatus getStatus() {
        return status;
    }

    public String getTestbedDomain() {
        return testbedDomain;
    }

    public String getProductionDomain() {
        return productionDomain;
    }

    public String getAdDomain() {
        return adDomain;
    }

    public String getAdTestbedDomain() {
        return adTestbedDomain;
    }

    public String getFeedbackDomain() {
        return feedbackDomain;
    }

    public String getFeedbackTestbedDomain() {
        return feedbackTestbedDomain;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getAllowNotifyStartHour() {
        return allowNotifyStartHour;
    }

    public int getAllowNotifyEndHour() {
        return allowNotifyEndHour;
    }
}
