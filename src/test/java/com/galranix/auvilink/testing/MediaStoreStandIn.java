package com.galranix.auvilink.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stands in for the system's media index (authority "media"), which Robolectric does not have:
 * an images query lists the .jpg files on external storage, as the media scanner would have
 * indexed them (column _data).
 */
public class MediaStoreStandIn extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        addImages(Environment.getExternalStorageDirectory(), cursor, 4);
        return cursor;
    }

    private static void addImages(File dir, MatrixCursor cursor, int depth) {
        File[] files = dir.listFiles();
        if (files == null || depth == 0) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                addImages(f, cursor, depth - 1);
            } else if (f.getName().endsWith(".jpg")) {
                cursor.addRow(new Object[]{f.getAbsolutePath()});
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
