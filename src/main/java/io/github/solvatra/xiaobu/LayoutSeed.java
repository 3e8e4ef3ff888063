/*
 * Adds default feature flags to a parsed layout tree in place and tells the caller whether
 * anything changed, so the caller persists only when needed. seed() finds or creates the features
 * object, then sets each KEEP_DEFAULTS key to true only where that key is missing.
 */
package io.github.solvatra.xiaobu;

import org.json.JSONObject;

/**
 * Default {@code features} gates planted into the stored layout tree - pure-JSON mutation,
 * kept off the Android classes.
 */
final class LayoutSeed {

    static final String FEATURES = "features";

    /** Gates set to {@code true} when absent; present values are kept as they are. */
    static final String[] KEEP_DEFAULTS = {
        "model", "custom_tab"
    };

    private LayoutSeed() { }

    /**
     * Seed {@link #KEEP_DEFAULTS} into {@code root.features}, creating the node if needed.
     * @return true when FEATURES were actually mutated (caller can decide whether to persist)
     */
    static boolean seed(JSONObject root) {
        // An empty or null tree is never seeded, so a blank store stays blank.
        if (root == null || root.length() == 0) return false;
        JSONObject features = featuresOf(root);
        if (features == null) return false;
        boolean mutated = false;
        for (String key : KEEP_DEFAULTS) if (putIfAbsent(features, key)) mutated = true;
        return mutated;
    }

    private static JSONObject featuresOf(JSONObject root) {
        // A features value that is not an object, for example a string, is replaced with a fresh
        // object. Both defaults are then added to it, so seed() returns true.
        Object node = root.opt(FEATURES);
        if (node instanceof JSONObject) return (JSONObject) node;
        try {
            JSONObject fresh = new JSONObject();
            root.put(FEATURES, fresh);
            return fresh;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean putIfAbsent(JSONObject features, String key) {
        // Any existing entry counts as present, so a stored false is kept and not overwritten.
        if (features.has(key)) return false;
        try {
            features.put(key, true);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
