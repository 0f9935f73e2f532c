package com.renvivel.ycf.database;

/**
 * Holder of the main database's other records; the app keeps none of them yet.
 */
public final class MiscStore {
}
