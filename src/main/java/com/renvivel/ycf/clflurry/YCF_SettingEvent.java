/*
 * Reports events from the settings screen as "YCF_Setting" with ver 3. SettingStayTimer sends the
 * time since it was constructed, and SettingOperationTracker sends a chosen Operation. The event
 * constructor is private, so these nested classes are the only way to create one.
 */
package com.renvivel.ycf.clflurry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Setting event
 */
public final class YCF_SettingEvent extends BaseFlurryEvent {

    /**
     * Changes the given map in place, adding ver before the common parameters are merged.
     */
    private YCF_SettingEvent(@NonNull Map<String, String> paramMap) {
        super("YCF_Setting");
        paramMap.put("ver", "3");
        addCommonParams(paramMap);
    }

    public static final class SettingStayTimer {
        /**
         * Each sendStayTime reports the milliseconds since this timer was constructed, truncated
         * from nanoTime.
         */
        private final long startNanos = System.nanoTime();

        public void sendStayTime() {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("staytime", "" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
            YCF_SettingEvent event = new YCF_SettingEvent(paramMap);
            event.send();
        }
    }

    public static final class SettingOperationTracker {
        private final Operation operation;

        public SettingOperationTracker(@NonNull Operation operation) {
            this.operation = operation;
        }

        public void send() {
            HashMap<String, String> paramMap = new HashMap<>();
            operation.addOperationParam(paramMap);
            YCF_SettingEvent event = new YCF_SettingEvent(paramMap);
            event.send();
        }
    }

    /**
     * Each constant puts its own wire string under the "operation" key, e.g. MY_FUN_FILTERS puts
     * "my_fun_filters".
     */
    public enum Operation {
        MY_FUN_FILTERS("my_fun_filters"),
        SHOW("show");

        @NonNull
        private final String operation;

        Operation(@NonNull String operation) {
            this.operation = operation;
        }

        public void addOperationParam(@NonNull Map<String, String> map) {
            map.put("operation", operation);
        }
    }
}
