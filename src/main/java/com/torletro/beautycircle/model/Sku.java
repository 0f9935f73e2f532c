/*
 * Models a SKU whose try and reviewer counts are turned into short labels. Nested types cover ids,
 * brand and category trees, detailed info, metadata, per-item links and colors, and promotions.
 * Counts flow from the fields through getTryCountText or getReviewerCountText into one shared
 * formatter. getTriedCountText then places the try label into a string resource. The two static
 * fields belong to the class, so every instance shares them.
 */
package com.torletro.beautycircle.model;

import android.content.Context;
import android.net.Uri;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkProduct;
import com.renvivel.model.Model;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class Sku extends Model {

    private static NetworkProduct.ListSkuTypeResult skuTypeResult = null;

    private static final Collection<PromisedTask<?, ?, NetworkProduct.ListSkuTypeResult>> pendingSkuTypeTasks = new ArrayList<>();

    public long id;
    public String skuName;
    public String exSkuId;
    public String tryLink;
    public Uri imgOri;
    public Uri imgURL;
    public String detailLink;
    public String brandName;
    public Date startDate;
    public Date endDate;

    public Long tryCount;
    public Long totalTryCount;
    public Long ratingCount;
    public Long reviewerCount;

    public String getTriedCountText(Context context) {
        // Fills the resource format string with getTryCountText's label, formatting under
        // Locale.US.
        return String.format(Locale.US, context.getString(R.string.bc_product_list_tried_count_string), getTryCountText());
    }

    public String getTryCountText() {
        // totalTryCount takes priority, and tryCount is used only when the total is null. If both
        // are null, the label is 0.
        Long tryCount = totalTryCount != null ? totalTryCount : this.tryCount;
        return formatCount(tryCount);
    }

    public String getReviewerCountText() {
        return formatCount(reviewerCount);
    }

    /**
     * Thresholds: null gives 0, 999 gives 999, and 1500 gives 1K because integer division drops
     * the remainder. 2345678 gives 2.3M and 3400000000 gives 3.4B. The M and B branches divide as
     * floats, so very large counts lose precision before being rounded to one decimal.
     */
    private String formatCount(Long count) {
        return count == null ? "0" :
                count < 1000 ? count.toString() :
                        count < 1000000 ? (count / 1000) + "K" :
                                count < 1000000000 ? String.format(Locale.US, "%,.1fM", count / 1000.0F / 1000.0F) :
                                        String.format(Locale.US, "%,.1fB", count / 1000.0F / 1000.0F / 1000.0F);
    }

    @Override
    public Long getId() {
        return id;
    }


    /**
     * Pairs the numeric id with the exSkuId string.
     */
    public static class SkuId extends Model {
        public long id;
        public String exSkuId;
    }

    public static class Brand extends Model {
        public String brand;
    }

    public static class Category extends Model {
        public String category;
        public ArrayList<Brand> brandList;
    }

    public static class Type extends Model {
        public String type;
        public ArrayList<Category> categoryList;
    }

    /**
     * Extends Sku, so it inherits the counts and label methods, and adds category, type, post and
     * rating fields plus MetaData.
     */
    public static class SkuInfo extends Sku {
        public String categoryName;
        public String typeName;
        public String codeName;
        public String locale;
        public Long postCount;
        public Long userId;
        public Long curPostId;
        public Integer curRating;
        public Uri defaultImg;
        public MetaData metadata;
    }

    public static class MetaData extends Model implements Model.JsonStringModel {
        public String skuName;
        public String skuLongName; // Full name
        public String description;
        public String vendor;
        public Long cmsId;
        public ArrayList<SkuItem> skuItems;
        public ArrayList<Promotion> promotion;
    }

    public static class SkuItem extends Model {
        public String guid;
        public Uri buyLink;
        public Uri infoLink;
        public Uri tryLink;
        public Uri conLink;
        public Uri imgUrl;
        public Uri imgOri;
        public Uri storeLink;
        public String nameS; // Short name
        public String nameL; // Full name

        public ArrayList<String> colors;

        /**
         * Reads only the first entry of colors and prefixes # before parsing. A null list, an
         * empty list or a string the parser rejects is logged and gives null instead of throwing.
         */
        public Integer parseColor() {
            try {
                return ResourceUtils.parseColor("#" + colors.get(0));
            } catch (IllegalArgumentException | NullPointerException | IndexOutOfBoundsException e) {
                Log.e(e);
                return null;
            }
        }
    }

    public static class Promotion extends Model {
        public Uri page;
        public Uri img1080;
        public Uri img720 ;
    }

    /**
     * Type names defined as plain lower-case snake_case strings.
     */
    public static final String LIPSTICK = "lipstick";
    public static final String SKIN_TONER = "skin_toner";
    public static final String EYE_SHADOW = "eye_shadow";
    public static final String EYELASHES = "eyelashes";
    public static final String FACE_CONTOUR_PATTERN = "face_contour_pattern";
    public static final String MASCARA = "mascara";
    public static final String HAIR_DYE = "hair_dye";
    public static final String BLUSH = "blush";
    public static final String EYE_BROW = "eye_brow";
    public static final String EYE_LINE = "eye_line";
}
