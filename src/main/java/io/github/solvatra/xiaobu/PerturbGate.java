/*
 * Pure decision logic for a short window during which the native layout is served. start decides
 * whether to arm a window, phase reports where a state stands, and LayoutStore persists the
 * resulting immutable State. A window lasts 900 ms. The same signature is not re-armed within 24 h
 * of its last arm. At most 5 arms are allowed per 12 h window, counted from the first arm in that
 * window.
 */
package io.github.solvatra.xiaobu;

/** 抖动重建门：开窗期间出原生；同签 24h 内只开一次，12h 内全局最多 5 次。 */
final class PerturbGate {
    static final String FEATURE = "perturb_rebuild";
    static final long WINDOW_MS = 900L;
    static final long SIG_TTL_MS = 24L * 60L * 60L * 1000L;
    static final long GLOBAL_WINDOW_MS = 12L * 60L * 60L * 1000L;
    static final int GLOBAL_LIMIT = 5;

    static final int PHASE_IDLE = 0;
    static final int PHASE_NATIVE = 1;
    static final int PHASE_RESTORE = 2;

    static final class State {
        final String sig;
        final long until;   // 窗口结束时间（arm 后 900ms）
        final long armedAt; // 当前签最近一次 arm 时间，用于 TTL
        final int count;    // 12h 窗内已 arm 次数
        final long since;   // 12h 窗起点

        State(String sig, long until, long armedAt, int count, long since) {
            this.sig = sig;
            this.until = until;
            this.armedAt = armedAt;
            this.count = count;
            this.since = since;
        }

        /**
         * No signature and all zeros: phase idle and a full quota.
         */
        static final State EMPTY = new State(null, 0L, 0L, 0, 0L);
    }

    static final class Decision {
        final boolean serveNative;
        final State state;
        final String reason;

        Decision(boolean serveNative, State state, String reason) {
            this.serveNative = serveNative;
            // Null arguments are normalized so callers can read both fields without checks.
            this.state = state != null ? state : State.EMPTY;
            this.reason = reason != null ? reason : "";
        }
    }

    private PerturbGate() {}

    static String signature(String raw) {
        // The signature is the raw layout itself; an empty or null layout gives null, which start
        // rejects.
        return (raw == null || raw.length() == 0) ? null : raw;
    }

    static State parse(String sig, long until, long armedAt, int count, long since) {
        // A stored state with no signature is treated as empty and its counters are dropped;
        // negative values are clamped to 0.
        if (sig == null || sig.length() == 0) return State.EMPTY;
        return new State(sig, Math.max(0L, until), Math.max(0L, armedAt),
                Math.max(0, count), Math.max(0L, since));
    }

    static int phase(State s, long now) {
        if (s == null || s.until <= 0L) return PHASE_IDLE;
        // An until of 0 means idle; before until the window serves native; after it the phase is
        // restore until expire zeroes until.
        return now < s.until ? PHASE_NATIVE : PHASE_RESTORE;
    }

    static State expire(State s) {
        if (s == null) return State.EMPTY;
        // Keeps sig, armedAt, count and since, so the 24 h TTL and the quota still apply after the
        // window closes.
        return new State(s.sig, 0L, s.armedAt, s.count, s.since);
    }

    static boolean sameSignatureWithin(State s, String sig, long now) {
        if (s == null || sig == null || s.sig == null || !sig.equals(s.sig)) return false;
        // Example: armed at 0 with the same signature, it is still blocked at 86,399,999 ms and
        // allowed at 86,400,000.
        return now - s.armedAt < SIG_TTL_MS;
    }

    static int remaining(State s, long now) {
        if (s == null || s.since <= 0L) return GLOBAL_LIMIT;
        // A missing or elapsed 12 h window gives the full quota back.
        if (now - s.since >= GLOBAL_WINDOW_MS) return GLOBAL_LIMIT;
        int remaining = GLOBAL_LIMIT - s.count;
        // A count above the limit is clamped so the result is never negative.
        return remaining < 0 ? 0 : remaining;
    }

    static Decision start(State prev, String sig, boolean featureOn, long now) {
        State state = prev != null ? prev : State.EMPTY;
        if (!featureOn) return new Decision(false, state, "skipped: feature off");
        if (sig == null || sig.length() == 0) return new Decision(false, state, "skipped: no signature");
        // An active window blocks any new arm, even with a different signature.
        if (state.until > now) return new Decision(false, state, "skipped: window already active");
        if (sameSignatureWithin(state, sig, now)) return new Decision(false, state, "skipped: same signature within 24h");
        boolean sameWindow = state.since > 0L && now - state.since < GLOBAL_WINDOW_MS;
        if (sameWindow && state.count >= GLOBAL_LIMIT)
            return new Decision(false, state, "skipped: quota "
                    + state.count + "/" + GLOBAL_LIMIT + " in 12h");
        // Example: since=1000 and count=4 within 12 h gives count 5 with since kept, and the next
        // attempt hits the quota; after 12 h the count restarts at 1 with since=now.
        int next = sameWindow ? state.count + 1 : 1;
        long since = sameWindow ? state.since : now;
        State armed = new State(sig, now + WINDOW_MS, now, next, since);
        return new Decision(true, armed, "armed " + next + "/" + GLOBAL_LIMIT
                + " window=" + WINDOW_MS + "ms");
    }

    // 非 custom 时，有 tab 状态或不在守卫窗内才记录原生。
    static boolean shouldNoteNative(boolean custom, boolean hasTabState, boolean inGuard) {
        // Example: custom is never noted; non-custom with no tab state is noted only outside the
        // guard window.
        return !custom && (hasTabState || !inGuard);
    }
}
