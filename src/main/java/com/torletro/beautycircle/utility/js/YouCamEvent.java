/*
 * Builds event objects, serializes them with Model.modelToJsonString, and wraps the JSON in a
 * javascript:sendYoucamEvent(...) call sent through a JsEventHandler. Each static send method
 * creates one event Model whose type field names the event and passes it to dispatch. The JSON
 * text is built only when the handler calls toJavascript, after the WebView is ready.
 */
package com.torletro.beautycircle.utility.js;

import android.text.TextUtils;

import com.renvivel.model.Model;

public final class YouCamEvent implements JsEventHandler.JsPayload {

    /**
     * A null userId or a null or empty loginToken sends nothing at all.
     */
    public static void sendSessionCreated(JsEventHandler jsEventHandler, Long userId, String loginToken, String source) {
        if (userId == null || TextUtils.isEmpty(loginToken))
            return;

        // userId is unboxed into the event's primitive long here; the check above rules out null.
        jsEventHandler.dispatch(new YouCamEvent(new SessionCreatedEvent(userId, loginToken, source)));
    }

    public static void sendSessionDeleted(JsEventHandler jsEventHandler) {
        jsEventHandler.dispatch(new YouCamEvent(new SessionDeletedEvent()));
    }

    public static void sendCountryUpdated(JsEventHandler jsEventHandler, String country) {
        jsEventHandler.dispatch(new YouCamEvent(new CountryUpdatedEvent(country)));
    }

    public static void sendCartUpdated(JsEventHandler jsEventHandler, String cartId, long numberOfItems) {
        jsEventHandler.dispatch(new YouCamEvent(new CartUpdatedEvent(cartId, numberOfItems)));
    }

    public static void sendViewShowed(JsEventHandler jsEventHandler) {
        jsEventHandler.dispatch(new YouCamEvent(new ViewShowedEvent()));
    }

    public static void sendViewHided(JsEventHandler jsEventHandler) {
        jsEventHandler.dispatch(new YouCamEvent(new ViewHidedEvent()));
    }

    public static void sendUrlChanged(JsEventHandler jsEventHandler, String url) {
        jsEventHandler.dispatch(new YouCamEvent(new UrlChangedEvent(url)));
    }

    private final Model model;

    private YouCamEvent(Model model) {
        this.model = model;
    }

    @Override
    public final String toJavascript() {
        // The serialized JSON is inserted directly as the call's argument, so the script receives
        // the event as an object literal.
        return "javascript:sendYoucamEvent(" + Model.modelToJsonString(model) + ")";
    }

    private static final class SessionCreatedEvent extends Model {
        private SessionCreatedEvent(long userId, String loginToken, String source) {
            this.userId = userId;
            // A non-empty source is lowercased with the default locale; null or "" is kept as is.
            this.source = !TextUtils.isEmpty(source) ? source.toLowerCase() : source;
            this.token = loginToken;
        }

        /**
         * type is set by a field initializer, so each instance carries its event name whatever the
         * constructor does.
         */
        public String type = "session.created";
        public long userId;
        public String source;
        public String token;
    }

    private static final class SessionDeletedEvent extends Model {
        public String type = "session.deleted";
    }

    private static final class CountryUpdatedEvent extends Model {
        private CountryUpdatedEvent(String country) {
            this.country = country;
        }

        public String type = "country.updated";
        public String country;
    }

    private static final class CartUpdatedEvent extends Model {
        private CartUpdatedEvent(String cartId, long numberOfItems) {
            this.cartId = cartId;
            this.numberOfItems = numberOfItems;
        }

        public String type = "cart.updated";
        public String cartId;
        public long   numberOfItems;
    }

    private static final class ViewShowedEvent extends Model {
        public String type = "view.showed";
    }

    private static final class ViewHidedEvent extends Model {
        public String type = "view.hided";
    }

    private static final class UrlChangedEvent extends Model {
        private UrlChangedEvent(String url) {
            this.url = url;
        }

        public String type = "url.changed";
        public String url;
    }

    private static final class PipClosedEvent extends Model {
        public String type;
        public String actor;
    }
}
