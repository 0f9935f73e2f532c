/*
 * Constructing an instance names the consent event and sends it at once, without parameters.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

public class AllAppGdprAgree extends AnalyticsEvent {
    public AllAppGdprAgree() {
        super("All_App_GDPR_Agree");
        send();
    }
}
