/*
 * Decides, from a stored gate record and the current signature, whether an injection should run
 * now and what record to store afterwards. Callers build the signature from a token and a hash
 * with signature(), and turn stored values into a State with parse(). They then call next(), which
 * returns a Decision carrying the verdict, the State to persist, and a reason for logging. States
 * are immutable, and next() builds a new one instead of changing its input.
 */
package io.github.solvatra.xiaobu;

/**
 * Gate for the {@code rebuild_inject} trigger: allows a bounded number of injections per
 * signature, and re-arms when the signature changes.
 */
final class InjectGate {

    static final String FEATURE = "rebuild_inject";

    static final String FEATURE_MAX = "rebuild_inject_max";

    /** Default max injections per signature when the caller passes no positive limit. */
    static final int LIMIT = 3;

    /** Gate state: last signature, its injection count and the time of the last injection. */
    static final class State {
        final String sig;
        final int count;
        final long lastAt;

        /**
         * Shared never-injected record with no signature, count 0 and time 0.
         */
        static final State EMPTY = new State(null, 0, 0L);

        State(String sig, int count, long lastAt) {
            this.sig = sig;
            this.count = count;
            this.lastAt = lastAt;
        }
    }

    static final class Decision {
        final boolean inject;
        final State state;
        final String reason;

        Decision(boolean inject, State state, String reason) {
            this.inject = inject;
            // A null state becomes EMPTY and a null reason becomes "", so callers can read both
            // fields without null checks.
            this.state = state == null ? State.EMPTY : state;
            this.reason = reason == null ? "" : reason;
        }

        /** Log-friendly signature ("-" when none). */
        String sig() { return state.sig == null ? "-" : state.sig; }
    }

    private InjectGate() { }

    /** Build the signature from the two inputs, or null when BOTH are empty (must NOT inject). */
    static String signature(String token, String iuHash) {
        token = token == null ? "" : token;
        iuHash = iuHash == null ? "" : iuHash;
        // Only both sides empty give null. One empty side still yields a signature, for example
        // ("t", null) gives "t|".
        if (token.length() == 0 && iuHash.length() == 0) return null;
        return token + "|" + iuHash;
    }

    /** Parse a persisted record. {@code sig} null/empty -> never-injected state. */
    static State parse(String sig, int count, long lastAt) {
        if (sig == null || sig.length() == 0) return State.EMPTY;
        // A negative stored count is clamped to 0. The time is kept as given.
        return new State(sig, count < 0 ? 0 : count, lastAt);
    }

    /**
     * Decide whether to inject. Off or without a signature: no. A new signature arms the gate
     * with count 1; the same signature injects again until {@code max} (default {@link #LIMIT}).
     */
    static Decision next(State state, String sig, boolean armed, int max, long now) {
        if (state == null) state = State.EMPTY;
        if (!armed) return new Decision(false, state, "feature off");
        if (sig == null || sig.length() == 0) return new Decision(false, state, "no signature");
        // A max of zero or less falls back to LIMIT.
        max = max > 0 ? max : LIMIT;
        if (state.sig != null && sig.equals(state.sig)) {
            // With max 3, a stored count of 3 gives no injection and "done 3/3", with the old
            // record and time kept. A stored count of 1 injects, stores count 2 with time now, and
            // reports "again 2/3".
            if (state.count >= max)
                return new Decision(false, state, "done " + state.count + "/" + max);
            return new Decision(true, new State(sig, state.count + 1, now),
                    "again " + (state.count + 1) + "/" + max);
        }
        // A first or changed signature always injects and restarts the count at 1, whatever the
        // old count was.
        return new Decision(true, new State(sig, 1, now),
                "armed " + (state.sig == null ? "first" : "sig changed"));
    }
}
