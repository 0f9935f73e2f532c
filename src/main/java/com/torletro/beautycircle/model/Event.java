/*
 * Groups the event-related models. BrandEvent and BeautyBuzzInfo implement Cache.Cacheable:
 * getCacheKey joins the simple class name and id, and toCache stores that key, the full class
 * name, a timestamp and the model's toString() output. JSON held in string fields is parsed on
 * demand: metadata into Metadata, and ReceiveUserInfo's receiveTemplate and address into
 * ReceiveTemplate and AddressInfo. getEventStatus sorts an event into upcoming, ongoing or expired
 * by comparing a given time with its start and end times.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Cache;
import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.Date;

/**
 * Model essentials of an event.
 */
public class Event {
    public static class BrandEvent extends Model implements Cache.Cacheable {
        public static int EVENT_UPCOMING = 0;
        public static int EVENT_ONGOING = 1;
        public static int EVENT_EXPIRED = -1;

        public static String SelectUser = "SelectUser";
        public static String LimitProdNum = "LimitProdNum";

        public Long id;
        public Long brandId;
        public String eventType;
        public String locale;
        public String eventLink;
        public Uri imageUrl;
        public Date startTime;
        public Date endTime;
        public Date lastModified;
        public String metadata;
        public String serviceType;
        public String userStatus;
        public Integer priority;
        public Integer quantity;
        public Integer joinNum;

        @Override
        public Long getId() {
            return id;
        }

        /**
         * Parses the metadata JSON string anew on every call; the result is not kept on the
         * instance.
         */
        public Metadata parseMetadata() {
            return Model.modelFromJsonString(Metadata.class, metadata);
        }

        /**
         * Example with start 10:00 and end 12:00: now at 09:00 gives EVENT_UPCOMING, now from
         * 10:00 up to but not including 12:00 gives EVENT_ONGOING, and 12:00 or later gives
         * EVENT_EXPIRED. EXPIRED is also returned whenever now, startTime or endTime is null.
         */
        public int getEventStatus(Date now) {
            if (now != null && startTime != null && endTime != null) {
                if (now.compareTo(startTime) < 0)
                    return Event.BrandEvent.EVENT_UPCOMING;
                else if (now.compareTo(endTime) < 0)
                    return Event.BrandEvent.EVENT_ONGOING;
            }
            return Event.BrandEvent.EVENT_EXPIRED;
        }

        @Override
        public String getCacheKey() {
            // Uses the simple name of the runtime class, so a BrandEventInfo with id 5 gets
            // "BrandEventInfo_5" and does not collide with a BrandEvent of the same id. A null id
            // gives a key ending in "_null".
            return getClass().getSimpleName() + "_" + id;
        }

        @Override
        public Cache toCache() {
            Cache cache = new Cache();
            cache.id = getCacheKey();
            // type stores the fully qualified class name, while id uses only the simple name.
            cache.type = getClass().getName();
            // Keeps the event's own lastModified, unlike BeautyBuzzInfo, which stamps the current
            // time.
            cache.lastModified = lastModified;
            cache.data = toString();
            return cache;
        }

    }



    /**
     * Inherits getCacheKey and toCache from BrandEvent, so its cache entries carry the
     * BrandEventInfo prefix and this subclass's full class name.
     */
    public static class BrandEventInfo extends BrandEvent {
        public Boolean isFollowed;
        public String organizerName;
        public Uri organizerLogo;
        public String applyType;
        public String receiveType;
        public String receiveTemplate;
        public String comment;
        public String title;
        public String description;
        public String tryLook;
        public String prodName;
        public String prodDescription;
        public String prodDetail;
        public String prodAttribute;
        public String applyDesc;
        public Uri pipedaLink;
        public ArrayList<CityStoreInfo> stores;

    }

    public static class ProdAttribute extends Model {
        public Uri thumbnailUrl;
        public Uri productLink;
    }

    public static class Metadata extends Model {
        public Long postId;
    }

    public static class CityStoreInfo extends Model {
        public String city;
        public ArrayList<StoreInfo> stores;
    }

    public static class StoreInfo extends Model {
        public String name;
        public String address;
    }

    /**
     * Adds location and userAddress to a store's name and address; ReceiveUserInfo.parseAddress
     * produces one from its address string.
     */
    public static class AddressInfo extends StoreInfo {
        public String location;
        public String userAddress;
    }

    public static class ReceiveTemplate extends Model {
        public String message;
        public String footer;
        public String ending;
    }

    public static class ReceiveUserInfo extends Model {
        public Long id;
        public String organizerName;
        public Uri organizerLogo;
        public String title;
        public Uri avatarUrl;
        public String displayName;
        public String userStatus;
        public String name;
        public String address;
        public String phone;
        public String mail;
        public String birthDay;
        public String receiveType;
        public String receiveTemplate;
        public String serviceType;
        public Uri imageUrl;
        public String prodName;
        public Date lastModified;

        /**
         * Builds a new object from the JSON text on every call; the parsed result is not cached.
         */
        public ReceiveTemplate parseReceiveTemplate() {
            return Model.modelFromJsonString(ReceiveTemplate.class, receiveTemplate);
        }

        public AddressInfo parseAddress() {
            return Model.modelFromJsonString(AddressInfo.class, address);
        }
    }

    public static class BeautyBuzzInfo extends Model implements Cache.Cacheable {
        public Long id;
        public String locale;
        public Uri imgUrl;
        public String description;
        public Uri redirectUrl;
        public String metadata;

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getCacheKey() {
            return getClass().getSimpleName() + "_" + id;
        }

        public Metadata parseMetadata() {
            return Model.modelFromJsonString(Metadata.class, metadata);
        }

        @Override
        public Cache toCache() {
            Cache cache = new Cache();
            cache.id = getCacheKey();
            cache.type = getClass().getName();
            // BeautyBuzzInfo has no lastModified field, so the cache entry is stamped with the
            // time toCache runs.
            cache.lastModified = new Date(System.currentTimeMillis());
            cache.data = toString();
            return cache;
        }
    }
}
