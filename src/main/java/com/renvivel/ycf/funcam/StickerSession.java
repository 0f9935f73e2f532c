/*
 * Holds one active sticker template for a live makeup filter and forwards sticker data, load
 * state, tracking flags and release to it. The template field is volatile and starts as the EMPTY
 * template rather than null, so a swap made on one thread is seen by others. faceCount is read
 * once from the eyebrow engine at construction and does not follow later changes.
 */
package com.renvivel.ycf.funcam;

import android.content.Context;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.CLStickerLiveFilter;
import com.renvivel.ycf.venus.EyebrowEngine;

import java.util.List;

final class StickerSession {

    final Object owner;
    final Context context;
    final CLMakeupLiveFilter filter;
    final EyebrowEngine venusEngine = EyebrowEngine.getInstance();
    final int faceCount = venusEngine.getFaceCount();

    private volatile FunStickerTemplate template = FunStickerTemplate.EMPTY;

    static StickerSession create(Context context, CLMakeupLiveFilter filter, Object owner) {
        return new StickerSession(context, filter, owner);
    }

    private StickerSession(Context context, CLMakeupLiveFilter filter, Object owner) {
        this.context = context.getApplicationContext();
        this.filter = filter;
        this.owner = owner;
    }

    /**
     * The old template is detached before the new one is attached, and the first call detaches the
     * EMPTY placeholder.
     */
    void setTemplate(FunStickerTemplate template) {
        this.template.detach();
        this.template = template;
        this.template.attach(this);
    }

    void release() {
        template.release();
    }

    void applyStickerData(List<CLStickerLiveFilter.StickerData> stickers) {
        template.apply(stickers);
    }

    boolean isLoaded() {
        return template.isLoaded();
    }

    FunStickerTemplate getTemplate() {
        return template;
    }

    boolean[] getTrackingFlags() {
        return template.getTrackingFlags();
    }
}
