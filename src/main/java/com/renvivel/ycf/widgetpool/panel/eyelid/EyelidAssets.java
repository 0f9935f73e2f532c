/*
 * Maps each eyelid option index to its thumbnail asset, its mask asset and a string id, using
 * three parallel arrays of seven entries. Index 0 is the original option. The adapter uses
 * thumbnails and the fragment uses count for the grid size.
 */
package com.renvivel.ycf.widgetpool.panel.eyelid;

public class EyelidAssets {

    private static String[] thumbnailNames = {
            "double_eyelid_thumbnail_01.jpg",
            "double_eyelid_thumbnail_01.jpg",
            "double_eyelid_thumbnail_02.jpg",
            "double_eyelid_thumbnail_03.jpg",
            "double_eyelid_thumbnail_04.jpg",
            "double_eyelid_thumbnail_05.jpg",
            "double_eyelid_thumbnail_06.jpg",
    };

    private static String[] maskNames = {
            "original.png",
            "double_eyelid_template01.png",
            "double_eyelid_template02.png",
            "double_eyelid_template03.png",
            "double_eyelid_template04.png",
            "double_eyelid_template05.png",
            "double_eyelid_template06.png",
    };

    /**
     * Index 0 in ids holds this key, so getId(0) returns it and indexOfId on this key returns 0.
     */
    public static String ORIGINAL_KEY = "orginal";

    private static String[] ids = {
            ORIGINAL_KEY,
            "29491E2C-F39B-11E4-A8CC-BCC4B7CA00B9",
            "64820EB8-F39B-11E4-B3B8-BCC4B7CA00B9",
            "6975F9D4-F39B-11E4-A249-BCC4B7CA00B9",
            "706AF79E-F39B-11E4-A327-BCC4B7CA00B9",
            "8B2CA062-FEBF-11E4-BBA2-AFB3B7CA00B9",
            "911C36F4-FEBF-11E4-AECB-AFB3B7CA00B9",
    };

    /**
     * Returns null for an index outside the array; index 3, for example, gives
     * "thumbnail/double_eyelid_thumbnail_03.jpg".
     */
    public static String getThumbnailPath(int index) {
        String thumbnailName = null;
        if (index >= 0 && index < thumbnailNames.length) {
            thumbnailName = "thumbnail/"+thumbnailNames[index];
        }
        return thumbnailName;
    }

    public static String getMaskPath(int index) {
        String maskName = null;
        if (index >= 0 && index < maskNames.length) {
            maskName = "mask/"+maskNames[index];
        }
        return maskName;
    }


    /**
     * The bound is checked against maskNames, which has the same length as ids, so an index from 0
     * to 6 is valid.
     */
    public static String getId(int index) {
        String id = null;
        if (index >= 0 && index < maskNames.length) {
            id = ids[index];
        }
        return id;
    }

    /**
     * Returns the position of the first matching key, and returns ids.length (7) when nothing
     * matches. Because key.equals is called, a null id also gives 7.
     */
    public static int indexOfId(String id) {
        int count = 0;
        for (String key : ids) {
            if (key.equals(id)) {
                break;
            }
            count++;
        }
        return count;
    }

    public static int count() {
        return maskNames.length;
    }
}
