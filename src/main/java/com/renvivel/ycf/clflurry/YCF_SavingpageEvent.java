/*
 * Reports an action on the saving page as "YCF_Savingpage", with operation, photo or video mode,
 * whether the makeup app package is enabled, ver 5 and, when set, the current sticker guid. The
 * guid is static, so setStickerGuid must be called before the event is constructed to be included.
 */
package com.renvivel.ycf.clflurry;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvivel.ycf.utility.PackageUtils;

import java.util.HashMap;
import java.util.Map;

public class YCF_SavingpageEvent extends BaseFlurryEvent {
    /**
     * Shared by all events and kept until replaced. Empty means no sticker_guid parameter is
     * added.
     */
    private static String stickerGuid = "";

    public YCF_SavingpageEvent(@NonNull Operation operation, @NonNull Mode mode) {
        super("YCF_Savingpage");
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("operation", operation.getName());
        paramsMap.put("mode", mode.getName());
        paramsMap.put("install_ymk", PackageUtils.isPackageEnabled("com.torletro.youcammakeup") ? "yes" : "no");
        paramsMap.put("ver", "5");
        // The sticker guid is added before the common parameters are merged and filtered.
        operation.addStickerParams(paramsMap);
        addCommonParams(paramsMap);
    }

    public static void setStickerGuid(String sStickerGuid) {
        stickerGuid = sStickerGuid;
    }

    public enum Operation {
        SHOW("show"),
        SAVE("save"),
        INSTAGRAM("instagram"),
        FACEBOOK("facebook"),
        WECHAT("wechat"),
        WEIBO("weibo"),
        SHARE_MORE("share_more"),
        BACK("back"),
        YMK_BC("ymk_bc"),
        SHARE_BTN("share_btn"),
        BC_MESSAGE("bc_message");

        @NonNull
        private final String name;

        Operation(@NonNull String name) {
            this.name = name;
        }

        @NonNull
        public final String getName() {
            return this.name;
        }

        /**
         * Does not depend on which constant it is called on: every operation adds the same static
         * guid, and only when the guid is non-empty.
         */
        public void addStickerParams(@NonNull Map<String, String> paramMap) {
            if (!TextUtils.isEmpty(stickerGuid)) {
                paramMap.put("sticker_guid", YCF_SavingpageEvent.stickerGuid);
            }
        }
    }

    public enum Mode {
        PHOTO("photo"),
        VIDEO("video");

        @NonNull
        private final String name;

        Mode(@NonNull String name) {
            this.name = name;
        }

        @NonNull
        public final String getName() {
            return this.name;
        }
    }
}
