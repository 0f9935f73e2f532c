/*
 * Holds the tag data attached to a model: lists of emoji, product, circle, receiver and
 * user-defined tags, plus single horoscope, SKU, live and buyable tags. Titles, action buttons and
 * sub-images each come in two forms: a raw list and a list with placeholders. Once dynamicTextMap
 * is set, the getters read the placeholder form and fill it through
 * DynamicTextTag.replaceDynamicText using dyTxts and that map. Otherwise they fall back to the raw
 * list. Nested Model classes describe each tag kind, and HoroscopeTag maps its sign constants to
 * string and drawable resources through the app-wide PfCommon context.
 */
package com.torletro.beautycircle.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.torletro.beautycircle.R;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tags extends Model {

    /**
     * Each tag list or single tag starts as null, so null means the model carries none of that
     * kind rather than an empty list.
     */
    public ArrayList<String> emojiTags = null;
    public ArrayList<ProductTag> productTags = null;
    public ArrayList<ExProductTagInfo> exProductTags = null;
    public ArrayList<CircleTag> circleTags = null;
    public ArrayList<ReceiverTag> receiverTag = null;
    public String lookTag = null;
    public ArrayList<String> userDefTags = null;

    /** The user-defined tag at a slot, or null when there is none. */
    public String getTagValue(int index) {
        // Checks for null and both bounds before reading, so with two entries an index of 2 or -1
        // gives null instead of throwing.
        return userDefTags != null && index >= 0 && index < userDefTags.size() ? userDefTags.get(index) : null;
    }
    public ArrayList<String> keywords = null;
    public HoroscopeTag horoscopeTag = null;
    public SkuTag skuTag = null;
    public LiveTag liveTag = null;
    public BuyableTag buyableTag = null;
    public ArrayList<SpecEvt> specEvts = null;

    public ArrayList<String> sTitles = null; // raw titles
    public List<String> sTitles2; // raw titles with placeholders
    public ArrayList<ActionButton> actBtns = null; // raw action buttons
    public List<ActionButton> actBtns2; // raw action buttons with placeholders
    public ArrayList<String> subImgs = null; // raw sub-images
    public List<String> subImgs2; // raw sub-images with placeholders
    public List<String> dyTxts; // dynamic placeholder texts
    public ArrayList<String> stoProds;

    /** Used for store dynamic texts map. */
    public transient Map<String, String> dynamicTextMap;

    /**
     * Unlike getTitle, this neither checks that sTitles2 exists nor bounds the index, and it
     * passes dynamicTextMap on even when it is null, so callers must already know a placeholder
     * title exists at that slot.
     */
    public String getDynamicTitle(int index) {
        final String title2 = sTitles2.get(index); // with placeholder(s)
        return DynamicTextTag.replaceDynamicText(title2, dyTxts, dynamicTextMap);
    }

    /** Get title, and replace placeholders with corresponding {@link #dynamicTextMap}. */
    public String getTitle(int index) {
        // A set dynamicTextMap switches reading to the placeholder list. For example, with the map
        // set but only two entries in sTitles2, index 2 skips to sTitles and returns its third
        // entry if there is one, else null. A negative index passes these size checks and makes
        // get throw, so it must not be negative.
        if (dynamicTextMap != null && CollectionUtils.size(sTitles2) > index) {
            final String title2 = sTitles2.get(index); // with placeholder(s)
            return DynamicTextTag.replaceDynamicText(title2, dyTxts, dynamicTextMap);
        } else if (CollectionUtils.size(sTitles) > index) {
            return sTitles.get(index);
        }
        return null;
    }

    /** Get action button, and replace placeholders with corresponding {@link #dynamicTextMap}. */
    public ActionButton getActionButton(int index) {
        if (dynamicTextMap != null && CollectionUtils.size(actBtns2) > index) {
            // Translate action button
            final ActionButton rawActionButton = actBtns2.get(index);
            // A fresh button is built so the stored entry in actBtns2 keeps its placeholders and
            // can be filled again after the map is replaced; desc, link and img are each replaced
            // on their own.
            ActionButton trans = new ActionButton();
            trans.desc = DynamicTextTag.replaceDynamicText(rawActionButton.desc, dyTxts, dynamicTextMap);
            trans.link = DynamicTextTag.replaceDynamicText(rawActionButton.link, dyTxts, dynamicTextMap);
            trans.img = DynamicTextTag.replaceDynamicText(rawActionButton.img, dyTxts, dynamicTextMap);
            return trans;
        } else if (CollectionUtils.size(actBtns) > index) {
            // Without a map this returns the stored raw button itself, so a caller that changes it
            // alters the list entry.
            return actBtns.get(index);
        }
        return null;
    }

    /** Get sub-image, and replace placeholders with corresponding {@link #dynamicTextMap}. */
    public String getSubImage(int index) {
        // Follows the same order as getTitle: the placeholder list when a map is set and the index
        // fits, then the raw list, then null.
        if (dynamicTextMap != null && CollectionUtils.size(subImgs2) > index) {
            final String subImg2 = subImgs2.get(index); // with placeholder(s)
            return DynamicTextTag.replaceDynamicText(subImg2, dyTxts, dynamicTextMap);
        } else if (CollectionUtils.size(subImgs) > index) {
            return subImgs.get(index);
        }
        return null;
    }

    public static class ActionButton extends Model {
        public String desc;
        public String link;
        public String img;
    }

    public static class LiveTag extends Model {
        /**
         * These are named string values for this tag; nothing in the class checks status or type
         * against them.
         */
        public static final String PENDING = "Pending";
        public static final String STARTED = "Started";
        public static final String ENDED = "Ended";
        public static final String CANCELLED = "Cancelled";
        public static final String BRAND = "Brand";
        public String type;
        /**
         * Boxed Long fields, so liveId and the two counts stay null when absent rather than
         * reading as 0.
         */
        public Long liveId;
        public ArrayList<String> snapshots;
        public ArrayList<String> snapshotsV2;
        public Model.Size snapshotSize;
        public Uri replayUrl;
        public String startTime;
        public String endTime;
        public boolean remindMe;
        public String hostName;
        public Long totalLikes;
        public Long totalViewers;
        public String status;
    }

    public static class SkuTag extends Model {
        public long id;
        public String exSkuId;
        public int rate;
        public Sku.SkuItem item;

        /**
         * Copies id and exSkuId from skuInfo, which must not be null because it is dereferenced,
         * and stores rate and skuItem as passed; skuItem may be null since it is only kept.
         */
        public static SkuTag createSkuTag(Sku.SkuInfo skuInfo, Sku.SkuItem skuItem, int rate) {
            SkuTag tag = new SkuTag();
            tag.id = skuInfo.id;
            tag.exSkuId = skuInfo.exSkuId;
            tag.rate = rate;
            tag.item = skuItem;
            return tag;
        }
    }

    public static class HoroscopeTag extends Model {
        /**
         * These are the exact, case-sensitive strings both lookups below match; any other value,
         * such as a lowercase sign name, maps to null.
         */
        public static final String ARIES = "ARIES";
        public static final String TAURUS = "TAURUS";
        public static final String GEMINI = "GEMINI";
        public static final String CANCER = "CANCER";
        public static final String LEO = "LEO";
        public static final String VIRGO = "VIRGO";
        public static final String LIBRA = "LIBRA";
        public static final String SCORPIO = "SCORPIO";
        public static final String SAGITTARIUS = "SAGITTARIUS";
        public static final String CAPRICORN = "CAPRICORN";
        public static final String AQUARIUS = "AQUARIUS";
        public static final String PISCES = "PISCES";

        public Long horoscopeId;
        public String horoscopeType;
        public ArrayList<String> keywords;
        public Integer planeIdx;
        public HoroscopeMaster horoscopeMaster;
        public ArrayList<RelatedPosts> relatedPosts;
        public String tips;

        /**
         * Returns the localized sign title from the app-wide context's resources. The null guard
         * comes first because switching on a null String throws NullPointerException.
         */
        public static String getHoroscopeTitle(String horoType) {
            if (horoType == null) return null;

            Resources res = PfCommon.getContext().getResources();
            switch (horoType) {
                case ARIES:
                    return res.getString(R.string.bc_horoscope_title_aries);
                case TAURUS:
                    return res.getString(R.string.bc_horoscope_title_taurus);
                case GEMINI:
                    return res.getString(R.string.bc_horoscope_title_gemini);
                case CANCER:
                    return res.getString(R.string.bc_horoscope_title_cancer);
                case LEO:
                    return res.getString(R.string.bc_horoscope_title_leo);
                case VIRGO:
                    return res.getString(R.string.bc_horoscope_title_virgo);
                case LIBRA:
                    return res.getString(R.string.bc_horoscope_title_libra);
                case SCORPIO:
                    return res.getString(R.string.bc_horoscope_title_scorpio);
                case SAGITTARIUS:
                    return res.getString(R.string.bc_horoscope_title_sagittarius);
                case CAPRICORN:
                    return res.getString(R.string.bc_horoscope_title_capricorn);
                case AQUARIUS:
                    return res.getString(R.string.bc_horoscope_title_aquarius);
                case PISCES:
                    return res.getString(R.string.bc_horoscope_title_pisces);
                default:
                    return null;
            }
        }

        /**
         * Loads the sign's icon through ContextCompat with the app-wide context. Null or unknown
         * types give null, and the null guard is needed for the same reason as in
         * getHoroscopeTitle.
         */
        public static Drawable getHoroscopeDrawable(String horoType) {
            if (horoType == null) return null;

            Context context = PfCommon.getContext();
            switch (horoType) {
                case ARIES:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_aries);
                case TAURUS:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_taurus);
                case GEMINI:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_gemini);
                case CANCER:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_cancer);
                case LEO:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_leo);
                case VIRGO:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_virgo);
                case LIBRA:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_libra);
                case SCORPIO:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_scorpio);
                case SAGITTARIUS:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_sagittarius);
                case CAPRICORN:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_capricorn);
                case AQUARIUS:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_aquarius);
                case PISCES:
                    return ContextCompat.getDrawable(context, R.drawable.bc_horo_pisces);
                default:
                    return null;
            }
        }
    }

    public static class HoroscopeMaster extends Model {
        public long userId;
        public String displayName;
        public Uri avatarUrl;
        public String description;
        public Uri externalLink;
    }

    public static class RelatedPosts extends Model {
        public long id;
        public Uri url;
        public String title;
        public Uri lookUrl;
    }

    public static class SpecEvt extends Model {
        public Long id;
        public String locale;
    }

    public static class CircleTag extends Model {
        /**
         * Starts at -1L, so an unset id reads as -1 rather than 0.
         */
        public long circleTagId = -1L;
        public String circleTagName = null;
    }

    public static class ReceiverTag extends Model {
        /**
         * Uses the same -1 default for an unset user id.
         */
        public long userId = -1;
        public String displayName = null;
    }

    public static class ExProductTagInfo extends Model {
        public String tagInfo;
    }

    public static class ExProductTag extends Model {
        public String seriesNumber;
        public String SkuGuid;
        public String seriesName;
        public String SkuItemGuid;
        public String brandName;
        public String productName;
        public Uri productThumbnail;
        public Uri productLink;
    }

    public static class ProductTag extends Model {
        /**
         * Uses the same -1L default for an unset product id.
         */
        public long productId = -1L;
        public String productName = null;
        public Uri productThumbnail = null;
        public String tagPoint = null;
        public String brandName = null;

        public static class TagPoint extends Model {
            public double xRatio;
            public double yRatio;
        }
    }
}
