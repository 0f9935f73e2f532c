/*
 * Creates the ycf.sqlite schema at version 1: one Image table that maps an autoincrement image id
 * to a unique MediaStore id and a last-used time.
 */
package com.renvivel.ycf.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The main database: the app's image ids for MediaStore photos.
 */
public final class DatabaseOpenHelper extends SQLiteOpenHelper {

    public DatabaseOpenHelper(Context context) {
        super(context, "ycf.sqlite", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Image (_id INTEGER PRIMARY KEY AUTOINCREMENT, MediaId BIGINT UNIQUE, LastUsed BIGINT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all its image ids, then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS Image");
        onCreate(db);
    }
}
