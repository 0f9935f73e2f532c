package com.torletro.you.sticker;

import android.view.View;

import com.torletro.you.database.StickerPackObj;

/**
 * One page of the sticker pager: the view of a pack's stickers (or its download prompt). The id
 * "-999" marks the recent-stickers page, which has no pack to download.
 */
public class StickerPage {
    private final View view;
    private final String id;
    private final StickerPackObj stickerPack;

    public StickerPage(View view, String id, StickerPackObj stickerPack) {
        this.view = view;
        this.id = id;
        this.stickerPack = stickerPack;
    }

    public View getView() {
        return view;
    }

    public String getId() {
        return id;
    }

    public StickerPackObj getStickerPack() {
        return stickerPack;
    }

    public boolean matches(StickerPage other) {
        return other != null && id.equals(other.id);
    }
}
