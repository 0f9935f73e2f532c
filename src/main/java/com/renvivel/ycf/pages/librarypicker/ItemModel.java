package com.renvivel.ycf.pages.librarypicker;

/**
 * A picker item: an image of the app's database and the MediaStore photo behind it. Its thumbnail
 * starts loading as soon as the item is shown.
 */
public class ItemModel {
    private final long imageId;
    private final long photoId;
    private ItemState state = ItemState.Loading;

    public ItemModel(long imageId, long photoId) {
        this.imageId = imageId;
        this.photoId = photoId;
    }

    public static boolean isValidId(long id) {
        return id != -1L;
    }

    public long getImageId() {
        return imageId;
    }

    public long getPhotoId() {
        return photoId;
    }

    public ItemState getState() {
        return state;
    }

    public void setState(ItemState state) {
        this.state = state;
    }
}
