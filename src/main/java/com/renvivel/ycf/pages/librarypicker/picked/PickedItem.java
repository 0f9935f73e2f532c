/*
 * A picked-list entry holding an image id and a photo id, passed to ItemModel in that order.
 */
package com.renvivel.ycf.pages.librarypicker.picked;

import com.renvivel.ycf.pages.librarypicker.ItemModel;

public class PickedItem extends ItemModel {
    public PickedItem(long imageId, long photoId) {
        super(imageId, photoId);
    }
}
