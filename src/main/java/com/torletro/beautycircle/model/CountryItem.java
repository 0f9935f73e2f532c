/*
 * Builds once, when the class loads, a read-only list of every ISO country code paired with its
 * name, sorted by name. Items are fixed pairs that cannot change after construction.
 */
package com.torletro.beautycircle.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** A country to pick: its locale code and its name in the user's language. */
public class CountryItem {
    /**
     * Empty code and name, for when no country is chosen.
     */
    public static final CountryItem NULL = new CountryItem("", "");
    /** Every country the platform knows, by name. */
    public static final List<CountryItem> LOCALE_ITEMS;

    static {
        List<CountryItem> items = new ArrayList<>();
        for (String country : Locale.getISOCountries()) {
            // Names are taken from the default locale when the class loads, so a later language
            // change does not rename them.
            items.add(new CountryItem(country, new Locale("", country).getDisplayCountry()));
        }
        // Sorting ignores case.
        Collections.sort(items, (a, b) -> a.countryName.compareToIgnoreCase(b.countryName));
        LOCALE_ITEMS = Collections.unmodifiableList(items);
    }

    private final String localeCode;
    private final String countryName;

    public CountryItem(String localeCode, String countryName) {
        this.localeCode = localeCode;
        this.countryName = countryName;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getDisplayName() {
        return countryName;
    }
}
