/*
 * Event calls through ApiClient.send parse bodies into BeautyBuzzInfoResult or paged lists, while
 * getFillDataUrl builds a page URL from the stored init document without any network call.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

/** Event calls of the beauty-circle API: beauty buzz, free-sample winners and the address form. */
public class NetworkEvent {

    public static class BeautyBuzzInfoResult extends Model {
        /**
         * The buzz info arrives wrapped under a result field, so this wrapper matches the body's
         * shape.
         */
        public Event.BeautyBuzzInfo result;
    }

    /** The brand events (free samples) open in the user's locale. */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Event.BrandEvent>> listBrandEvents(String locale, int offset, int limit) {
        // curUserId is read from AccountManager when the call is made, not passed in.
        return ApiClient.send(false, r -> r.event.listBrandEvent, "locale", locale, "curUserId", AccountManager.getCurrentUserId(),
                "offset", offset, "limit", limit).then(ApiClient.toList(Event.BrandEvent.class));
    }

    public static PromisedTask<?, ?, BeautyBuzzInfoResult> fetchBuzzInfo(long eventId) {
        return ApiClient.send(false, r -> r.event.getBeautyBuzzInfo, "eventId", eventId).then(ApiClient.toModel(BeautyBuzzInfoResult.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<UserInfo>> listEventUsers(long eventId, Long curUserId, String[] status, int offset, int limit) {
        // Statuses are joined with commas, so {"win", "ship"} gives "win,ship"; a null array sends
        // a null value.
        return ApiClient.send(false, r -> r.event.listEventUser, "eventId", eventId, "curUserId", curUserId, "status", status == null ? null : String.join(",", status),
                "offset", offset, "limit", limit).then(ApiClient.toList(UserInfo.class));
    }

    /** The address form of a free-sample event, for the signed-in user. */
    public static String getFillDataUrl(long eventId) {
        // Each level is checked, so before the init document arrives, or when it names no address
        // page, the result is null.
        if (ApiClient.config == null || ApiClient.config.event == null || ApiClient.config.event.loadFreeGiftAddressInputPage == null) {
            return null;
        }
        // For eventId 42 this yields the page URL followed by ?brandEventId=42&token= and the
        // current account token.
        return ApiClient.config.event.loadFreeGiftAddressInputPage + "?brandEventId=" + eventId + "&token=" + AccountManager.getAccountToken();
    }
}
