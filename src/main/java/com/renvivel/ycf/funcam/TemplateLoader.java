package com.renvivel.ycf.funcam;

import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.pages.moreview.FunStickerDownloadHelper;

import java.util.List;

/** Loads the fun sticker records the sticker lists show, from the template server. */
final class TemplateLoader {

    private TemplateLoader() {
    }

    static ListenableFuture<List<StickerRecord>> load() {
        return FunStickerDownloadHelper.of(NetworkManager.getInstance()).fetch();
    }
}
