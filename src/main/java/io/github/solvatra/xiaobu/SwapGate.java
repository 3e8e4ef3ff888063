/*
 * The dswap switch: the layout's own features.dswap when it has one, else on in custom mode.
 */
package io.github.solvatra.xiaobu;

import android.text.TextUtils;

import org.json.JSONObject;

final class SwapGate {

    private SwapGate() {}

    /** The layout's explicit dswap setting, or null when it has none or can't be read. */
    static Boolean explicit(String rawLayout) {
        if (TextUtils.isEmpty(rawLayout)) return null;
        try {
            JSONObject feat = new JSONObject(rawLayout).optJSONObject(LayoutSeed.FEATURES);
            return feat != null && feat.has("dswap") ? feat.optBoolean("dswap", false) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    static boolean on(Boolean explicit, String mode) {
        return explicit != null ? explicit : LayoutStore.isCustomMode(mode);
    }

    static String label(boolean effective, boolean explicit) {
        return (effective ? "on" : "off") + (explicit ? "(explicit)" : "(mode)");
    }
}
