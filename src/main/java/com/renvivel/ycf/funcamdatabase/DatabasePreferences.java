/*
 * Keeps the parsed template version as a float in named preferences; 0, the default, means no
 * template version is stored.
 */
package com.renvivel.ycf.funcamdatabase;

import com.renvivel.ycf.Globals;
import com.pf.common.utility.NamedPreferences;

enum DatabasePreferences {
    /**
     * An enum with no constants cannot be instantiated, so it serves only as a holder for static
     * methods.
     */
    ;

    private static final NamedPreferences preferences = new NamedPreferences(Globals.getInstance(),"YOUCAMFUN_TEMPLATE_SETTING");

    public static float getTemplateVersion(){
        return preferences.getFloat("CONTENT_VERSION_FOR_TEMPLATE_PARSER", 0);
    }

    public static void setTemplateVersion(float version){
        preferences.putFloat(
                "CONTENT_VERSION_FOR_TEMPLATE_PARSER",
                version);
    }
}
