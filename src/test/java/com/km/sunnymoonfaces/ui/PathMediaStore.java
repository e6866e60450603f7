/*
 * Stand-in for the device's MediaStore as Android had it before scoped storage, when a picture was
 * registered by its file path (_data). SDK 35's MediaStore, which Robolectric models, refuses that
 * column; tests register this one under MediaStore.AUTHORITY in its place. It keeps the last row
 * inserted.
 */
package com.km.sunnymoonfaces.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class PathMediaStore extends ContentProvider {
    /**
     * Static, so a test can read the values after the activity inserts them. It is never reset, so
     * read it only after an insert in the same test.
     */
    static ContentValues inserted;

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted = values;
        // Every insert gets row id 1.
        return ContentUris.withAppendedId(uri, 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Code that queries this provider gets a null cursor.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
