/*
 * Builds a tracking event named after the given STATUS constant, attaching the default locale's
 * country before common parameters are added.
 */
package com.renvivel.ycf.clflurry;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UInstallTrackEvent extends BaseFlurryEvent {
    public UInstallTrackEvent(UInstallTrackEvent.STATUS status) {
        // STATUS does not override toString, so the event name is the constant's name, e.g.
        // UInstallTrack_Installed.
        super(status.toString());

        Map<String, String> fields = new HashMap();
        fields.put("Country", Locale.getDefault().getCountry());
        this.addCommonParams(fields);
    }

    public enum STATUS {
        UInstallTrack_Tile_Clicked,
        UInstallTrack_Installed,
        UInstallTrack_Uninstalled
    }
}
