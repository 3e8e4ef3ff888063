/*
 * Whether the compose realign runs on a switch to custom: once per layout signature, when on.
 */
package io.github.solvatra.xiaobu;

final class RealignGate {

    private RealignGate() {}

    static boolean shouldRun(boolean on, String sig, String lastSig) {
        return on && sig != null && !sig.equals(lastSig);
    }

    static String reason(boolean on, String sig, String lastSig) {
        if (!on) return "skipped (off)";
        if (sig == null) return "skipped (no signature)";
        if (sig.equals(lastSig)) return "skipped (same signature)";
        return "run";
    }
}
