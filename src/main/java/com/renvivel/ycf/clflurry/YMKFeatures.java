/*
 * Defines EventFeature, which maps each makeup feature to three name strings: a first name stored
 * as mFlurryName, a sticker-mode name stored as mName and a prefix stored as mPrefixName. Some
 * constants share or leave these empty, so the strings are not unique keys.
 */
package com.renvivel.ycf.clflurry;

import androidx.annotation.NonNull;

public class YMKFeatures {

    public enum EventFeature {

        /**
         * The constructor's argument order is flurryName, stickerModeName, prefixName, which
         * differs from the field order. Here Looks gets flurry "Looks", sticker-mode "Looks" and
         * prefix "looks".
         */
        Looks("Looks", "Looks", "looks"),
        SkinSmoothener("Skin Smoother", "SkinSmoothener", "skinSmooth"),
        Foundation("Skin Toner", "Foundation", "foundation"),
        Blush("Blush", "Blush", "blush"),
        FaceReshaper("Face Shaper", "Face Reshaper", "faceReshape"),
        FaceContour("Contour-Face", "Face Contour", "faceContour"),
        /**
         * FaceContour and FaceContourPattern share the sticker-mode name "Face Contour". This
         * constant's flurry name matches FaceContour's sticker-mode name, and the two are told
         * apart by their prefixes.
         */
        FaceContourPattern("Face Contour", "Face Contour", "face_contour"),
        NoseEnhance("Contour-Nose", "Nose Enhance", "noseEnhance"),
        BlemishRemoval("Blemish", "Blemish Removal", "blemishRemoval"),
        ShineRemoval("Shine Removal", "Shine Removal", "shineRemoval"),

        /**
         * FaceArt and Mustache have an empty prefix.
         */
        FaceArt("Face Art", "Face Art", ""),
        Mustache("Mustache", "Mustache", ""),

        EyeLiner("Eye Line", "Eye Liner", "eyeliner"),
        Eyelashes("Eye Lash", "Eyelashes", "eyelashes"),
        FakeEyelashes("Fakeeyelashes", "Fakeeyelashes", "fakeeyelashes"),
        EyeShadow("Eye Shadow", "Eye Shadow", "eyeshadow"),
        Eyebrows("Eye Brow", "Eyebrows", "eyebrows"),
        EyeColor("Eye Contact", "Eye Color", "eyecolor"),
        EyeBagRemoval("Eye Bag", "Eye Bag Removal", "eyeBagRemoval"),
        EyeEnlarger("Enlarge Eye", "Eye Enlarger", "eyeEnlarger"),
        RedEyeRemoval("Red Eye", "Red-Eye Removal", "redEyeRemoval"),
        DoubleEyelid("Double Eyelid", "Eyelid", "eyelid"),
        EyeSparkle("Eye Sparkle", "Eye Sparkle", "eyeSparkle"),

        LipColor("Lip Stick", "Lip Color", "lipstick"),

        TeethWhitener("Tooth Brush", "Teeth Whitener", "teethWhitener"),

        Wig("Hair", "Wig", "wig"),
        /**
         * Here the sticker-mode name and the prefix are both "haircolor".
         */
        HairDye("Hair Dye", "haircolor", "haircolor"),

        EyeWear("Eyewear", "Eyewear", "eyewear"),
        HairBand("Head band", "Headband", "headband"),
        Necklace("Necklace", "Necklace", "necklace"),
        Earrings("Earrings", "Earrings", "earrings"),

        /**
         * All three strings are empty for UNDEFINED.
         */
        UNDEFINED("", "", "");

        /**
         * The "" initializers run first and are always overwritten by the constructor.
         */
        @NonNull
        private String mName = "";

        @NonNull
        private String mFlurryName = "";

        @NonNull
        private String mPrefixName = "";

        EventFeature(@NonNull String flurryName, @NonNull String stickerModeName, @NonNull String prefixName) {
            mName = stickerModeName;
            mFlurryName = flurryName;
            mPrefixName = prefixName;
        }
    }
}
