package com.torletro.beautycircle.model.network;

import com.renvivel.model.Model;

/** The app's status from the server: the newest version, the upgrade rule and the country. */
public class NetworkApp {
    public static boolean isProductionServer = true;
    public static AppResult statusResponse;

    public static class AppResult extends Model {
        public String appVersion;
        public String countryCode;
        public int adHours;
        public String upgradeInfo;
    }

    public static class UpgradeInfo extends Model {
        public boolean forceUpgrade;
        public String upgradeVersion;
    }
}
