/*
 * Holds one process-wide push handler and starts each push provider. PushMessage describes an
 * incoming push, and its default accessors read named keys from the map that getPayload returns.
 * PushHandler implementations return true when they consume a message. CompositePushHandler chains
 * several handlers. initialize stores the handler it is given and then calls apply on every
 * PfPushProviders constant, in declaration order.
 */
package com.pf.common.push;

import android.content.Context;
import android.net.Uri;

public final class PfPushManager {
    /**
     * Starts as the no-op handler, and only initialize replaces it; a null argument leaves the
     * current handler in place.
     */
    private static PushHandler handler = PushHandler.DEFAULT;

    public interface PushMessage {

        String getChannelId();

        String getGroup();

        String getTitle();

        String getText();

        Uri getImageUri();

        String getSubText();

        String getTag();

        Object getExtra();

        String getAction();

        boolean isSilent();

        /**
         * The data fields the push carried, by the keys the app's intents use ("Nid", "iid",
         * "NoticeId", "DeepLink", "Ticker", "Campaign"); null when it carried none.
         */
        default java.util.Map<String, String> getPayload() {
            // Because this returns null, every payload-based accessor below yields null unless an
            // implementation overrides getPayload.
            return null;
        }

        /** The JSON of a rule-based campaign the push carried, for NotificationScheduler. */
        default String getCampaignData() {
            return payloadField("Campaign");
        }

        default String getNid() {
            return payloadField("Nid");
        }

        default String getIid() {
            return payloadField("iid");
        }

        default String getNoticeId() {
            return payloadField("NoticeId");
        }

        default String getTicker() {
            return payloadField("Ticker");
        }

        /** The page to open; null when the push names none. */
        default Uri getDeepLink() {
            final String link = payloadField("DeepLink");
            // A missing key and an empty string both give null, so callers only need to test for
            // null and Uri.parse is never handed an empty link.
            return link == null || link.isEmpty() ? null : Uri.parse(link);
        }

        default String payloadField(String key) {
            final java.util.Map<String, String> payload = getPayload();
            // Keys must match exactly, so "iid" and "Nid" differ in case.
            return payload == null ? null : payload.get(key);
        }
    }

    public interface PushHandler {

        class NoOpPushHandler implements PushHandler {
            @Override
            public boolean handle(PfPushProvider provider, Context context, PushMessage pushMessage) {
                // False reports the message as not handled.
                return false;
            }
        }

        PushHandler DEFAULT = new NoOpPushHandler();

        boolean handle(PfPushProvider provider, Context context, PushMessage pushMessage);

        class CompositePushHandler implements PushHandler {

            public CompositePushHandler(Iterable<PushHandler> handlers) {
                this.handlers = handlers;
            }

            private final Iterable<PushHandler> handlers;

            @Override
            public boolean handle(PfPushProvider provider, Context context,
                                  PushMessage pushMessage) {
                // Handlers are tried in iteration order, and the first one returning true stops
                // the loop, so later handlers never see that message; an empty iterable gives
                // false.
                for (PushHandler pushHandler : handlers) {
                    if (pushHandler.handle(provider, context, pushMessage)) {
                        return true;
                    }
                }
                return false;
            }
        }

    }

    public static void initialize(Context context, PushHandler pushHandler) {
        if (pushHandler != null) {
            handler = pushHandler;
        }
        // This runs on every call, even when pushHandler is null.
        for (PfPushProviders provider : PfPushProviders.values()) {
            provider.apply(context);
        }
    }
}
