/*
 * Reports an action on the result page as "YCF_Result_Page", with the chosen Operation's wire
 * value, ver 4 and whether the makeup app package is enabled.
 */
package com.renvivel.ycf.clflurry;

import androidx.annotation.NonNull;

import com.renvivel.ycf.utility.PackageUtils;

import java.util.HashMap;
import java.util.Map;

public class YCF_Result_PageEvent extends BaseFlurryEvent {
    public YCF_Result_PageEvent(@NonNull Operation operation) {
        super("YCF_Result_Page");
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("operation", operation.getName());
        paramMap.put("ver", "4");
        // The check runs each time an event is constructed, so the value reflects the package
        // state at that moment.
        paramMap.put("install_ymk", PackageUtils.isPackageEnabled("com.torletro.youcammakeup") ? "yes" : "no");
        addCommonParams(paramMap);
    }

    /**
     * Each constant carries the lowercase string sent as the operation value, e.g. CREATE_MORE
     * sends "create_more".
     */
    public enum Operation {
        SHOW("show"),
        HOME("home"),
        CREATE_MORE("create_more"),
        INSTAGRAM("instagram"),
        FACEBOOK("facebook"),
        WECHAT("wechat"),
        WEIBO("weibo"),
        SHARE_MORE("share_more"),
        BACK("back"),
        YMK_BC("ymk_bc"),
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
    }
}
