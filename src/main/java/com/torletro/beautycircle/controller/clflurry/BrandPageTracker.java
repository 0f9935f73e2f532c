package com.torletro.beautycircle.controller.clflurry;

/** Where a brand page was opened from, for the events sent on it. */
public class BrandPageTracker {
    public static final String SOURCE = "brand_page";
    public static String source;
    public static String sourcePage;
}
