package com.renvivel.ycf.utility.ads;

import android.view.View;
import android.view.ViewGroup;

import com.lanroRel.AdStatus;
import com.lanroRel.BaseAd;
import com.lanroRel.PFAdViewResult;
import com.lanroRel.listener.AdCallback;

/**
 * Ad stand-in: the loader of one ad placement. No ad SDK is linked, so it has no status and every
 * render answers AD_IS_NOT_LOADED with no view; the screens then leave their ad space hidden.
 */
public class AdConfigExtended {
    public static final int DEFAULT_VIEW_TYPE = 0;
    public static final int PLACEMENT = 0;
    /** What pickAdUnitId answers for a placement without ad units. */
    public static final int NO_AD_UNIT = 20;

    private final com.lanroRel.AdConfig config;

    public AdConfigExtended(com.lanroRel.AdConfig config) {
        this.config = config;
    }

    public static AdConfig getLeaveAd() {
        return new AdConfig();
    }

    public static int pickAdUnitId(int[] adUnitIds) {
        return adUnitIds == null || adUnitIds.length == 0 ? NO_AD_UNIT : adUnitIds[0];
    }

    public void initialize() {
    }

    public void load() {
    }

    public void reload() {
    }

    public void refresh() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void release() {
    }

    public void setAdCallback(AdCallback callback) {
    }

    public void setAdListener(AdController.AdListener listener) {
    }

    public void setListener(AdConfig.AdListener listener) {
    }

    public void setCallback(BaseAd.Callback callback) {
    }

    public AdStatus getAdStatus() {
        return null;
    }

    public AdStatus getStatus() {
        return null;
    }

    public PFAdViewResult getAdView(int viewType, ViewGroup container, View viewHolder) {
        return renderAd(viewType, container, viewHolder);
    }

    public PFAdViewResult renderAd(int placement, ViewGroup container, View viewHolder) {
        return PFAdViewResult.create().setError(PFAdViewResult.ViewError.AD_IS_NOT_LOADED);
    }
}
