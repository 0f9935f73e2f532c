package com.renvivel.ycf.pages.librarypicker;

/**
 * Where the thumbnail of a picker item stands.
 */
public enum ItemState {
    Loading, Loaded, Canceled, Error
}
