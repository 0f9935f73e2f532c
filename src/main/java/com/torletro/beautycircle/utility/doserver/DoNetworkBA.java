/*
 * Wraps two BA server calls as promise chains. Each chain waits for the shared DoNetworkManager,
 * builds a NetRequest against an endpoint URL from the manager's parsed API list, and posts it
 * with the default retry. The manager's response handler then turns the HTTP reply into a body
 * string, rejecting error statuses. isBA parses that body into typed Result models, while offline
 * only logs it.
 */
package com.torletro.beautycircle.utility.doserver;

import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renvivel.model.Model;
import com.pf.common.json.InheritedMarker;
import com.pf.common.cache.CachePolicies;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.NetRequest;

public class DoNetworkBA {
    /**
     * Shared by every parse in this class; pretty printing only changes Gson output, not how
     * fromJson reads.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Shorthand for isBA(baId, false), so it always builds the uncached request.
     */
    public static PromisedTask<?, ?, Result<IsBAResult>> isBA(final long baId) {
        return isBA(baId, false);
    }

    /**
     * Steps run strictly in order, each after the previous one resolves, so a rejection from
     * getManager means no request is ever built or sent.
     */
    public static PromisedTask<?, ?, Result<IsBAResult>> isBA(final long baId, final boolean cached) {
        //noinspection Convert2Lambda
        return DoNetworkManager.getManager()
                .then(new PromisedTask<DoNetworkManager, Void, NetRequest>() {
                    @Override
                    protected NetRequest run(DoNetworkManager manager) {
                        // The URL is read from the API list the manager loaded, after its domain
                        // placeholders were substituted, so this runs only once getManager has
                        // resolved.
                        NetRequest request = new NetRequest(manager.response.ba.isBA);
                        request.addParam("baId", baId);
                        // Only the cached variant is async, keeps the connection alive and gets a
                        // time-gap policy.
                        if (cached) {
                            request.setAsync(true);
                            request.setKeepAlive(true);
                            request.setRetryPolicy(new CachePolicies.TimeGapPolicy(DateUtils.DAY_IN_MILLIS));
                        }
                        return request;
                    }
                })
                .then(NetTask.postWithDefaultRetry())
                .then(DoNetworkManager.newResponseHandler())
                .then(new PromisedTask<String, Void, Result<IsBAResult>>() {
                    @Override
                    protected Result<IsBAResult> run(String s) {
                        // Logs the raw body at verbose level under the method's tag before
                        // parsing.
                        DoNetworkManager.getLogger().verbose("DoNetworkBA", "[isBA]" + s);
                        // The anonymous TypeToken subclass keeps the IsBAResult type argument, so
                        // Gson fills result with that class instead of a generic map; a body
                        // without a result key leaves getResult() null.
                        return gson.fromJson(s, new TypeToken<Result<IsBAResult>>(){}.getType());
                    }
                });
    }

    /**
     * Sends the push token, app name, a fixed OS string and the locale to the offline endpoint;
     * the reply body is logged and dropped, so callers learn only whether the chain resolved or
     * rejected.
     */
    public static PromisedTask<?, ?, Void> offline(final String token, final String apnsToken, final String locale) {
        return DoNetworkManager.getManager()
                .then(new PromisedTask<DoNetworkManager, Void, NetRequest>() {
                    @Override
                    protected NetRequest run(DoNetworkManager manager) {
                        NetRequest request = new NetRequest(manager.response.ba.offline);
                        request.addParam("token", token);
                        // Same app name the manager sends in its device info during init.
                        request.addParam("app", DoNetworkManager.getAppName());
                        request.addParam("os", "Android");
                        request.addParam("apnsToken", apnsToken);
                        request.addParam("locale", locale);
                        return request;
                    }
                })
                .then(NetTask.postWithDefaultRetry())
                .then(DoNetworkManager.newResponseHandler())
                .then(new PromisedTask<String, Void, Void>() {
                    @Override
                    protected Void run(String s) {
                        DoNetworkManager.getLogger().verbose("DoNetworkBA", "[offline]" + s);
                        // Null is the only Void value; resolving the task is itself the success
                        // signal.
                        return null;
                    }
                });
    }

    /**
     * Envelope whose payload sits under the JSON key result; unlike the brand envelope, no
     * alternate key is accepted.
     */
    @InheritedMarker
    public static class Result<T> extends Model {
        private T result;

        public T getResult() {
            return result;
        }
    }

    /**
     * Payload of isBA; every field is filled by Gson, but only isActive and brandId have getters
     * here.
     */
    @InheritedMarker
    public static class IsBAResult extends Model {
        private boolean isActive;
        private long brandId;
        private String brandInfo;
        private String brandIds;
        private String serviceHour;
        private String locale;
        private String apnsToken;
        private String serviceHours;
        private String extraInfo;
        private long rate;
        private long rateCount;
        /**
         * The wire key differs from the field name, so this annotation alone binds mServId to
         * serverId.
         */
        @SerializedName("mServId")
        private String serverId;

        public long getBrandId() {
            return brandId;
        }

        public boolean isActive() {
            return isActive;
        }
    }

    /**
     * Holds only the server id, read from the mServId key.
     */
    @InheritedMarker
    public static class OnlineResult extends Model {
        @SerializedName("mServId")
        private String serverId;
    }
}
