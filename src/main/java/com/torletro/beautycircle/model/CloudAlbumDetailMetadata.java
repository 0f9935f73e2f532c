/*
 * Holds the parsed makeup and accessory settings for a cloud album photo, with one Feature per
 * effect slot plus the size of the after photo. getSkuIds walks all eighteen Feature slots and
 * collects their non-empty SKU ids. Any slot that parsing left null is skipped.
 */
package com.torletro.beautycircle.model;

import android.text.TextUtils;

import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudAlbumDetailMetadata extends Model {

    public static class Feature extends Model {
        /**
         * SKU fields default to empty strings, so getSkuIds leaves out a Feature whose skuId was
         * never filled.
         */
        public String skuId = "";
        public String skuItemId = "";
        public String styleGuid = "";
        public ArrayList<String> patternGuids;
        public ArrayList<Color> colors;
        public int hiddenIntensity;
        public int radius;
    }

    public static class Color extends Model {
        public String rgb = "RRGGBB";
        public int intensity;
        public int shimmer;
    }

    public static class PhotoInfo extends Model {
        public static class After extends Model {
            public int width;
            public int height;
        }
        public After after = new After();
    }

    public PhotoInfo photoInfo = new PhotoInfo();

    public String lookGuid;
    public String makeupVer;
    public Feature blush;
    public Feature skin_toner;
    public Feature eye_shadow;
    public Feature eye_contact;
    public Feature eye_brow;
    public Feature eye_line;
    public Feature eye_lash;
    public Feature lipstick;
    public Feature face_contour_pattern;

    public Feature wig;
    public Feature hair_dye;
    public Feature eye_wear;
    public Feature hair_band;
    public Feature necklace;
    public Feature earrings;
    public Feature hat;

    public Feature face_art;
    public Feature eye_lid;

    /**
     * Ids come out in the order of the list below, not the order the fields are declared:
     * face_contour_pattern comes after hat. Duplicates are kept, so blush and lipstick that both
     * carry skuId "A" give ["A", "A"].
     */
    public List<String> getSkuIds() {
        List<String> skuIds = new ArrayList<>();
        List<Feature> features = Arrays.asList(blush, skin_toner, eye_shadow, eye_contact, eye_brow, eye_line, eye_lash, lipstick, wig, hair_dye, eye_wear, hair_band, necklace, earrings, hat, face_contour_pattern, face_art, eye_lid);
        for (Feature feature : features) {
            // TextUtils.isEmpty counts both null and "" as empty, so neither one is added.
            if (feature != null && !TextUtils.isEmpty(feature.skuId)) {
                skuIds.add(feature.skuId);
            }
        }
        return skuIds;
    }
}
