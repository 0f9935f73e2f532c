/*
 * Wraps a SKU and a string key with a value that is resolved lazily: DataHolder caches whatever
 * its subclass's load returns on the first getData call. PatternHolder resolves its key to a
 * category kind through the UIDataType singleton and falls back to the default kind. PaletteHolder
 * resolves its key to a palette through FunCamEffects. Each holder type exposes shared constants
 * built on the default SKU, and each holder keeps a reference to a holder of the other type.
 */
package com.renvivel.ycf.compat.holder;

import com.renvivel.ycf.database.more.timestamp.SkuDetail;
import com.renvivel.ycf.funcamdatabase.FunCamEffects;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.kernelctrl.sku.SkuManager;

import java.net.URI;

public abstract class Holders {

    public abstract static class DataHolder<T> {
        private static final URI EMPTY_URI = URI.create("");
        private final SkuDetail sku;
        private final String key;
        private T data; // lazy load

        DataHolder(SkuDetail pSku, String pId) {
            sku = pSku;
            key = pId;
        }

        public T getData() {
            // A null result from load is not cached, so load runs again on the next call.
            if (data == null) {
                data = load();
            }
            return data;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            // This calls getData, so printing a holder triggers its load if that has not happened
            // yet.
            return "mSku={" + sku + "}" + ", mID='" + key + '\'' + ", mData=" + getData();
        }

        abstract T load();
    }

    public static final class PatternHolder extends DataHolder<UIDataType.CategoryKind> {

        public static final PatternHolder DEFAULT = new PatternHolder(SkuManager.defaultSku, UIDataType.CategoryKind.DEFAULT.getId());

        /**
         * Each accessory constant uses a fixed key string on the default SKU, and that key is
         * resolved through the category lookup on first use.
         */
        public static final PatternHolder WIG = new PatternHolder(SkuManager.defaultSku, "default_original_wig");
        public static final PatternHolder EYE_WEAR = new PatternHolder(SkuManager.defaultSku, "default_original_eye_wear");
        public static final PatternHolder HAIR_BAND = new PatternHolder(SkuManager.defaultSku, "default_original_hair_band");
        public static final PatternHolder EARRINGS = new PatternHolder(SkuManager.defaultSku, "default_original_earrings");
        public static final PatternHolder NECKLACE = new PatternHolder(SkuManager.defaultSku, "default_original_necklace");
        public static final PatternHolder EYE_CONTACT = new PatternHolder(SkuManager.defaultSku, "default_original_eye_contact");
        public static final PatternHolder DOUBLE_EYELID = new PatternHolder(SkuManager.defaultSku, "default_original_double_eyelid");

        private final PaletteHolder sku2;

        @Override
        UIDataType.CategoryKind load() {
            return resolvePattern();
        }

        public PatternHolder(SkuDetail pSku, String pId) {
            // Holders built without a palette are paired with the primary palette.
            this(PaletteHolder.PRIMARY, pSku, pId);
        }

        public PatternHolder(PaletteHolder pSku2, SkuDetail pSku, String pId) {
            super(pSku, pId);
            sku2 = pSku2;
        }

        UIDataType.CategoryKind resolvePattern() {
            UIDataType.CategoryKind category = UIDataType.getInstance().getCategoryKind(getKey());
            // An unknown key resolves to the default kind instead of null, so getData caches a
            // value after the first call.
            return category == null ? UIDataType.CategoryKind.DEFAULT : category;
        }

        @Override
        public String toString() {
            return "PatternHolder [" + super.toString() + "]";
        }
    }

    public static final class PaletteHolder extends DataHolder<UIDataType.Palette> {
        public static final PaletteHolder PRIMARY = new PaletteHolder(SkuManager.defaultSku, UIDataType.Palette.PRIMARY.getId());
        public static final PaletteHolder SECONDARY = new PaletteHolder(SkuManager.defaultSku, UIDataType.Palette.SECONDARY.getId());

        private final PatternHolder sku2;

        @Override
        UIDataType.Palette load() {
            return resolvePalette();
        }

        public PaletteHolder(SkuDetail pSku, String pId) {
            // Holders built without a pattern are paired with the default pattern.
            this(PatternHolder.DEFAULT, pSku, pId);
        }

        public PaletteHolder(PatternHolder pSku2, SkuDetail pSku, String pId) {
            super(pSku, pId);
            sku2 = pSku2;
        }

        UIDataType.Palette resolvePalette() {
            // No fallback is applied here, so the result of FunCamEffects.getPalette goes to
            // getData unchanged.
            return FunCamEffects.getPalette(getKey());
        }

        @Override
        public String toString() {
            return "PaletteHolder [" + super.toString() + "]";
        }
    }

}
