/*
 * Holds the settings for one ad in public fields and offers chainable setters; each setter assigns
 * one field and returns the same object, so calls can be strung together after create().
 */
package com.lanroRel;

import com.lanroRel.listener.AdCallback;

public class AdConfig {
    /**
     * Text fields start empty rather than null; subtitle, iconUrl and allowClose have no setter
     * and are written directly.
     */
    public String title = "";
    public String subtitle = "";
    public String iconUrl = "";
    public String description = "";
    public String ctaText = "";
    public boolean allowClose = false;
    /**
     * Stays null until setOption or a direct assignment supplies one, as does callback.
     */
    public AdOption option;
    public boolean preload;
    public boolean autoLoad;
    public boolean muted;
    public AdCallback callback;

    public static AdConfig create() {
        return new AdConfig();
    }

    public AdConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public AdConfig setDescription(String description) {
        this.description = description;
        return this;
    }

    public AdConfig setOption(AdOption option) {
        this.option = option;
        return this;
    }

    public AdConfig setAutoLoad(boolean value) {
        autoLoad = value;
        return this;
    }

    public AdConfig setMuted(boolean muted) {
        this.muted = muted;
        return this;
    }

    public AdConfig setPreload(boolean value) {
        preload = value;
        return this;
    }

    public AdConfig setCallback(AdCallback callback) {
        this.callback = callback;
        return this;
    }

    public AdConfig setCtaText(String ctaText) {
        this.ctaText = ctaText;
        return this;
    }

}
