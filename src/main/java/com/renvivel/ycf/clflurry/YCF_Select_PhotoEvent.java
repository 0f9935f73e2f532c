/*
 * Reports events from the photo selection screen as "YCF_Select_Photo" with ver 2.
 * SelectPhotoStayTimer reports how long the screen was open, and SelectPhotoOperationTracker
 * reports an operation. Both tag the event with the Source the screen was opened from, and each
 * builds its own parameter map.
 */
package com.renvivel.ycf.clflurry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class YCF_Select_PhotoEvent extends BaseFlurryEvent {

    /**
     * Adds ver to the caller's map and hands that same map to addCommonParams, so the caller's map
     * is changed and kept by the event.
     */
    public YCF_Select_PhotoEvent(@NonNull Map<String, String> paramMap) {
        super("YCF_Select_Photo");
        paramMap.put("ver", "2");
        addCommonParams(paramMap);
    }

    /**
     * The start time is taken when the timer is constructed. Each sendStayTime call measures from
     * that same start.
     */
    public static final class SelectPhotoStayTimer {
        private final Source source;
        private final long startNanos = System.nanoTime();

        public SelectPhotoStayTimer(@NonNull Source source) {
            this.source = source;
        }

        public void sendStayTime() {
            Map<String, String> paramMap = new HashMap<>();
            // Elapsed time uses the monotonic nanoTime clock and is truncated to milliseconds,
            // e.g. 1,500,400,000 ns becomes "1500".
            paramMap.put("staytime", "" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
            paramMap.put("source", source.getName());
            YCF_Select_PhotoEvent event = new YCF_Select_PhotoEvent(paramMap);
            event.send();
        }
    }

    /**
     * Keeps the source fixed so each sendOperation call only needs to supply the operation.
     */
    public static final class SelectPhotoOperationTracker {
        private final Source source;

        public SelectPhotoOperationTracker(@NonNull Source source) {
            this.source = source;
        }

        public void sendOperation(@NonNull Operation operation) {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("operation", operation.getName());
            paramMap.put("source", source.getName());
            YCF_Select_PhotoEvent event = new YCF_Select_PhotoEvent(paramMap);
            event.send();
        }
    }

    public enum Operation {
        SHOW("show");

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

    /**
     * NULL is an ordinary constant whose wire value is the text "null", not a Java null.
     */
    public enum Source {
        NULL("null"),
        LAUNCHER("launcher"),
        CREATE_MORE("create_more");

        @NonNull
        private final String name;

        Source(@NonNull String name) {
            this.name = name;
        }

        @NonNull
        public final String getName() {
            return this.name;
        }
    }
}
