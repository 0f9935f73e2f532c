/*
 * Declares a banner-ad helper that callers get through create with a placement, a container view
 * and an activity, then drive through loadAd, pause, attachView and setAutoRefresh. The nested
 * enum names each placement.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;

public class DFPAdUtility {
    public void setAutoRefresh(boolean isAutoRefresh) {
    }

    /**
     * Each constant takes two string resource IDs in order: the placement's normal banner and its
     * _test counterpart.
     */
    public enum DFPAdUnitId {
        MAIN(R.string.bc_main_page_topbanner, R.string.bc_main_page_topbanner_test),
        DISCOVER(R.string.bc_discover_page_topbanner, R.string.bc_discover_page_topbanner_test),
        PRODUCT(R.string.bc_product_page_topbanner, R.string.bc_product_page_topbanner_test),
        LOOK_SALON_LOOK(R.string.bc_look_salon_look_topbanner, R.string.bc_look_salon_look_topbanner_test),
        LOOK_SALON_NAIL(R.string.bc_look_salon_nail_topbanner, R.string.bc_look_salon_nail_topbanner_test);

        DFPAdUnitId(int adUnitId, int adUnitIdTest) {
        }
    }

    public static DFPAdUtility create(DFPAdUtility.DFPAdUnitId index, ViewGroup container, Activity activity) {
        return null;
    }

    public void loadAd() {
    }

    public void pause() {
    }

    public void attachView(View view) {
    }
}
