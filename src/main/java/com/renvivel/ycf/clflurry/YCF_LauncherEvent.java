/*
 * Logs a launcher event whose fields are the chosen operation's lowercase name and a fixed ver of
 * 1, then adds the common parameters.
 */
package com.renvivel.ycf.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YCF_LauncherEvent extends BaseFlurryEvent {
    public YCF_LauncherEvent(Operation operation) {
        super("YCF_Launcher");

        final Map<String, String> params = new HashMap<>();

        params.put("operation", operation.getName());
        params.put("ver", "1");

        addCommonParams(params);
    }

    /**
     * The field value is each constant's string, not its Java name, e.g. YMK_BC sends ymk_bc.
     */
    public enum Operation {
        SHOW("show"),
        BANNER_SHOW("banner_show"),
        BANNER("banner"),
        FUN_CAM("fun_cam"),
        PHOTO_FUN("photo_fun"),
        YMK("ymk"),
        YMK_BC("ymk_bc"),
        SETTING("setting");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public final String getName() {
            return name;
        }
    }
}
