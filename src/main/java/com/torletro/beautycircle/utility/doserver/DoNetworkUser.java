/*
 * Holds Gson models for the consultation server's user responses and one query, listCalledUsers.
 * The query first waits for DoNetworkManager, builds a request against the endpoint URL the
 * manager holds, and posts it with the default retry. It then passes the body through the shared
 * response handler, logs the raw JSON and parses it into Result<List<BAInfo>>. BAInfo keeps the
 * advisor and brand accounts as embedded JSON strings, which its getters decode on demand with the
 * same shared GSON instance.
 */
package com.torletro.beautycircle.utility.doserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renvivel.model.Model;
import com.pf.common.cache.CachePolicies;
import com.pf.common.json.InheritedMarker;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.List;

public class DoNetworkUser {

    /**
     * Pretty printing only affects serialization; here the instance is used for parsing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String TAG = "DoNetworkUser";

    @InheritedMarker
    public static class BCAccountInfo extends Model {
        private final long userId;
        private final String avatar;
        private final String name;
        private final String iconUrl;

        /**
         * Gson uses this no-argument constructor, so fields absent from the JSON keep these
         * defaults: userId -1 and empty strings.
         */
        BCAccountInfo() {
            iconUrl = "";
            userId = -1;
            avatar = "";
            name = "";
        }

        public long getUserId() {
            return userId;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }
    }

    @InheritedMarker
    public static class BAInfo extends Model {
        private long id;
        /**
         * baInfo and brandInfo hold JSON text, not objects, and are decoded by the getters below.
         */
        private String baInfo;
        private String brandInfo;
        private boolean isActive;

        /**
         * The JSON is parsed again on every call. Null text or any parse failure gives a default
         * account whose userId is -1.
         */
        public BCAccountInfo getBaAccount() {
            BCAccountInfo account;
            try {
                account = (baInfo != null) ? GSON.fromJson(baInfo, BCAccountInfo.class) : new BCAccountInfo();
            } catch (Throwable e) {
                Log.verbose(TAG, "", e);
                account = new BCAccountInfo();
            }
            return account;
        }

        /**
         * Same as getBaAccount, but reads brandInfo.
         */
        public BCAccountInfo getBrandAccount() {
            BCAccountInfo account;
            try {
                account = (brandInfo != null) ? GSON.fromJson(brandInfo, BCAccountInfo.class) : new BCAccountInfo();
            } catch (Throwable e) {
                Log.verbose(TAG, "", e);
                account = new BCAccountInfo();
            }
            return account;
        }

        public boolean isActive() {
            return isActive;
        }
    }

    @InheritedMarker
    public static class Result<T> extends Model {
        /**
         * Accepts either the "result" or the "results" key.
         */
        @SerializedName(value = "result", alternate = "results")
        private T result;
        /**
         * The field is boxed, so a missing value reads as null. Its value is the kind
         * listCalledUsers accepts as next.
         */
        private Long next;

        public Long getNext() {
            return next;
        }

        public T getResult() {
            return result;
        }
    }

    @InheritedMarker
    public static class Stats extends Model {
        private long rateCount = 0;
        private long rate = 0;
        private long callLen = 0;
    }

    @InheritedMarker
    public static class CustomerInfo extends Model {
        private long id;
        private String userInfo;
    }

    @InheritedMarker
    public static class AvailableTypeAndInfo extends Model {
        private String on;
        private String type;
    }

    @InheritedMarker
    public static class GiftGroup extends Model {
        private long groupId;
        private String infos;
        private long beginTime;
        private long endTime;
    }

    @InheritedMarker
    public static class GiftInfo extends Model {
        private long amount;
        private int onViewed;
        private String type;
        private String imgUrl;
        private String title;
        /**
         * Filled from the JSON key "desc".
         */
        @SerializedName("desc")
        private String description;
        private long calledLen;
    }

    @InheritedMarker
    public static class GiftDetail extends Model {
        private long groupId;
        private long typeId;
        private String infos;
        private long beginTime;
        private long endTime;
        private Boolean claimed;
    }

    /**
     * Always queries with the USER role name. With cached set, a response is reused for up to 5
     * minutes.
     */
    public static PromisedTask<?, ?, Result<List<BAInfo>>> listCalledUsers(final long userId, final int limit, final Long next, final boolean cached) {
        return fetchCalledUsersJson(userId, DoNetworkManager.UserRole.USER.getName(), limit, next, cached)
                .then(new PromisedTask<String, Object, Result<List<BAInfo>>>() {
                    @Override
                    protected Result<List<BAInfo>> run(String json) {
                        // The anonymous TypeToken subclass keeps the full generic type, which
                        // plain Result.class would erase.
                        return GSON.fromJson(json, new TypeToken<Result<List<BAInfo>>>() {}.getType());
                    }
                });
    }

    private static PromisedTask<?, ?, String> fetchCalledUsersJson(final long userId, final String role, final int limit, final Long next, final boolean cached) {
        return DoNetworkManager.getManager()
                .then(new PromisedTask<DoNetworkManager, Void, NetRequest>() {
                    @Override
                    protected NetRequest run(DoNetworkManager manager) {
                        // The endpoint URL comes from the manager's loaded response, which is why
                        // this step runs only after getManager resolves.
                        NetRequest request = new NetRequest(manager.response.user.listCalledUser);
                        request.addParam("curUserId", userId);
                        request.addParam("curUserRole", role);
                        request.addParam("limit", limit);
                        // A null next requests the first page.
                        if (next != null) {
                            request.addParam("next", next);
                        }
                        if (cached) {
                            request.setCacheable(true);
                            // 300000 ms is 5 minutes.
                            request.setCachePolicy(new CachePolicies.TimeGapPolicy(300000L));
                        }
                        return request;
                    }
                })
                .then(NetTask.<NetRequest>postWithDefaultRetry())
                .then(DoNetworkManager.<String>newResponseHandler())
                .then(new PromisedTask<String, Void, String>() {
                    @Override
                    protected String run(String json) {
                        // Logs the raw body and passes it on unchanged for parsing.
                        DoNetworkManager.getLogger().verbose(TAG, "[listCalledUser]" + json);
                        return json;
                    }
                });
    }
}
