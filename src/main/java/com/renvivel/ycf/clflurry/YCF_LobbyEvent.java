/*
 * Builds lobby analytics events whose fields come from the chosen Operation: every operation
 * writes its name and ver 2, while BACK and SAVE add a staytime and DETECT adds a face count, both
 * read from static values the caller sets beforehand.
 */
package com.renvivel.ycf.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YCF_LobbyEvent extends BaseFlurryEvent {
    /**
     * Start time in epoch milliseconds; BACK and SAVE subtract it from the current time, e.g.
     * start 2000 and now 9000 send staytime 7000.
     */
    private static long stayStart;
    /**
     * Sent as face_detected by DETECT; it stays 0 until setFaceDetected is called.
     */
    private static int faceDetected;
    private static boolean adShown;

    public YCF_LobbyEvent(Operation operation) {
        super("YCF_Lobby");
        Map<String, String> map = new HashMap();
        operation.addParams(map);
        this.addCommonParams(map);
    }

    public static void setStayStart(long stayStart) {
        YCF_LobbyEvent.stayStart = stayStart;
    }

    public static void setFaceDetected(int faceDetected) {
        YCF_LobbyEvent.faceDetected = faceDetected;
    }

    public static boolean isAdShown() {
        return adShown;
    }

    public static void setAdShown(boolean shown) {
        adShown = shown;
    }

    public enum Operation {
        SHOW("show"),
        BACK("back") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("staytime", String.valueOf(System.currentTimeMillis() - YCF_LobbyEvent.stayStart));
            }
        },
        SAVE("save") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("staytime", String.valueOf(System.currentTimeMillis() - YCF_LobbyEvent.stayStart));
            }
        },
        ANIMAL("animal"),
        SCENE("scene"),
        FRAMES("frames"),
        TEXT("text"),
        LIGHT_LEAK("light_leak"),
        SCRATCH("scratch"),
        GRUNGE("grunge"),
        DETECT("detect") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("face_detected", String.valueOf(YCF_LobbyEvent.faceDetected));
            }
        };

        private final String operation;

        private Operation(String operationIn) {
            this.operation = operationIn;
        }

        /**
         * ver is set here rather than in the constructor, so every operation, overridden or not,
         * carries it.
         */
        public void addParams(Map<String, String> params) {
            params.put("operation", this.operation);
            params.put("ver", "2");
        }
    }
}
