/*
 * Base class for the tracked analytics events: the constructor fixes the event name, and each
 * subclass builds a parameter map and passes it to addCommonParams, which merges in shared static
 * state, removes empty values and stores the result. Static fields hold the launch's initial
 * source, the session source and the current session id and index. The push, QR and URI setters
 * fill the source fields, and sessionListener fills the session fields. addCommonParams reads
 * these fields when it runs, so they must be set before an event is constructed. send then hands
 * the finished event to CLFlurryAgentHelper.logEvent.
 */
package com.renvivel.ycf.clflurry;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torletro.uma.countly.session.SessionListener;
import com.renvivel.ycf.consultation.ConsultationModeUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the tracked events: holds the event name and parameters, and the initial
 * and session sources shared by all events.
 */
public class BaseFlurryEvent {

    /**
     * An empty initialId is removed by the empty-value filter, so before any setter runs only
     * initial_source ("direct_launch") is reported.
     */
    static private String initialId = "";
    static private String initialSource = "direct_launch";
    /**
     * The session source pair is written by the session setters and read only by putSessionSource.
     */
    static private String sessionSourceId = "";
    static private String sessionSource = "direct_launch";
    /**
     * Until a session starts, these stay empty, so session_id and session_id_idx are left out of
     * every event.
     */
    static private String sessionId = "";
    static private String sessionIdIndex = "";

    /**
     * onSessionEnd does nothing, so the id and index of the last session stay in use until the
     * next onSessionStart.
     */
    static public final SessionListener sessionListener = new SessionListener() {
        @Override
        public void onSessionStart(String id, String index) {
            sessionId = id;
            sessionIdIndex = index;
        }

        @Override
        public void onSessionEnd(String id, String index) {
        }
    };

    /**
     * When true, addCommonParams does not add initial_id or initial_source. Subclasses that put
     * their own initial_id pass true so their value is not overwritten by the static one.
     */
    private final boolean skipInitial;

    /**
     * Event name
     */
    @Nullable
    private String eventName;

    /**
     * The event's parameters
     */
    @Nullable
    private Map<String, String> parameters;

    /**
     * The count of this event tracked
     */
    private int count;

    /**
     * If ConsultationModeUnit reports a valid brand id at construction time, the name gets a
     * prefix, e.g. "YCF_Share_to" becomes "BrandMode_YCF_Share_to". Parameters stay null until
     * addCommonParams runs, and count is fixed at 1.
     */
    public BaseFlurryEvent(@NonNull String eventName, boolean skipInitial) {
        this.eventName = ConsultationModeUnit.hasValidBrandId() ? "BrandMode_" + eventName : eventName;
        parameters = null;
        count = 1;
        this.skipInitial = skipInitial;
    }

    public BaseFlurryEvent(@NonNull String eventName) {
        this(eventName, false);
    }

    /**
     * Returns the event's name
     *
     * @return The event name
     */
    @NonNull
    public String getEventName() {
        return eventName;
    }

