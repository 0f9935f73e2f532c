/*
 * A CartInfoHolder that holds nothing: getters return null, both observables complete at once with
 * no items, and the save, remove and select calls have no effect.
 */
package com.torletro.beautycircle.utility;

import rx.Observable;

public class EmptyPhotoSource implements CartInfoHolder {
    public CartInfo getSelectedPhoto() {
        return null;
    }

    public Observable<CartInfo> loadPhotos() {
        return Observable.empty();
    }

    public void savePhoto(String uuid, int resId) {
    }

    public void removePhoto(String uuid) {
    }

    public void selectPhoto(String uuid) {
    }

    /** There is no shopping cart either: no cart, and no cart changes. */
    public CartInfo getCartInfo() {
        return null;
    }

    public Observable<CartInfo> observeCartInfo() {
        return Observable.empty();
    }
}
