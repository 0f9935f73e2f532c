/*
 * Plain data model for the ads API reply: a status string plus results, each pairing an ad unit id
 * with the list of ad sources offered for it, filled through the Model base class.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.renvivel.model.Model;

import java.util.ArrayList;

/**
 * Get Ads Response
 * entity class for Get Ads API response
 */
public class GetAdsResponse {
    public static class Ads extends Model {
        public String status;
        public ArrayList<Result> result;

        public static class Result extends Model {
            public ArrayList<AdUnitItem> adUnitItems;
            public AdUnit adUnit;

            public static class AdUnitItem extends Model {
                public String adSource;
            }

            public static class AdUnit extends Model {
                public String adUnitID;
            }
        }
    }
}
