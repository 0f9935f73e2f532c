package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.BcLib;

/** This client as the SKU and ID-system services know it, and where those services are. */
public class ClientInfo {
    public static final String platform = "Android";
    public static final String product = "YouCam Fun";
    public static final String version = "6.9";
    public static final String versionType = "for Android";
    public static final String makeupVersion = "1";
    public static final String skuFormatVersion = "1";
    /** The host of the makeup pattern images. */
    public static String domain = "https://cdn.app-home.example";

    public static String getSkuUrl() {
        return ApiClient.ServerNameProvider.getServerUrl(BcLib.getServerMode()) + "sku/get-sku-info.action";
    }

    public static String getIdSystemUrl() {
        return ApiClient.ServerNameProvider.getServerUrl(BcLib.getServerMode()) + "idsystem/get-data.action";
    }
}
