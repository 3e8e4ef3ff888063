/*
 * Holds ordered lists of fully qualified class names to try for each hook point, and picks the
 * first one a caller-supplied Resolver can load. first() reports the picked name through a
 * one-element output array. countMethods checks that the picked class or its superclasses actually
 * declare the method to hook. zeroMethodMessage and noClassMessage build the diagnostic text for a
 * miss, using names() to list what was tried.
 */
package io.github.solvatra.xiaobu;

import java.lang.reflect.Method;

/**
 * Candidate names of the obfuscated host classes the module hooks, in preference order, plus the
 * resolution and diagnostic helpers for those lists.
 */
public final class HookTargets {

    /**
     * Order matters: first() returns the earliest entry that resolves.
     */
    public static final String[] EDITOR_PREVIEW =
            {"com.oplus.ums.groupcard.defaultservice.activity.g", "com.oplus.ums.groupcard.defaultservice.activity.h",};

    public static final String[] SCENE_FACTORY = {"com.pantanal.server.decision.util.n", "com.oplus.sdp.nv.p", "com.oplus.sdp.mv.t",};

    /**
     * Its two candidates are the first two entries of SCENE_FACTORY, in the same order.
     */
    public static final String[] NATIVE_LEFT_SID = {"com.pantanal.server.decision.util.n", "com.oplus.sdp.nv.p",};

    private HookTargets() { }

    /** Candidate class names, in preference order, for a diagnostic message. */
    public static String names(String[] candidates) {
        // For example, names({"a","b"}) gives "a, b", while null or an empty array gives "(none)".
        if (candidates == null || candidates.length == 0) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < candidates.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(candidates[i]);
        }
        return sb.toString();
    }

    /** Abstraction over the class lookup used by {@link #first}. */
    public interface Resolver {
        /** Return the class for {@code name}, or {@code null} if absent on this target. */
        Class<?> find(String name);
    }

    /**
     * First resolvable name in {@code candidates} (preference order). The picked name is stored into
     * {@code chosenOut[0]} when non-null (length 1), else null. A thrown/absent lookup is treated as
     * not-found and moves to the next candidate.
     */
    public static Class<?> first(Resolver resolver, String[] candidates, String[] chosenOut) {
        // The output slot is cleared first, so a miss leaves null rather than a name from an
        // earlier call.
        if (chosenOut != null && chosenOut.length > 0) chosenOut[0] = null;
        if (resolver == null || candidates == null) return null;
        for (int i = 0; i < candidates.length; i++) {
            String name = candidates[i];
            Class<?> found = null;
            try {
                // An exception thrown by the resolver is treated the same as a null result, and
                // the loop moves on to the next name.
                found = resolver.find(name);
            } catch (Throwable ignored) {
            }
            if (found != null) {
                if (chosenOut != null && chosenOut.length > 0) chosenOut[0] = name;
                return found;
            }
        }
        return null;
    }

    /**
     * Count declared methods named {@code method} across {@code cls} and its superclass chain
     * (stopping above {@link Object}). A class can exist yet hook nothing when the method is absent.
     */
    public static int countMethods(Class<?> cls, String method) {
        if (cls == null || method == null) return 0;
        int n = 0;
        // The walk goes up the superclass chain and stops before Object. Every declaration counts
        // separately, so an overload pair, or a method redeclared in a subclass, adds 2.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Method[] ms;
            try {
                ms = c.getDeclaredMethods();
            } catch (Throwable ignored) {
                // A class whose declared methods cannot be listed is skipped. The loop update
                // still runs, so the walk continues with its superclass.
                continue;
            }
            for (int i = 0; i < ms.length; i++) if (method.equals(ms[i].getName())) n++;
        }
        return n;
    }

    public static String zeroMethodMessage(String cls, String method) {
        return "hook matched 0 methods: " + (cls == null ? "(unknown)" : cls) + "#" + method
                + " (class exists, method absent)";
    }

    public static String noClassMessage(String what, String[] candidates) {
        return noClassMessage(what, candidates, null);
    }

    public static String noClassMessage(String what, String[] candidates, String method) {
        // For example, noClassMessage("preview", {"a","b"}, "bind") gives "preview: no candidate
        // class found#bind (tried a, b)".
        return what + ": no candidate class found" + (method == null ? "" : "#" + method)
                + " (tried " + names(candidates) + ")";
    }
}
