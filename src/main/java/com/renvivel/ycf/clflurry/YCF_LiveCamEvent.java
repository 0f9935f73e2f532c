/*
 * Builds live-camera analytics events from shared static state: setters record the source, camera
 * mode and facing, sticker, effects, face count and timings, and each Operation's addParams reads
 * that state when an event is constructed. The constructor puts the source, then the operation's
 * fields, then ver 5 into one map before the common-parameter step. Because the state is static
 * and shared by all events, each event carries whatever the latest setter calls left, so setters
 * must run before the event they should describe is created.
 */
package com.renvivel.ycf.clflurry;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.renvivel.ycf.funcam.CameraUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YCF_LiveCamEvent extends BaseFlurryEvent {
    /**
     * Start of the current stay in epoch milliseconds; staytime is the current time minus this, so
     * while it is still 0 staytime equals the current epoch time.
     */
    private static long stayStartTime;
    /**
     * Sent unchanged as record_time by RECORD_END, in whatever unit the caller used.
     */
    private static long recordTime;

    /**
     * Both strings start empty, so sticker_guid and effects are sent as empty strings until their
     * setters run.
     */
    private static String stickerGuid = "";
    private static String effects = "";
    private static CameraFacing cameraFacing = CameraFacing.FRONT_CAMERA;
    private static CameraMode cameraMode = CameraMode.CAMERA;
    private static Source source = Source.AS_LAUNCHER;
    private static int withFace;

    /**
     * SHOW is listed here but not in the set below, so a SHOW event omits mode yet still reports
     * record_status.
     */
    private static final List<Operation> operationsWithoutMode = ImmutableList.of(Operation.SHOW, Operation.SWIPE_LEFT, Operation.SWIPE_RIGHT, Operation.DOWNLOAD);
    private static final Set<Operation> operationsWithoutRecordStatus = ImmutableSet.of(Operation.SWIPE_LEFT, Operation.SWIPE_RIGHT, Operation.DOWNLOAD);

    public YCF_LiveCamEvent(Source sourceIn, Operation operation) {
        super("YCF_LiveCam");
        // Every constructed event also overwrites the static source that getSource returns.
        source = sourceIn;
        final Map<String, String> params = new HashMap<>();
        sourceIn.addParams(params);
        operation.addParams(params);
        params.put("ver", "5");
        addCommonParams(params);
    }

    public static void setSource(Source source) {
        YCF_LiveCamEvent.source = source;
    }

    public static Source getSource() {
        return source;
    }

    public static void setStayStartTime(long stayStartTime) {
        YCF_LiveCamEvent.stayStartTime = stayStartTime;
    }

    public static void setRecordTime(long recordTime) {
        YCF_LiveCamEvent.recordTime = recordTime;
    }

    /**
     * Stores the value sent as sticker_guid by CAPTURE, STICKER_CLICK, RECORD_START, TRY and
     * DOWNLOAD events created afterwards.
     */
    public static void trySessionSourceFromUri(String stickerGuidIn) {
        stickerGuid = stickerGuidIn;
    }

    /** The live effects applied at the moment, sent as "effects" (comma-separated) by capture and recording events. */
    public static void setEffects(List<com.renvivel.ycf.funcamdatabase.BeautyMode> effectsIn) {
        // Each mode's toString is joined with commas and the result lowercased under Locale.US, so
        // it does not vary with the device locale; an empty list yields an empty string.
        effects = com.google.common.base.Joiner.on(',').join(effectsIn).toLowerCase(java.util.Locale.US);
    }

    public static void setCameraMode(CameraMode cameraModeIn) {
        cameraMode = cameraModeIn;
    }

    public static void setCameraFacing(CameraFacing cameraFacingIn) {
        cameraFacing = cameraFacingIn;
    }

    public static void setWithFace(int withFaceIn) {
        withFace = withFaceIn;
    }

    public enum CameraMode {
        CAMERA("camera"),
        VIDEO("video"),
        VIDEO_RECORDING("video_recording");
        final private String mode;

        private CameraMode(String mode) {
            this.mode = mode;
        }

        /**
         * Called only for operations outside operationsWithoutMode, so the mode key is absent for
         * the others.
         */
        public void addModeParam(Map<String, String> params) {
            params.put("mode", mode);
        }
    }

    public enum CameraFacing {
        FRONT_CAMERA("frontcamera"),
        BACK_CAMERA("backcamera");
        private final String facing;

        CameraFacing(String facingIn) {
            facing = facingIn;
        }

        public final String getFacing() {
            return facing;
        }
    }

    /**
     * Constants with bodies first run the base addParams, then append their own fields, read from
     * the static state at the moment the event is built.
     */
    public enum Operation {
        SHOW("show"),
        CAPTURE("capture") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("camera", cameraFacing.getFacing());
                params.put("sticker_guid", stickerGuid);
                // Example: stayStartTime 1000 and a current time of 4500 give staytime 3500.
                params.put("staytime", String.valueOf(System.currentTimeMillis() - stayStartTime));
                params.put("with_face", String.valueOf(withFace));
                params.put("effects", effects);
            }
        },
        BACK("back") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("staytime", String.valueOf(System.currentTimeMillis() - stayStartTime));
            }
        },
        STICKER_CLICK("stickerclick") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("sticker_guid", stickerGuid);
            }
        },
        RECORD_START("record_start") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("sticker_guid", stickerGuid);
                params.put("effects", effects);
            }
        },
        RECORD_END("record_end") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("record_time", String.valueOf(recordTime));
                params.put("effects", effects);
                params.put("staytime", String.valueOf(System.currentTimeMillis() - stayStartTime));
            }
        },
        VIDEO_BTN("video_btn"),
        CAMERA_BTN("camera_btn"),

        SWIPE_LEFT("swipe_left") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                // Both swipes are in both exclusion lists, so they send only operation and
                // staytime.
                params.put("staytime", String.valueOf(System.currentTimeMillis() - stayStartTime));
            }
        },
        SWIPE_RIGHT("swipe_right") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("staytime", String.valueOf(System.currentTimeMillis() - stayStartTime));
            }
        },

        CHANGE_CAMERA("change_camera"),
        EDIT_BTN("edit_btn"),
        SETTING("setting"),
        TRY("try") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                params.put("sticker_guid", stickerGuid);
            }
        },
        DOWNLOAD("download") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                // DOWNLOAD is likewise excluded from both lists, so it sends just operation and
                // sticker_guid.
                params.put("sticker_guid", stickerGuid);
            }
        },
        FILTER_STORE("filter_store"),

        LONG_PRESS("long_press"),
        APP_WALL("app_wall");

        private final String operation;

        private Operation(String operationIn) {
            this.operation = operationIn;
        }

        /**
         * Example: CAPTURE in VIDEO mode gets operation capture, mode video and record_status,
         * while SHOW gets operation show and record_status but no mode.
         */
        public void addParams(Map<String, String> params) {
            params.put("operation", operation);
            if (!operationsWithoutMode.contains(this))
                cameraMode.addModeParam(params);
            if (!operationsWithoutRecordStatus.contains(this))
                params.put("record_status", CameraUtils.Video.isRecording() ? "yes" : "no");
        }
    }

    public enum Source {
        LAUNCHER_TILE("launcher_tile"),
        LAUNCHER_BANNER("launcher_banner"),
        SAVING_PAGE_CANCEL("savingpagecancel"),
        SAVING_PAGE_SAVE("savingpagesave"),
        YMK("ymk"),
        YCP("ycp"),
        AS_LAUNCHER("as_launcher"),
        SELECT_PHOTO("select_photo"),
        SETTING("setting"),
        RESULT_PAGE("result_page");

        private final String source;

        private Source(String source) {
            this.source = source;
        }

        /**
         * Writes the source under the key source; the constructor calls this before the operation
         * adds its fields.
         */
        public void addParams(Map<String, String> params) {
            params.put("source", source);
        }
    }
}
