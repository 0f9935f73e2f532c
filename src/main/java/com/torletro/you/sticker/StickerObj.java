package com.torletro.you.sticker;

/**
 * One sticker of a pack; a sticker cell carries it as its tag.
 */
public class StickerObj {
    private final long stickerId;
    private final long packId;
    private final String url;

    public StickerObj(long stickerId, long packId, String url) {
        this.stickerId = stickerId;
        this.packId = packId;
        this.url = url;
    }

    public long getStickerId() {
        return stickerId;
    }

    public long getPackId() {
        return packId;
    }

    public String getUrl() {
        return url;
    }
}
