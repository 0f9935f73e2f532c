package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.model.DiscoverTabItem;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Request;

import java.util.concurrent.ExecutionException;

/**
 * The beauty-circle API client: fetches the init document of the selected server once (sending
 * the client's API headers), keeps it, and hands every endpoint call the ready client. Every
 * endpoint URL comes from the init document's groups.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    private static final ApiClient INSTANCE = new ApiClient();
    private static PromisedTask<?, ?, ApiClient> readyTask;
    private static String readyServer;

    /** The last init document, under each name its readers use. */
    public static Key.Init.Response config, serverConfig, configs, urls, lastResponse, initResponse, userData;
    public static Key.Init.Response.Misc initMisc, shopSetting;
    /** Run once a registration that was asked for before sharing has succeeded. */
    public static Runnable afterRegisterAction;
    /** Run when initialize() has fetched the init document. */
    public static Runnable pendingTask;
    public static final UrlResolver urlResolver = new UrlResolver();

    public static class ServerNameProvider {
        /**
         * The system property "bc.api.url" points every server mode at another host, such as the
         * local replacement server.
         */
        public static final String URL_PROPERTY = "bc.api.url";

        public static String[] getServerNames() {
            return new String[]{BcLib.PRODUCTION, "DEMO"};
        }

        public static String getServerUrl(String mode) {
            String url = System.getProperty(URL_PROPERTY);
            if (url != null && !url.isEmpty()) {
                return url;
            }
            return "DEMO".equals(mode) ? "https://api-demo.app-home.example/api/" : "https://api.app-home.example/api/";
        }
    }

    public static class UrlResolver {
        public String getBaseUrl(String serverType) {
            return ServerNameProvider.getServerUrl(serverType);
        }
    }

    /** Turns a response into its body, failing on an error status; 420 (expired session) signs out. */
    public static class ResponseHandler extends NetTask.BodyStringTask {
        @Override
        protected String run(NetTask.HttpResponse response) {
            if (response != null && response.statusCode == 420) {
                try {
                    AccountManager.clearAccountInfo(true, true, BcLib.getServerMode()).get();
                } catch (com.pf.common.utility.PromisedTask.TaskError e) {
                    Log.e(TAG, "clearAccountInfo", e);
                }
                reject(new PromisedTask.TaskError().setCode(response.statusCode));
                return null;
            } else if (response != null && response.statusCode >= 400) {
                reject(new PromisedTask.TaskError().setCode(response.statusCode));
                return null;
            }
            return super.run(response);
        }
    }

    /**
     * The ready client. The first call, or the first after a server switch or a failed init, sends
     * the init request; later calls wait for the same one.
     */
    public static synchronized PromisedTask<?, ?, ApiClient> getInstance() {
        String server = ServerNameProvider.getServerUrl(BcLib.getServerMode());
        if (readyTask == null || !server.equals(readyServer) || readyTask.isCancelled()) {
            Key.Init.initialize();
            Key.Init.ApiHeaders headers = Key.Init.headers;
            Request request = new Request(server + "v5.7/init.action");
            request.addParam("version", headers.version);
            request.addParam("platform", headers.platform);
            request.addParam("uniqueId", headers.uniqueId);
            request.addParam("model", headers.deviceModel);
            request.addParam("vendor", headers.deviceManufacturer);
            request.addParam("pushType", headers.pushType);
            request.addParam("locale", AccountManager.getLocale());
            readyServer = server;
            readyTask = NetTask.postWithDefaultRetry().start(request).then(parseResponse())
                    .then(new PromisedTask<String, Void, ApiClient>() {
                        @Override
                        protected ApiClient run(String body) {
                            Key.Init.Response response = Model.modelFromJsonString(Key.Init.Response.class, body);
                            if (response == null) {
                                reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.EMPTY_RESPONSE.getCode()));
                                return null;
                            }
                            config = serverConfig = configs = urls = lastResponse = initResponse = userData = response;
                            initMisc = shopSetting = response.misc;
                            if (response.discoverTab != null) {
                                // The discover page's tabs, kept where the discover page reads them; an open one reads them again.
                                DiscoverTabItem tabs = new DiscoverTabItem();
                                tabs.tabList = response.discoverTab;
                                BeautyCirclePreferences.getInstance().putString("BeautyOptoinList", tabs.toString());
                                PfCommon.runOnMainThread(() -> RefreshManager.tabRefreshEvent.notifyListeners(null));
                            }
                            return INSTANCE;
                        }

                        @Override
                        protected void onError(TaskError code) {
                            synchronized (ApiClient.class) {
                                readyTask = null;
                            }
                        }
                    });
        }
        return readyTask;
    }

    public static PromisedTask<?, ?, ApiClient> init() { return getInstance(); }
    public static PromisedTask<?, ?, ApiClient> prepare() { return getInstance(); }
    public static PromisedTask<?, ?, ApiClient> getReadyTask() { return getInstance(); }
    public static PromisedTask<?, ?, ApiClient> requestInit() { return getInstance(); }

    /** Starts the init and then runs pendingTask on the main thread. */
    public static void initialize() {
        getInstance().then(new PromisedTask<ApiClient, Void, Void>() {
            @Override
            protected Void run(ApiClient client) {
                final Runnable task = pendingTask;
                pendingTask = null;
                if (task != null) {
                    PfCommon.runOnMainThread(task);
                }
                return null;
            }
        });
    }

    public static boolean isReady() {
        return config != null && readyTask != null;
    }

    public static boolean isAvailable() { return isReady(); }
    public static boolean hasInitResponse() { return isReady(); }

    public static boolean isChatEnabled() {
        return config != null && config.message != null && config.message.domainUrl != null;
    }

    /** Picks an endpoint URL from the init document; a missing group or entry gives null. */
    public interface Endpoint {
        String url(Key.Init.Response response);
    }

    /**
     * Sends a call to an endpoint of the init document once the client is ready, with the
     * parameters given as name, value pairs, and gives the response body. An endpoint the server
     * did not name fails with NOT_INITIALIZED.
     */
    public static PromisedTask<?, ?, String> send(final boolean post, final Endpoint endpoint, final Object... params) {
        return getInstance().then(new PromisedTask<ApiClient, Void, Request>() {
            @Override
            protected Request run(ApiClient client) {
                String url = null;
                try {
                    url = endpoint.url(config);
                } catch (NullPointerException e) {
                    Log.w(TAG, "no endpoint group", e);
                }
                if (url == null) {
                    reject(new PromisedTask.TaskError().setCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode()));
                    return null;
                }
                Request request = new Request(url);
                for (int i = 0; i + 1 < params.length; i += 2) {
                    request.addParam((String) params[i], params[i + 1]);
                }
                return request;
            }
        }).then(post ? NetTask.postNoRetry() : NetTask.getNoRetry()).then(getExecutor());
    }

    public static <T extends Model> PromisedTask<String, Void, T> toModel(final Class<T> cls) {
        return new PromisedTask<String, Void, T>() {
            @Override
            protected T run(String body) {
                return Model.modelFromJsonString(cls, body);
            }
        };
    }

    public static <T> PromisedTask<String, Void, NetworkCommon.ListResponse<T>> toList(final Class<T> cls) {
        return new PromisedTask<String, Void, NetworkCommon.ListResponse<T>>() {
            @Override
            protected NetworkCommon.ListResponse<T> run(String body) {
                return new NetworkCommon.ListResponse<>(cls, body);
            }
        };
    }

    public static PromisedTask<NetTask.HttpResponse, Void, String> getExecutor() {
        return new ResponseHandler();
    }

    public static PromisedTask<NetTask.HttpResponse, Void, String> parseResponse() { return getExecutor(); }
    public static PromisedTask<NetTask.HttpResponse, Void, String> readResponse() { return getExecutor(); }
    public static PromisedTask<NetTask.HttpResponse, Void, String> checkResponse() { return getExecutor(); }
    public static PromisedTask<NetTask.HttpResponse, Void, String> toResponseString() { return getExecutor(); }
    public static PromisedTask<NetTask.HttpResponse, Void, String> getSendRequestTask() { return getExecutor(); }
}