    /**
     * Returns the event's parameters
     *
     * @return The parameters, or null if there are none
     */
    @Nullable
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Mutates the caller's map. Common keys replace any caller entries with the same key. Every
     * entry with a null or empty value is then removed, including the caller's own. The map is
     * kept by reference, or parameters is set to null if nothing is left. Example: with
     * skipInitial false, no session yet, no brand id and initialId "", {ver=2} ends as {ver=2,
     * initial_source=direct_launch}.
     */
    public void addCommonParams(@NonNull Map<String, String> paramMap) {
        // Keys are collected first and removed afterwards, because removing from a HashMap while
        // iterating its entrySet throws ConcurrentModificationException.
        List<String> removeList = new ArrayList<>();
        if (!skipInitial) {
            paramMap.put("initial_id", initialId);
            paramMap.put("initial_source", initialSource);
        }
        paramMap.put("session_id", sessionId);
        paramMap.put("session_id_idx", sessionIdIndex);
        if (ConsultationModeUnit.hasValidBrandId()) {
            paramMap.put("brand_id", ConsultationModeUnit.getBrandId());
        }
        // Parameters with empty values are not sent
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            if (TextUtils.isEmpty(entry.getValue())) {
                removeList.add(key);
            }
        }
        for (String key : removeList) {
            paramMap.remove(key);
        }
        if (paramMap.size() == 0) {
            parameters = null;
        } else {
            parameters = (paramMap);
        }
    }

    /**
     * Returns the count of this event tracked
     *
     * @return The count of this event tracked
     */
    public int getCount() {
        return count;
    }

    /**
     * Returns a string representation of the object. In general, the {@code toString} method returns
     * a string that "textually represents" this object.
     *
     * @return a String representation of this object.
     */
    @Override
    @NonNull
    public String toString() {
        return "Name=" + getEventName() + ", Parameters=" + getParameters() + ", Count=" + getCount();
    }

    /**
     * Final, so subclasses cannot change how an event is dispatched. Calling it again logs the
     * same object again.
     */
    final public void send() {
        CLFlurryAgentHelper.logEvent(this);
    }

    /**
     * Null or empty ids are ignored. The QR variant below rejects only null, so an empty QR id
     * still sets the source to "qr_code".
     */
    public static void setPushInitialId(String id) {
        if (!TextUtils.isEmpty(id)) {
            initialId = id;
            initialSource = "push_notification";
        }
    }

    public static void setQrInitialId(String id) {
        if (id != null) {
            initialId = id;
            initialSource = "qr_code";
        }
    }

    /**
     * Each field is updated on its own and keeps its old value when its query parameter is missing
     * or empty.
     */
    public static void setInitialSourceFromUri(String sourceUri) {
        Uri uri = Uri.parse(sourceUri);
        String initialSource = uri.getQueryParameter("SourceType");
        String sourceId = uri.getQueryParameter("SourceId");
        BaseFlurryEvent.initialId = TextUtils.isEmpty(sourceId) ? BaseFlurryEvent.initialId : sourceId;
        BaseFlurryEvent.initialSource = TextUtils.isEmpty(initialSource) ? BaseFlurryEvent.initialSource : initialSource;
    }

    /**
     * The values may be empty; addCommonParams later drops them.
     */
    static void putSessionSource(Map<String, String> paramMap) {
        paramMap.put("session_source", sessionSource);
        paramMap.put("session_source_id", sessionSourceId);
    }

    public static void setPushSessionId(String id) {
        if (!TextUtils.isEmpty(id)) {
            sessionSourceId = id;
            sessionSource = "push_notification";
        }
    }

    public static void setQrSessionId(String id) {
        if (id != null) {
            sessionSourceId = id;
            sessionSource = "qr_code";
        }
    }

    /**
     * SourceType/SourceId are tried first. CrossType/CrossId are used only when that attempt makes
     * no change.
     */
    public static void setSessionFromUri(String sourceUri) {
        if (!trySessionSourceFromUri(sourceUri)) {
            tryCrossFromUri(sourceUri);
        }
    }

    /**
     * An empty argument keeps the current value of its field, so one field can change without the
     * other.
     */
    public static void setSessionSource(String source, String id) {
        BaseFlurryEvent.sessionSource = TextUtils.isEmpty(source) ? BaseFlurryEvent.sessionSource : source;
        BaseFlurryEvent.sessionSourceId = TextUtils.isEmpty(id) ? BaseFlurryEvent.sessionSourceId : id;
    }

    /**
     * Returns false without reading the URI once the session source is "push_notification".
     * setSessionFromUri then still tries the Cross parameters, which can replace it.
     */
    private static boolean trySessionSourceFromUri(String sourceUri) {
        if (!sessionSource.equals("push_notification")) {
            Uri uri = Uri.parse(sourceUri);
            String sourceType = uri.getQueryParameter("SourceType");
            String sourceId = uri.getQueryParameter("SourceId");
            if (!TextUtils.isEmpty(sourceType) || !TextUtils.isEmpty(sourceId)) {
                setSessionSource(sourceType, sourceId);
                return true;
            }
        }
        return false;
    }

    private static boolean tryCrossFromUri(String sourceUri) {
        Uri uri = Uri.parse(sourceUri);
        String crossType = uri.getQueryParameter("CrossType");
        String crossId = uri.getQueryParameter("CrossId");
        // True when either cross parameter is present. setSessionSource then keeps the old value
        // for whichever one is empty.
        boolean result = !TextUtils.isEmpty(crossType) || !TextUtils.isEmpty(crossId);
        if (result) {
            setSessionSource(crossType, crossId);
        }
        return result;
    }
}
