/*
 * Constants and pure checks for re-notifying the host's content URIs: six URIs, a minimum gap of
 * 1200 ms between sends, and three retry delays.
 */
package io.github.solvatra.xiaobu;

/**
 * 补发计划：URI 列表、限频与重试间隔。
 */
final class NotifyPlan {
    static final long RATE_MS = 1200L;

    static final String URI_AI_LAUNCHER =
            "content://com.oplus.pantanal.ums.scenedecision/ai_launcher_services";
    static final String URI_SCENE =
            "content://com.oplus.pantanal.ums.scenedecision";
    static final String URI_SCENE_SERVICES =
            "content://com.oplus.pantanal.ums.scenedecision/sceneservices";
    static final String URI_SCENE_ALL_DATA =
            "content://com.oplus.pantanal.ums.scenedecision/scene_all_data";
    static final String URI_DECISION =
            "content://com.oplus.pantanal.ums.decision";
    static final String URI_DECISION_SERVICES =
            "content://com.oplus.pantanal.ums.decision/services";

    static final String[] URIS = {
            URI_AI_LAUNCHER,
            URI_SCENE,
            URI_SCENE_SERVICES,
            URI_SCENE_ALL_DATA,
            URI_DECISION,
            URI_DECISION_SERVICES
    };

    /**
     * Retry delays in milliseconds: right away, then 250 and 900.
     */
    static final long[] RETRY_MS = {0L, 250L, 900L};

    private NotifyPlan() {}

    static boolean allow(long nowMs, long lastMs) {
        // A missing previous time, or a clock that went backwards (next line), always allows a
        // send. Example with last=5000: 6199 is refused and 6200 is allowed.
        if (lastMs <= 0L) return true;
        if (nowMs < lastMs) return true;
        return nowMs - lastMs >= RATE_MS;
    }

    static boolean has(String uri) {
        for (int i = 0; i < URIS.length; i++) {
            // Exact string match; a null uri never matches.
            if (URIS[i].equals(uri)) return true;
        }
        return false;
    }
}
