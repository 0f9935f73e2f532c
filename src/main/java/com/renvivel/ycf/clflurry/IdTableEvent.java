/*
 * Reports the device's identifier table as "YCF_Id_Table" with ver 2. Callers get a builder from
 * newBuilder, which refreshes ycfIdTableCache, add push ids, and call send. umaId and
 * advertisingId are static and must be set through their setters before the event is built. An
 * empty UMA id is dropped by addCommonParams.
 */
package com.renvivel.ycf.clflurry;

import android.text.TextUtils;

import com.renvivel.ycf.cache.CacheConfig;

import java.util.HashMap;
import java.util.Map;

public final class IdTableEvent extends BaseFlurryEvent {

    /**
     * These values are shared by every IdTableEvent and stay as set until replaced.
     */
    private static String umaId = "";
    private static String advertisingId = "";

    private IdTableEvent(IdTableBuilder builder) {
        super("YCF_Id_Table");
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("ver", "2");
        paramMap.put("uma_id", umaId);
        if (!TextUtils.isEmpty(builder.fcmId)) {
            paramMap.put("fcm_id", builder.fcmId);
        }
        if (!TextUtils.isEmpty(builder.mipushId)) {
            paramMap.put("mipush_id", builder.mipushId);
        }
        // The Baidu ids are added only as a pair; if either one is empty, both are left out.
        if (!TextUtils.isEmpty(builder.baiduUserId)
                && !TextUtils.isEmpty(builder.baiduChannelId)) {
            paramMap.put("baidu_user_id", builder.baiduUserId);
            paramMap.put("baidu_channel_id", builder.baiduChannelId);
        }
        if (!TextUtils.isEmpty(advertisingId)) {
            paramMap.put("advertising_id", advertisingId);
        }
        addCommonParams(paramMap);
    }

    public static void setUmaId(String sUmaId) {
        umaId = sUmaId;
    }

    public static void setAdvertisingId(String sAdvertisingId) {
        advertisingId = sAdvertisingId;
    }

    public static IdTableBuilder newBuilder() {
        return new IdTableBuilder();
    }

    public static class IdTableBuilder {
        private String mipushId = "";
        private String fcmId = "";
        private String baiduUserId = "";
        private String baiduChannelId = "";

        /**
         * Every new builder triggers a cache update before any id is set.
         */
        private IdTableBuilder() {
            CacheConfig.ycfIdTableCache.update();
        }

        public IdTableBuilder withFcmId(String fcm_id) {
            fcmId = fcm_id;
            return this;
        }

        public IdTableBuilder withBaiduIds(String baiduUserId, String baiduChannelId) {
            this.baiduUserId = baiduUserId;
            this.baiduChannelId = baiduChannelId;
            return this;
        }

        public void send() {
            IdTableEvent event = new IdTableEvent(this);
            event.send();
        }
    }

}
