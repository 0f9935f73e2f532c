/*
 * Fetches one brand record through the shared DoNetworkManager promise chain and maps the JSON
 * onto nested Gson models. getBrand builds an async request with a one-hour time-gap cache policy
 * and posts it. The manager's handler rejects error statuses, and the body is parsed into a Result
 * wrapping BrandResult. BrandResult keeps its brand details as a JSON string, which getBrandInfo
 * parses on each call with this class's Gson. The remaining models describe product lists, looks,
 * SKUs and service-hour ranges.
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

import java.util.List;

public class DoNetworkBrand {
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public static PromisedTask<?, ?, Result<BrandResult>> getBrand(final long id) {
        //noinspection Convert2Lambda
        return DoNetworkManager.getManager()
                .then(new PromisedTask<DoNetworkManager, Void, NetRequest>() {
                    @Override
                    protected NetRequest run(DoNetworkManager manager) {
                        NetRequest request = new NetRequest(manager.response.brand.getBrand);
                        // The brand id is the only request parameter.
                        request.addParam("id", id);
                        // Async and cached per brand id for one hour.
                        request.setAsync(true);
                        request.setCachePolicy(new CachePolicies.TimeGapPolicy(DateUtils.HOUR_IN_MILLIS));
                        return request;
                    }
                })
                .then(NetTask.postWithDefaultRetry())
                .then(DoNetworkManager.newResponseHandler())
                .then(new PromisedTask<String, Void, Result<BrandResult>>() {
                    @Override
                    protected Result<BrandResult> run(String s) {
                        // Logs the raw body at verbose level before parsing.
                        DoNetworkManager.getLogger().verbose("DoNetworkBrand", "[getBrand]" + s);
                        // TypeToken keeps the BrandResult type argument; with the envelope's
                        // alternate name, a body keyed either result or results fills the same
                        // field.
                        return gson.fromJson(s, new TypeToken<Result<BrandResult>>(){}.getType());
                    }
                });
    }

    @InheritedMarker
    public static class Result<T> extends Model {
        /**
         * Accepts either key for the payload, unlike the BA envelope, which reads only result.
         */
        @SerializedName(alternate = { "results" }, value = "result")
        private T result;

        public T getResult() {
            return result;
        }
    }

    /**
     * Brand record; active and fee stay plain ints as sent, and info holds a nested JSON object
     * encoded as a string.
     */
    @InheritedMarker
    public static class BrandResult extends Model {
        private long id;
        private String info;
        private String serviceHour;
        private String serviceHours;
        private String locale;
        private String extraInfo;
        @SerializedName("mServId")
        private String serverId;
        private int active;
        private int fee;

        public int getFee() {
            return fee;
        }

        /**
         * Parses info afresh on each call without caching; a null info makes Gson return null, and
         * malformed JSON makes fromJson throw.
         */
        public BrandInfo getBrandInfo() {
            return gson.fromJson(info, BrandInfo.class);
        }

        public int getActive() {
            return active;
        }

        public String getServerId() {
            return serverId;
        }

        public String getServiceHour() {
            return serviceHour;
        }
    }

    /**
     * Listing shape: the brands, a default brand and a free BA count.
     */
    @InheritedMarker
    public static class ListBrandResult extends Model {
        private List<BrandResult> brands;
        private int freeBACount;
        private BrandResult defBrand;
    }

    /**
     * Shape of the JSON string held in BrandResult.info and decoded by getBrandInfo.
     */
    @InheritedMarker
    public static class BrandInfo extends Model {
        private long userId;
        private String name;
        private String iconUrl;
        private String avatar;

        public String getAvatar() {
            // Turns a missing avatar into an empty string, so this getter never returns null.
            return avatar == null ? "" : avatar;
        }
    }

    /**
     * Info and product objects arrive as raw JSON strings; prodObjs is renamed to productObjects
     * here, while FormProducts keeps the wire name as its field.
     */
    @InheritedMarker
    public static class Products extends Model {
        private long id;
        private String info;
        @SerializedName("prodObjs")
        private String productObjects;
    }

    @InheritedMarker
    public static class FormProducts extends Model {
        private String formId;
        private String info;
        private String prodObjs;
    }

    @InheritedMarker
    public static class SkusAndLooks extends Model {
        private List<Sku> skus;
        private List<Look> looks;
    }

    @InheritedMarker
    public static class Info extends Model {
        private boolean enableSkuLink;
    }

    @InheritedMarker
    public static class ExtraInfo extends Model {
        private String brandLogo;
    }

    @InheritedMarker
    public static class Sku extends Model {
        private String guid;
    }

    @InheritedMarker
    public static class Look extends Model {
        private String guid;
        private String name;
        private String thumb;
    }

    /**
     * Splits hours into a normal list and a special list; either list stays null when its key is
     * absent.
     */
    @InheritedMarker
    public static class ServiceHours extends Model {
        private List<NormalServiceHour> normal;
        private List<SpecialServiceHour> special;
    }

    /**
     * Range parts are plain ints copied from the JSON, with no range checks on parse.
     */
    @InheritedMarker
    public static class NormalServiceHour extends Model {
        private int bMin;
        private int bHr;
        private int eMin;
        private int eHr;
        private int bDay;
        private int eDay;
    }

    /**
     * Carries bMon, eMon, bDate and eDate in place of NormalServiceHour's bDay and eDay, again
     * without validation.
     */
    @InheritedMarker
    public static class SpecialServiceHour extends Model {
        private int bMon;
        private int eMon;
        private int bDate;
        private int eDate;
        private int bMin;
        private int bHr;
        private int eMin;
        private int eHr;
    }
}
