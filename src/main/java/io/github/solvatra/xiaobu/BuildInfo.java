/*
 * The module's version, read from the package manager; a fixed fallback without a context.
 */
package io.github.solvatra.xiaobu;

import android.content.Context;
import android.content.pm.PackageManager;

final class BuildInfo {

    static final String MODULE_PACKAGE = "io.github.solvatra.xiaobu";
    private static final String FALLBACK = "1.0";

    private BuildInfo() {}

    static String version(Context ctx) throws PackageManager.NameNotFoundException {
        String v = ctx.getPackageManager().getPackageInfo(MODULE_PACKAGE, 0).versionName;
        return v == null ? FALLBACK : v;
    }

    static String versionOrFallback() {
        return FALLBACK;
    }
}
