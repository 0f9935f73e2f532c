package com.renvivel.utility;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Shows prices: a plain number gets the currency of the device's region; other text is shown as is.
 */
public final class PriceFormatter {
    private PriceFormatter() {
    }

    public static String formatPrice(String price) {
        return formatPrice(price, Locale.getDefault());
    }

    public static String formatPrice(String price, Locale locale) {
        if (price == null) {
            return null;
        }
        try {
            double value = Double.parseDouble(price.trim());
            NumberFormat format = NumberFormat.getCurrencyInstance(locale);
            try {
                format.setCurrency(Currency.getInstance(locale));
            } catch (IllegalArgumentException ignored) {
                // A locale without a country keeps the format's own currency.
            }
            return format.format(value);
        } catch (NumberFormatException e) {
            return price;
        }
    }
}
