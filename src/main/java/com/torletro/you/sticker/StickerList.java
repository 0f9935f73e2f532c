package com.torletro.you.sticker;

import java.util.ArrayList;

/**
 * The stickers shown in one sticker panel.
 */
class StickerList extends ArrayList<StickerObj> {
}
