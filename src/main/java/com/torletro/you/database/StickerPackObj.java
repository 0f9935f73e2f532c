/*
 * Holds one sticker pack, either read from a server JSON object or built directly. After
 * construction only the downloaded and showed flags can change, through their setters.
 */
package com.torletro.you.database;

import org.json.JSONObject;

/**
 * A sticker pack as the server describes it; isShowed marks a pack the user has seen.
 */
public class StickerPackObj {
    private long packId;
    private String name;
    private String iconUrl;
    private boolean downloaded;
    private boolean showed;

    public StickerPackObj(long packId, String name, String iconUrl, boolean downloaded) {
        this.packId = packId;
        this.name = name;
        this.iconUrl = iconUrl;
        this.downloaded = downloaded;
    }

    /**
     * Missing keys fall back to the opt defaults: 0, an empty string or false. The name is read
     * from the key "PackName" with a capital P. The showed flag is only read here, so the
     * four-argument constructor leaves it false.
     */
    public StickerPackObj(JSONObject o) {
        this(o.optLong("packId"), o.optString("PackName"), o.optString("iconUrl"), o.optBoolean("isDownloaded"));
        showed = o.optBoolean("isShowed");
    }

    public long getPackId() {
        return packId;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }
}
