/*
 * Tells the host's scene decision listeners to re-read: notifyChange on each NotifyPlan URI, paced
 * by NotifyPlan.RATE_MS (force passes it) and sent again at each NotifyPlan.RETRY_MS delay.
 */
package io.github.solvatra.xiaobu;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

final class SceneNotify {

    /**
     * Time of the last pass that got through the rate check, 0 until the first one; read and
     * written only under the class lock.
     */
    private static long sLastMs;

    private SceneNotify() {}

    static void notifyAll(Context ctx, String reason) {
        notifyAll(ctx, reason, false);
    }

    /**
     * A forced call skips the rate check but still stamps sLastMs, so it also holds back the next
     * unforced call.
     */
    static void notifyAll(Context ctx, String reason, boolean force) {
        long now = System.currentTimeMillis();
        // The check and the stamp share one lock, so two callers at the same moment can't both
        // pass.
        synchronized (SceneNotify.class) {
            if (!force && !NotifyPlan.allow(now, sLastMs)) {
                Diag.log("notify", "skipped " + reason + " (rate)");
                return;
            }
            sLastMs = now;
        }
        ContentResolver cr = ctx.getContentResolver();
        Diag.log("notify", reason + " uris=" + NotifyPlan.URIS.length + (force ? " (force)" : ""));
        send(cr);
        // Each RETRY_MS delay counts from the first send, so the thread sleeps only the
        // difference: for ascending delays 500 and 2000 it sleeps 500, then 1500. Delays of zero
        // or less are skipped.
        Thread t = new Thread(() -> {
            long waited = 0;
            for (long delay : NotifyPlan.RETRY_MS) {
                if (delay <= 0) continue;
                try {
                    Thread.sleep(delay - waited);
                } catch (InterruptedException e) {
                    return;
                }
                waited = delay;
                send(cr);
            }
        }, "xiaobu-notify");
        t.setDaemon(true);
        t.start();
    }

    private static void send(ContentResolver cr) {
        for (String u : NotifyPlan.URIS) {
            try {
                // A failure on one URI is swallowed, so the remaining URIs still get notified.
                cr.notifyChange(Uri.parse(u), null);
            } catch (Throwable ignored) {
            }
        }
    }
}
