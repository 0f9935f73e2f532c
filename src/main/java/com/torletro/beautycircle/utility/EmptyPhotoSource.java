package com.torletro.beautycircle.utility;

import rx.Observable;

/**
 * Stands in when there are no photos: nothing is ever selected, and the save, remove and select
 * calls change nothing.
 */
public class EmptyPhotoSource implements CartInfoHolder {
    @Override
    public CartInfo getSelectedPhoto() {
        return null;
    }

    @Override
    public Observable<CartInfo> loadPhotos() {
        return Observable.empty();
    }

    @Override
    public void savePhoto(String uuid, int resId) {
    }

    @Override
    public void removePhoto(String uuid) {
    }

    @Override
    public void selectPhoto(String uuid) {
    }
}
