/*
 * Order keys of the left and right scene rows: the left row must carry the larger key.
 */
package io.github.solvatra.xiaobu;

import android.text.TextUtils;

final class SceneOrder {

    static final String POLICY_STOCK = "guaranteed";
    static final String POLICY_HOME = "cardConfigDecision";

    private SceneOrder() {}

    /** A row's own policy stays; an empty one takes the policy of the list it stands for. */
    static String policyFor(String policyName, boolean stock) {
        if (!TextUtils.isEmpty(policyName)) return policyName;
        return stock ? POLICY_STOCK : POLICY_HOME;
    }

    static boolean needsSwap(long left, long right) {
        return left <= right;
    }

    static long leftWhenEqual(long value) {
        return value + 1;
    }
}
