/*
 * Stand-in for the phone's com.oplus.appplatform.settings provider (a system piece that can't be
 * had here): the secure table as name/value rows; insert replaces, query selects by "name=?".
 */
package com.oplus.appplatform.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecureSettingsProvider extends ContentProvider {
    private final Map<String, String> secure = new ConcurrentHashMap<>();

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString("name");
        secure.put(name, values.getAsString("value"));
        getContext().getContentResolver().notifyChange(Uri.withAppendedPath(uri, name), null);
        return Uri.withAppendedPath(uri, name);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[] {"name", "value"});
        for (Map.Entry<String, String> e : secure.entrySet()) {
            if (args == null || args.length == 0 || e.getKey().equals(args[0])) c.addRow(new Object[] {e.getKey(), e.getValue()});
        }
        return c;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
