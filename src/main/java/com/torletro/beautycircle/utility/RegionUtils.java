package com.torletro.beautycircle.utility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Rules that depend on the account's region. */
public class RegionUtils {
    /** The countries where the GDPR applies (the EU and the EEA, and the UK). */
    private static final Set<String> GDPR_REGIONS = new HashSet<>(Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
            "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI",
            "NO", "GB"));

    public static boolean isGdprRegion() {
        return GDPR_REGIONS.contains(AccountManager.getRegion().toUpperCase(Locale.US));
    }

    /** Where promotion mail needs the user to opt in. */
    public static boolean isRestrictedRegion() {
        return isGdprRegion();
    }
}
