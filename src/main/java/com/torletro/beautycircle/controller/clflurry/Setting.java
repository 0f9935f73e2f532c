/*
 * Sends a settings event holding the given operation and the instance's version string. Two public
 * static labels, for backup on and for backup off, are set when the class loads.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class Setting extends AnalyticsEvent {
    public static String disableBackupLabel;
    public static String enableBackupLabel;
    final String version = "1";

    public Setting(String operation) {
        super("BC_Setting");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("ver", this.version);
        setParameters(parameters);
        send();
    }

    static {
        enableBackupLabel = "enable_backup";
        disableBackupLabel = "disable_backup";
    }
}
