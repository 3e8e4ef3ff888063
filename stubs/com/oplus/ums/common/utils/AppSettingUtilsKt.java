/*
 * Stand-in for the UMS app's settings writer (the app can't be had here): puts a value into the
 * phone's com.oplus.appplatform.settings secure table. Runs through the framework stand-in.
 */
package com.oplus.ums.common.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import io.github.libxposed.api.Hooks;

import java.lang.reflect.Member;

public final class AppSettingUtilsKt {
    public static final Uri SECURE = Uri.parse("content://com.oplus.appplatform.settings/secure");
    private static final Member WRITE = Hooks.member(AppSettingUtilsKt.class, "a",
            ContentResolver.class, String.class, String.class);

    private AppSettingUtilsKt() {}

    public static void a(ContentResolver cr, String name, String value) {
        Hooks.run(WRITE, null, new Object[] {cr, name, value}, () -> {
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("value", value);
            cr.insert(SECURE, v);
            return null;
        });
    }
}
