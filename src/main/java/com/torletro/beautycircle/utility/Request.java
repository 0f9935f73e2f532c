package com.torletro.beautycircle.utility;

import com.pf.common.utility.NamedPreferences;

/** The stored state of the consent to the terms and the privacy policy. */
public class Request extends NamedPreferences {
    private static final Request INSTANCE = new Request();

    public static Request getInstance() {
        return INSTANCE;
    }

    private Request() {
        super("BC_Request");
    }
}
