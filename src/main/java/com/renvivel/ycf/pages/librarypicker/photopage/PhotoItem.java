/*
 * A photo grid entry holding an image id and a photo id, passed to ItemModel in that order.
 */
package com.renvivel.ycf.pages.librarypicker.photopage;

import com.renvivel.ycf.pages.librarypicker.ItemModel;

public class PhotoItem extends ItemModel {
    public PhotoItem(long imageId, long photoId) {
        super(imageId, photoId);
    }
}
