package com.renvivel.ycf.utility.ads;

/**
 * Ad stand-in: the ad placements of the app (leave dialog, back key, filter room). adUnitIds holds
 * the ad unit numbers of a placement; with no ad SDK linked every placement has none, so
 * AdConfigExtended.pickAdUnitId answers NO_AD_UNIT and no ad is shown.
 */
public class AdConfig extends com.lanroRel.AdConfig {
    public interface AdListener {
    }

    public final int[] adUnitIds;

    public AdConfig(int... adUnitIds) {
        this.adUnitIds = adUnitIds;
    }

    public static AdConfig buildBackKeyAd() {
        return new AdConfig();
    }

    public static AdConfig buildFilterRoomAd() {
        return new AdConfig();
    }
}
