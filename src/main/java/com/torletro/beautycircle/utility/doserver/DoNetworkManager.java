/*
 * Owns the link to the consultation server. init stores the server domain and blocks until the API
 * list is fetched; getManager then hands callers the single shared instance through a promise. The
 * list is fetched by posting device details to the domain. Before the JSON is parsed into
 * Response, whose nested strings are endpoint URLs, domain placeholders are replaced with values
 * from its own domain section. The instance lock and a volatile flag guard initialization. Request
 * classes chain newResponseHandler after each post to map HTTP failures to rejections.
 */
package com.torletro.beautycircle.utility.doserver;

import android.os.Build;
import android.text.TextUtils;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.controller.registration.RegistrationManager;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.uma.UMAUniqueID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.android.DeviceUtils;
import com.pf.common.android.PackageUtils2;
import com.pf.common.json.InheritedMarker;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.PromisedTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DoNetworkManager {

    /**
     * Sets the server domain and loads the API list.
     */
    public static void init(String doServerDomainUrl) {
        // Stored before the reset, so the fetch below targets the new server even when an earlier
        // init succeeded against another one.
        domain = doServerDomainUrl;
        try {
            // Clearing the flag forces a fresh fetch instead of reusing the cached list.
            INSTANCE.initialized = false;
            // get blocks the caller until the task settles; a rejection surfaces as an exception,
            // which is only logged, so init does not propagate it.
            ensureInitialized(INSTANCE, executor).get();
        } catch (Throwable e) {
            getLogger().error("MeetingNetworkManager", "[init] error, catch exception: " + e);
            Log.verbose("MeetingNetworkManager", "[init] error", e);
        }
    }

    public static LogWriter getLogger () {
        return logger;
    }

    /**
     * Requires the app-wide init response to carry a non-empty makeupChat domain URL, and init to
     * have set a domain; && short-circuits, so each null check guards the next access.
     */
    private static boolean isConfigured() {
        return ApiClient.hasInitResponse()
                && ApiClient.initResponse != null
                && ApiClient.initResponse.makeupChat != null
                && !TextUtils.isEmpty(ApiClient.initResponse.makeupChat.domainUrl)
                && !TextUtils.isEmpty(domain);
    }

    /**
     * When configured, this reuses ensureInitialized directly. Otherwise it first requests the
     * app-wide init and checks again; if configuration is still missing, it rejects with
     * E_VIDEO_CONSULTATION_NOT_ENABLE instead of fetching.
     */
    public static PromisedTask<?, ?, DoNetworkManager> getManager() {
        return isConfigured() ?
                ensureInitialized(INSTANCE, executor)
                : ApiClient.requestInit().then(new PromisedTask<ApiClient, Void, DoNetworkManager>() {
            @Override
            protected DoNetworkManager run(ApiClient client) {
                // Stays null whenever a reject path is taken.
                DoNetworkManager manager = null;
                try {
                    if (!isConfigured()) {
                        reject(new PromisedTask.TaskError().setCode(NetworkErrorCode.E_VIDEO_CONSULTATION_NOT_ENABLE.getValue()));
                    } else {
                        // Any failure from get, including a rejected initialization, is caught
                        // below and becomes a rejection carrying that error.
                        manager = ensureInitialized(INSTANCE, executor).get();
                    }
                } catch (Throwable err) {
                    reject(new PromisedTask.TaskError(err));
                }

                return manager;
            }
        });
    }

    /**
     * Starts at once via start(null) and checks in order: the enabled flag, then the domain, then
     * the cached instance; only the last case fetches. Example: enabled is true, the domain is set
     * and initialized is false. The task takes the lock and fetches, then resolves with the
     * instance if parsing succeeded, or else rejects with E_NOT_INITIALIZED.
     */
    private static PromisedTask<?, ?, DoNetworkManager> ensureInitialized(final DoNetworkManager instance, final ExecutorService executor) {
        return new PromisedTask<Void, Void, DoNetworkManager>() {
            @Override
            protected DoNetworkManager run(Void param) {
                DoNetworkManager manager = null;
                if (!enabled) {
                    reject(new PromisedTask.TaskError().setCode(NetworkErrorCode.E_VIDEO_CONSULTATION_NOT_ENABLE.getValue()));
                } else if (TextUtils.isEmpty(domain)) {
                    reject(new PromisedTask.TaskError().setCode(NetworkErrorCode.E_NOT_INITIALIZED.getValue()));
                } else if (instance.isInitialized()) {    // use singleton
                    manager = instance;
                } else {
                    // double check
                    synchronized (instance) {
                        // Rechecked under the lock, so callers that all passed the unlocked check
                        // do not fetch the list again after the first one succeeds.
                        if (!instance.isInitialized()) {
                            // Passing false allows initApiList one retry on failure.
                            instance.initApiList(false);
                        }
                    }
                    // Read outside the lock, so a fetch that failed in another thread is also
                    // reported as not initialized here.
                    if (instance.isInitialized()) {
                        manager = instance;
                    } else {
                        reject(new PromisedTask.TaskError().setCode(NetworkErrorCode.E_NOT_INITIALIZED.getValue()));
                    }
                }
                return manager;
            }
        }.start(null);
    }

    public static String getAppName() {
        // The YMK flavor is split by package name: the single matching package sends ymk, and any
        // other sends ymkbeta. Every other flavor sends its flavor string unchanged.
        return (PackageUtils2.getFlavor().equals("YMK")) ?
                "com.torletro.youcammakeup".equals(PfCommon.getContext().getPackageName()) ? "ymk" : "ymkbeta" : PackageUtils2.getFlavor();
    }

    /**
     * Blocks until the list request finishes. firstTry is true only on the nested call, so one
     * call makes at most two attempts: false, then fails, then initApiList(true), then fails and
     * stops.
     */
    private void initApiList(boolean firstTry) {
        NetRequest request = new NetRequest(domain);
        DeviceInfo deviceInfo = new DeviceInfo();
        // Each device field becomes a request parameter, including the empty account ids used when
        // no account is signed in.
        Map<String, String> parameters = deviceInfo.toMap();
        for (String key : parameters.keySet()) {
            request.addParam(key, parameters.get(key));
        }
        request.setTag("application/x-www-form-urlencoded");

        try {
            new RequestSender()
                    .send(request)
                    .then(new PromisedTask<String, Void, Void>() {
                                @Override
                                protected void onError(TaskError e) {
                                    logger.error("MeetingNetworkManager", "[onError]initApiList:" + e );
                                }

                                @Override
                                protected Void run(String s) {
                                    // Writes the volatile flag that ensureInitialized reads both
                                    // outside and inside the lock.
                                    initialized = parseInitResponse(s);
                                    return null;
                                }
                            }
                    )
                    .get();    // wait for done
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the chain is logged as not ready; any other
            // Throwable is logged generically below, and neither is rethrown.
            Log.e("MeetingNetworkManager", "DoNetworkManager is not ready");
            logger.error("MeetingNetworkManager", "[Error] DoNetworkManager is not ready");
        } catch (Throwable t) {
            Log.d("MeetingNetworkManager", "", t);
            logger.error("MeetingNetworkManager", "[Error] Throwable:" + t );
        }

        // Only the outer call retries, because the nested call passes true and stops there.
        if (!isInitialized() && !firstTry) { // try one more time.
            initApiList(true);
        }
    }

    private boolean isInitialized() {
        return initialized;
    }

    /**
     * Parse the json into the response and check it
     *
     * @param response JSON string of the API list
     * @return whether a response was parsed
     */
    private boolean parseInitResponse(String response) {
        boolean succeeded = true;

        response = replaceDomainPlaceholders(response);
        this.response = Response.GSON.fromJson(response, Response.class);

        if (this.response == null) {
            succeeded = false;
        } else {
            Log.debug("MeetingNetworkManager", "initResponse = " + this.response);
            logger.info("MeetingNetworkManager", "parseInitResponse:" + this.response);
        }

        return succeeded;
    }

    /**
     * Parses the JSON once to read its domain section, then replaces each {fieldName} token with
     * that field's value. Example: domain.read = h1 turns "{read}/isBA" into "h1/isBA". Only
     * public, non-static Domain fields are used, and an empty or null value leaves its token
     * untouched. Without a domain section, the JSON is returned unchanged.
     */
    private static String replaceDomainPlaceholders(String json) {
        Response response = Model.modelFromJsonString(Response.class, json);
        if (response == null || response.domain == null) {
            return json;
        }
        Field[] domainFields = Response.Domain.class.getDeclaredFields();
        for (Field field : domainFields) {
            try {
                if (!Modifier.isPublic(field.getModifiers()) // skip the field is not public
                        || Modifier.isStatic(field.getModifiers())) {   // skip static field
                    continue;   // the field is not matched. Handle next field.
                }
                // A non-String field would throw ClassCastException, which is caught below so the
                // loop moves on to the next field.
                String value = (String) field.get(response.domain);
                if (!TextUtils.isEmpty(value)) {
                    json = json.replace("{" + field.getName() + "}", value);
                }
            } catch (IllegalAccessException | ClassCastException e) {
                Log.verbose("MeetingNetworkManager", "", e);
            }
        }
        return json;
    }

    /**
     * Creates a task that turns an HTTP response into its body string and fails on error status codes.
     * @return The task to generate a response
     */
    public static PromisedTask<NetTask.HttpResponse, Void, String> newResponseHandler() {
        return new NetResponseHandler();
    }

    /**
     * Remembers the response it last ran on so onError can log its message; newResponseHandler
     * returns a new instance per call, so this state is not shared between chains.
     */
    public static class NetResponseHandler extends NetTask.BodyStringTask {
        NetTask.HttpResponse lastResponse;

        @Override
        protected String run(NetTask.HttpResponse response) {
            lastResponse = response;

            String body = null;
            // A null response is passed to the base body task as is, leaving its handling to that
            // class.
            if (response == null) {
                body = super.run(null);
            } else if (response.statusCode == 420) {
                try {
                    AccountManager.clearAccountInfo(true,  true, BcLib.getServerMode()).get();
                } catch (com.pf.common.utility.PromisedTask.TaskError e) {
                    logger.info("MeetingNetworkManager", "clearAccountInfo fail, exception: " + e.getMessage());
                }
                reject(new PromisedTask.TaskError().setCode(response.statusCode));
            } else if (response.statusCode >= 400) {
                reject(new PromisedTask.TaskError().setCode(response.statusCode));
            } else {
                body = super.run(response);
            }

            return body;
        }

        @Override
        protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
            // Logs only when a response with a URI was seen, so rejections raised before any reply
            // stay silent here.
            if (lastResponse != null && lastResponse.uri != null) {
                Log.e("MeetingNetworkManager", "Network Fail: " + errorCode + " " + (lastResponse.message != null ? lastResponse.message : "null"));
            }
        }
    }

    /**
     * Parsed API list: each nested string is an endpoint URL, which request classes pass to
     * NetRequest after placeholder substitution.
     */
    @InheritedMarker
    public static class Response extends Model {
        public static final Gson GSON = new GsonBuilder().create();
        public Domain domain;
        public String defMServ;
        public MServs mservs;
        public BA ba;
        public Call call;
        public User user;
        public Brand brand;
        public Misc misc;
        public boolean enableConsult;
        public com.torletro.beautycircle.utility.doserver.DoNetworkManager.Response.File file;

        /**
         * Its public String fields name the {token} placeholders replaced throughout the list, so
         * adding a field here adds a token.
         */
        @InheritedMarker
        public static class Domain extends com.renvivel.model.Model {
            public String read;
            public String write;
        }

        @InheritedMarker
        public static class AppVer extends Model {
            public String current;
            public String minimum;
        }

        @InheritedMarker
        public static class Misc extends Model {
            public String getServerTime;
            public AppVer appVer;
            public int minAge;
        }

        @InheritedMarker
        public static class File extends com.renvivel.model.Model {
        	public String getUploadUrl;
        }

        @InheritedMarker
        public static class MServs extends com.renvivel.model.Model {
        	public String MC_DEMO_0001;
        }

        @InheritedMarker
        public static class BA extends com.renvivel.model.Model {
        	public String isBA;
        	public String online;
        	public String offline;
        	public String ready;
        }

        @InheritedMarker
        public static class Call extends com.renvivel.model.Model {
        	public String getCallId;
        	public String create;
        	public String preJoin;
        	public String listCallHistory;
        	public String leave;
        	public String rate;
        	public String confirmJoin;
        	public String updateMedia;
        	public String getCallInfo;
        	public String reJoin;
        	public String getCallStatus;
            public String isClientExist;
            public String sendMsg;
            public String startStreaming;
        }

        @InheritedMarker
        public static class Brand extends com.renvivel.model.Model {
        	public String listBrand;
        	public String getFormProds;
        	public String listProds;
        	public String getBrand;
        }

        @InheritedMarker
        public static class User extends com.renvivel.model.Model {
            public String updateDevice;
        	public String getStats;
            public String getGiftDetail;
            public String claimGift;
            public String listGiftGroup;
            public String listCalledUser;
        }
    }

    /**
     * Negative values keep these apart from HTTP status codes, which reach reject too.
     */
    public enum  NetworkErrorCode {
        E_CONNECT_FAIL(-1),
        E_BAD_REQUEST(-2),
        E_NOT_INITIALIZED(-3),
        E_EMPTY_RESPONSE(-4),
        E_CONNECT_CANCELLED(-5),
        E_VIDEO_CONSULTATION_NOT_ENABLE(-6);

        private final int value;
        NetworkErrorCode(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public enum UserRole {
        BA("BA"),
        USER("USER");

        private final String name;
        UserRole(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
    };

    /**
     * Snapshot of device and account values taken at construction; toMap turns it into the init
     * request's form parameters.
     */
    private static class DeviceInfo {
        public final String appName;
        public final String version;
        public final String versionType;
        public final String buildNumber;
        public final String locale;
        public final String apnsToken;
        public final String apnsType;
        public final String uuid;
        public final String model;
        public final String vendor;
        public final String resolution;
        public final String apiVersion;
        public final String aid; // accountid & userid
        public final String userId;
        public final String network;

        DeviceInfo() {
            appName = getAppName();
            version = BcLib.getVersionName();
            versionType = "Android";
            buildNumber = BcLib.getCachedVersionName();
            locale = AccountManager.getLocale();
            uuid = UMAUniqueID.getUniqueId(PfCommon.getContext());
            model = Build.MODEL;
            vendor = Build.MANUFACTURER;
            resolution = DeviceUtils.getScreenSize();
            apiVersion = "1.0";
            // Missing or firebase registration types are reported as gcm.
            apnsType = normalizePushType(RegistrationManager.getRegistrationType());
            apnsToken = RegistrationManager.getRegistrationId();

            // The account id is boxed; when it is null, aid and userId both become empty strings,
            // otherwise both carry the same id text.
            if (AccountManager.getAccountId() != null) {
                aid = Long.toString(AccountManager.getAccountId());
                userId = aid;
            } else {
                aid = "";
                userId = "";
            }
            network = NetworkUtils.getNetworkType(PfCommon.getContext());
        }

        /**
         * version is sent under both version and appVersion, and the keys ap and vender go out
         * spelled exactly as written.
         */
        Map<String, String> toMap() {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("ap", appName);
            parameters.put("version", version);
            parameters.put("appVersion", version);
            parameters.put("versionType", versionType);
            parameters.put("buildNumber", buildNumber);
            parameters.put("locale", locale);
            parameters.put("uuid", uuid);
            parameters.put("model", model);
            parameters.put("vender", vendor);
            parameters.put("resolution", resolution);
            parameters.put("apiVersion", apiVersion);
            parameters.put("apnsToken", apnsToken);
            parameters.put("apnsType", apnsType);
            parameters.put("aid", aid);
            parameters.put("userId", userId);
            parameters.put("network", network);
            return parameters;
        }
    }

    /**
     * An empty type or firebase in any case becomes gcm; any other type passes through unchanged,
     * so gcm stays gcm.
     */
    private static String normalizePushType(String type) {
        if (TextUtils.isEmpty(type)) {
            type = "gcm";
        } else if ("firebase".equalsIgnoreCase(type)) {
            type = "gcm";
        }
        return type;
    }

    /**
     * The single instance getManager resolves with; its initialized flag and response are the
     * state shared by all callers.
     */
    private static final DoNetworkManager INSTANCE = new DoNetworkManager();
    private static final ExecutorService executor;
    static {
        // Work beyond five busy threads waits in the unbounded queue, because ThreadPoolExecutor
        // adds threads above the core size only when the queue is full.
        executor = new ThreadPoolExecutor(5, 100,
                5000L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                NamedThreadFactory.numbered("doserver::DoNetworkManager"));
    }
    /**
     * Set by parseInitResponse; endpoint lookups read it only after getManager resolves.
     */
    public Response response;
    /**
     * Set only by init; while it is empty, ensureInitialized rejects with E_NOT_INITIALIZED.
     */
    private static String domain;
    private static LogWriter logger = Logger.NO_OP_LOGGER;
    /**
     * volatile, so the unlocked check in ensureInitialized sees the write made by the fetching
     * thread.
     */
    volatile boolean initialized;
    /**
     * While false, ensureInitialized rejects every call with E_VIDEO_CONSULTATION_NOT_ENABLE
     * before any domain check or fetch.
     */
    private static boolean enabled;
}
