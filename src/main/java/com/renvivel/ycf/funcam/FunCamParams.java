/*
 * Holds a sticker guid, its version, a start-as-video flag, lists of downloaded and deleted
 * sticker ids, and a shift look index, read from or written to Intent extras. A Builder fills
 * these from an Intent, from a Uri's query parameters or from a FunStickerTemplate, with optional
 * setters. build creates the params object, and toIntent writes the same extra keys that the
 * Intent constructor reads. The guid passes through an alias table whenever it is read, and the
 * start-as-video flag is honoured only until markConsumed is called.
 */
package com.renvivel.ycf.funcam;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class FunCamParams
{
    /**
     * Maps older sticker guids to the guids that replace them; getResolvedGuid does a single
     * lookup, so 160929_fun_W_01 resolves to 160929_fun_W_01_43, while any guid not listed as a
     * key is returned unchanged.
     */
    private static final Map<String, String> STICKER_GUID_ALIASES = new ImmutableMap.Builder<String, String>()
            .put("160614_fun_sticker_butterfly_01", "160921_fun_sticker_butterfly_01")
            .put("160622_fun_sticker_cat_01", "160906_fun_sticker_cat_01")
            .put("160622_fun_sticker_birthday_01", "160921_fun_sticker_birthday_01")
            .put("160622_fun_sticker_cleansing_01", "160921_fun_sticker_cleansing_01")
            .put("160614_fun_sticker_mask_01", "160921_fun_sticker_mask_01")
            .put("160622_fun_sticker_speechless_01", "160921_fun_sticker_speechless_01")
            .put("160622_fun_sticker_red_01", "160921_fun_sticker_red_01")
            .put("160809_fun_sticker_perfectmon_01", "160906_fun_sticker_perfectmon_01")
            .put("160614_fun_sticker_swan_01", "160906_fun_sticker_swan_01")
            .put("160622_fun_sticker_Cinderella_01", "160921_fun_sticker_Cinderella_01")
            .put("160614_fun_sticker_marie_01", "160906_fun_sticker_marie_01")
            .put("160614_fun_sticker_cupid_01", "160921_fun_sticker_cupid_01")
            .put("160614_fun_sticker_glasses_01", "160921_fun_sticker_glasses_01")
            .put("160614_fun_sticker_hat_01", "160921_fun_sticker_hat_01")
            .put("160614_fun_sticker_mermaid_01", "160921_fun_sticker_mermaid_01")
            .put("160614_fun_sticker_pig_01", "160921_fun_sticker_pig_01")
            .put("160614_fun_sticker_pirate_01", "160921_fun_sticker_pirate_01")
            .put("160614_fun_sticker_propose_01", "160906_fun_sticker_propose_01")
            .put("160614_fun_sticker_sadness_01", "160906_fun_sticker_sadness_01")
            .put("160614_fun_sticker_shy_01", "160921_fun_sticker_shy_01")
            .put("160614_fun_sticker_sloppy_01", "160906_fun_sticker_sloppy_01")
            .put("160622_fun_sticker_angry_01", "160906_fun_sticker_angry_01")
            .put("160622_fun_sticker_bondgirl_01", "160906_fun_sticker_bondgirl_01")
            .put("160622_fun_sticker_braid_01", "160906_fun_sticker_braid_01")
            .put("160622_fun_sticker_crush_01", "160906_fun_sticker_crush_01")
            .put("160622_fun_sticker_cry_01", "160921_fun_sticker_cry_01")
            .put("160622_fun_sticker_deer_01", "160921_fun_sticker_deer_01")
            .put("160622_fun_sticker_drunk_01", "160921_fun_sticker_drunk_01")
            .put("160622_fun_sticker_girl_01", "160921_fun_sticker_girl_01")
            .put("160622_fun_sticker_hippie_01", "160906_fun_sticker_hippie_01")
            .put("160622_fun_sticker_sick_01", "160921_fun_sticker_sick_01")
            .put("160622_fun_sticker_summer_01", "160921_fun_sticker_summer_01")
            .put("160929_fun_W_01", "160929_fun_W_01_43")
            .put("160929_fun_W_02", "160929_fun_W_02_169")
            .put("160825_fun_sticker_magazine_01", "160907_fun_sticker_magazine_01")
            .put("160825_fun_sticker_newyork_01", "160921_fun_newyork_01")
            .put("160825_fun_sticker_superstar_01", "160921_fun_superstar_01")
            .put("160831_fun_fw_mag", "160921_fun_fw_mag")
            .put("160831_fun_fw_paris", "160921_fun_fw_paris")
            .put("160909_fun_sticker_trump", "161005_fun_sticker_trump")
            .put("160920_fun_Hillary_01", "161005_fun_Hillary_01")
            .put("160826_fun_sticker_moonfestival_01", "160907_fun_sticker_moonfestival_01")
            .put("160905_fun_pamelo", "160921_fun_pomelo")
            .put("160905_fun_sticker_MoonCake_01", "160921_fun_MoonCake_01")
            .put("161005_ haloween_1to1", "161005_ haloween")
            .put("160901_fun_halloween_snow_evil_1to1", "160901_fun_halloween_snow_evil")
            .put("160901_fun_halloween_trickortreat_1to1", "160901_fun_halloween_trickortreat")
            .put("161005_fun_sticker_eyeball_01", "160905_fun_sticker_eyeball_01")
            .put("161005_fun_sticker_pumpkin", "160909_fun_sticker_pumpkin")
            .put("161005_fun_vampire_01_1to1", "161005_fun_vampire_01")
            .put("161001_china_11_1to1", "161001_fun_sticker_china_11")
            .put("161011_fun_sticker_india_beauty", "161011_fun_sticker_india_beauty_43")
            .build();

    private final String guid;
    private final int version;
    private final boolean startAsVideo;
    private final ArrayList<String> downloadedStickers;
    private final ArrayList<String> deletedStickers;
    private final int shiftLookIndex;

    /**
     * Set once by markConsumed and never cleared; it only affects shouldStartAsVideo and, through
     * it, toIntent.
     */
    private boolean consumed;

    private FunCamParams(Builder builder)
    {
        this.guid = builder.guid;
        this.version = builder.version;
        this.startAsVideo = builder.startAsVideo;
        // These lists are the builder's own instances rather than copies, so entries added through
        // the same builder after build show up here, and the getters hand out these same mutable
        // lists.
        this.downloadedStickers = builder.downloadedStickers;
        this.deletedStickers = builder.deletedStickers;
        this.shiftLookIndex = builder.shiftLookIndex;
    }

    boolean hasResolvedGuid()
    {
        // False when the guid was absent or empty, since a null guid is not a key in the alias
        // table and comes back as is.
        return !TextUtils.isEmpty(getResolvedGuid());
    }

    String getResolvedGuid()
    {
        return STICKER_GUID_ALIASES.containsKey(guid) ? STICKER_GUID_ALIASES.get(guid) : guid;
    }

    int getVersion()
    {
        return version;
    }

    /**
     * Whether starting as video mode for the first time.
     * Each instance of FunCamParams would return whether <i>start as video</i> for the first time only.
     * Thereafter, each of them would always return <i>start as photo</i> no matter what <i>start as video</i> has been passed in.
     */
    public boolean shouldStartAsVideo()
    {
        return !consumed && startAsVideo;
    }

    void markConsumed()
    {
        consumed = true;
    }

    ArrayList<String> getDownloadedStickers()
    {
        return downloadedStickers;
    }

    ArrayList<String> getDeletedStickers()
    {
        return deletedStickers;
    }

    public int getShiftLookIndex()
    {
        return shiftLookIndex;
    }

    public static final class Builder
    {
        private final String guid;
        private final int version;
        private final ArrayList<String> downloadedStickers = new ArrayList<>();
        private final ArrayList<String> deletedStickers = new ArrayList<>();
        /**
         * Minus one marks no shift look index; the Uri and template constructors leave it at this
         * default.
         */
        private int shiftLookIndex = -1;

        /**
         * False unless set by the Intent extra or by enableStartAsVideo; the Uri and template
         * constructors never set it.
         */
        private boolean startAsVideo;

        public Builder(Intent intent)
        {
            this.guid = intent.getStringExtra("FUN_CAM_STICKER_GUID");
            // Missing extras fall back to version 4, no video start and index -1, and absent list
            // extras leave the lists empty.
            this.version = intent.getIntExtra("FUN_CAM_STICKER_VERSION", 4);
            this.startAsVideo = intent.getBooleanExtra("FUN_CAM_START_AS_VIDEO", false);
            ArrayList<String> downloadedStickers = intent.getStringArrayListExtra("FUN_CAM_USER_DOWNLOAD_STICKERS");
            if (downloadedStickers != null)
                this.downloadedStickers.addAll(downloadedStickers);

            ArrayList<String> deletedStickers = intent.getStringArrayListExtra("FUN_CAM_USER_DELETED_STICKERS");
            if (deletedStickers != null)
                this.deletedStickers.addAll(deletedStickers);

            this.shiftLookIndex = intent.getIntExtra("FUN_CAM_SHIFT_LOOK_INDEX", -1);
        }

        public Builder(Uri uri)
        {
            // Only the sticker and version query parameters are read; a missing sticker parameter
            // leaves guid null.
            this.guid = uri.getQueryParameter("sticker");
            // A version parameter of "7" yields 7, while "abc" or a missing parameter yields 4.
            this.version = parseIntOrDefault(uri.getQueryParameter("version"), 4);
        }

        public Builder(FunStickerTemplate template)
        {
            this.guid = template.getGuid();
            this.version = template.getVersion();
        }

        public Builder enableStartAsVideo()
        {
            this.startAsVideo = true;
            return this;
        }

        /**
         * Appends, so repeated calls accumulate and duplicates are kept; a null collection makes
         * addAll throw.
         */
        public Builder addDownloadedStickers(Collection<String> stickers)
        {
            this.downloadedStickers.addAll(stickers);
            return this;
        }

        public Builder addDeletedStickers(Collection<String> stickers)
        {
            this.deletedStickers.addAll(stickers);
            return this;
        }

        public Builder setShiftLookIndex(int shiftLookIndex)
        {
            this.shiftLookIndex = shiftLookIndex;
            return this;
        }

        public FunCamParams build()
        {
            return new FunCamParams(this);
        }

        public Intent toIntent()
        {
            // Builds a fresh params object whose consumed flag is false, so the start-as-video
            // value set on this builder is written unchanged.
            return build().toIntent();
        }

        private static int parseIntOrDefault(String s, int def)
        {
            try
            {
                // Integer.parseInt throws NumberFormatException for null, empty or non-numeric
                // text and for values outside the int range; each such case returns def.
                return Integer.parseInt(s);
            }
            catch (Exception e)
            {
                // fall through
            }

            return def;
        }
    }

    private Intent toIntent()
    {
        // Writes the resolved guid rather than the raw one, and shouldStartAsVideo rather than the
        // field, so an instance already marked consumed writes false for video start.
        return new Intent()
                .putExtra("FUN_CAM_STICKER_GUID", getResolvedGuid())
                .putExtra("FUN_CAM_STICKER_VERSION", getVersion())
                .putExtra("FUN_CAM_START_AS_VIDEO", shouldStartAsVideo())
                .putStringArrayListExtra("FUN_CAM_USER_DOWNLOAD_STICKERS", getDownloadedStickers())
                .putStringArrayListExtra("FUN_CAM_USER_DELETED_STICKERS", getDeletedStickers())
                .putExtra("FUN_CAM_SHIFT_LOOK_INDEX", getShiftLookIndex());
    }
}
