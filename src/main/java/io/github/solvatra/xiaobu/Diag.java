/*
 * Buffers diagnostic lines in memory and ships them in batches to the layout provider, which
 * appends them to a rolling file in its own files directory. Each log call stamps and trims the
 * line and collapses back-to-back repeats of the same tag and text. It then queues the line in
 * PENDING under the Diag.class monitor and starts a one-shot timer thread that flushes after
 * FLUSH_INTERVAL_MS. A flush puts any earlier failed batch ahead of the joined queue and sends the
 * result through a content-provider call. The push result sets how long before the next push is
 * allowed. appendFile and clearFile are the provider-side half and touch only the file.
 */
package io.github.solvatra.xiaobu;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import io.github.solvatra.xiaobu.xp.XposedBridge;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Logging + log shipping for the hook:
 *
 * <ul>
 *   <li><b>always</b> - logged and mirrored to the Xposed log;</li>
 *   <li><b>window</b> - logged, and mirrored to the Xposed log only while a window opened by
 *       {@link #openWindow} is running (up to a line cap);</li>
 *   <li><b>pipeline</b> - logged lines are batched and pushed to the layout provider, which
 *       appends them to an on-device file.</li>
 * </ul>
 *
 * <p>All hook-path writes are guarded by a re-entrancy flag so a log call made from inside
 * logging is dropped; delayed flushes run on another thread.
 */
public final class Diag {

    public static final String FILE = "diag.log";
    /** 512 KiB cap; overflow rolls to diag.log.1 (one generation). */
    public static final int MAX_FILE_BYTES = 512 * 1024;
    /**
     * MAX_PENDING bounds the queue by dropping the oldest lines. MAX_MESSAGE caps the caller's
     * text before the stamp and tag are added.
     */
    private static final int MAX_PENDING = 800, MAX_MESSAGE = 2000;
    /** Cap on lines mirrored to the Xposed log per window. */
    private static final int MAX_WINDOW_LINES = 40;
    /**
     * FLUSH_INTERVAL_MS is both the timer delay and the age that makes a flush due. After a push,
     * the next one waits MIN_PUSH_GAP_MS on success or FAIL_BACKOFF_MS on failure.
     */
    private static final long FLUSH_INTERVAL_MS = 600, FAIL_BACKOFF_MS = 30000, MIN_PUSH_GAP_MS = 1500;

    /**
     * Stamped lines waiting to be shipped, oldest first. Every read and write happens while
     * holding the Diag.class monitor.
     */
    private static final ArrayDeque<String> PENDING = new ArrayDeque<String>();
    /**
     * Per-thread flag that is TRUE only while log() runs on that thread. Both log() and flush()
     * check it to drop nested calls.
     */
    private static final ThreadLocal<Boolean> INSIDE = new ThreadLocal<Boolean>();
    /**
     * sLastFlush is written under the class lock inside flush(). sNextPushAllowed is written under
     * it too, and read without it.
     */
    private static long sLastFlush, sNextPushAllowed;
    private static boolean sTimerRunning;
    /**
     * sLastMessage holds the tag and text of the last queued entry, and sRepeat counts exact
     * duplicates of it seen since then.
     */
    private static String sLastMessage;
    private static int sRepeat;
    /** Batch whose push failed; it leads the next batch. */
    private static String sRetry;

    /**
     * Window end as wall-clock milliseconds. It is volatile so a window opened on one thread is
     * seen by hook threads.
     */
    private static volatile long sWindowUntil;
    private static int sWindowLines;

    private Diag() {}

    static boolean inside() { return Boolean.TRUE.equals(INSIDE.get()); }

    /** Open a window of {@code durationMs}; window lines are mirrored until it lapses. */
    static void openWindow(long durationMs) {
        // For example, openWindow(5000) at time T mirrors window() lines until T+5000 or until 40
        // lines have been mirrored, whichever comes first; reopening resets the line count.
        sWindowUntil = System.currentTimeMillis() + durationMs;
        sWindowLines = 0;
    }

    /** Logged always; mirrored to the Xposed log only inside an open window (≤ cap). */
    static void window(String tag, String line) {
        log(tag, line);
        // The line is already logged above; only the mirroring to the Xposed log is gated by the
        // window end and the line cap.
        if (System.currentTimeMillis() < sWindowUntil && sWindowLines < MAX_WINDOW_LINES) {
            sWindowLines++;
            mirror(tag, line); // xposed log only (don't re-enter log())
        }
    }

    /** Logged and always mirrored to the Xposed log. */
    static void always(String tag, String line) { log(tag, line); mirror(tag, line); }

    private static void mirror(String tag, String line) {
        // Every Throwable from the bridge is swallowed, so a failing Xposed log never reaches the
        // caller.
        try { XposedBridge.log("[" + tag + "] " + line); } catch (Throwable t) { /* best-effort */ }
    }

    /**
     * Record one line. The same line repeated back-to-back collapses into
     * "(previous line repeated N more times)" on the next change. Never throws.
     */
    static void log(String tag, String line) {
        // A logging call made while this thread is already inside log() is dropped, not queued.
        if (inside()) return;
        INSIDE.set(Boolean.TRUE);
        try {
            // A null line is logged as "null". A 2500-character line keeps its first 2000
            // characters plus the "...(truncated)" marker.
            String msg = line == null ? "null" : line;
            if (msg.length() > MAX_MESSAGE) msg = msg.substring(0, MAX_MESSAGE) + "...(truncated)";
            // The entry carries the millisecond time and the pid, and the repeat check below
            // compares only the tag and text, which the stamp leaves out.
            String body = tag + ": " + msg;
            String entry = stamp() + " " + body;
            synchronized (Diag.class) {
                // A repeat is only counted. The early return still passes through the finally
                // block, so the re-entrancy flag is cleared.
                if (body.equals(sLastMessage)) {
                    sRepeat++;
                    return; // nothing new to flush
                } else {
                    if (sRepeat > 0) {
                        // The summary is queued ahead of the new entry, stamped with the current
                        // time and the new line's tag.
                        PENDING.addLast(stamp() + " " + tag + ": (previous line repeated " + sRepeat + " more times)");
                        sRepeat = 0;
                    }
                    sLastMessage = body;
                    PENDING.addLast(entry);
                    while (PENDING.size() > MAX_PENDING) PENDING.removeFirst();
                }
            }
            // flushIfDue runs while the re-entrancy flag is still set, so any flush it starts
            // returns at once. The timer thread from scheduleFlush does the shipping.
            flushIfDue();
            scheduleFlush();
        } catch (Throwable ignored) {
            // Never let diagnostics affect the hook path.
        } finally {
            INSIDE.set(Boolean.FALSE);
        }
    }

    private static String stamp() {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. The pid
        // tells apart lines from several processes in the shared file.
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        return time + " [" + android.os.Process.myPid() + "]";
    }

    /** Ship buffered lines to the host. Never throws; safe to call from hooks. */
    static void flush() {
        // Calls that reach here from log() see the flag set and return, so batches go out from the
        // timer thread or from callers outside log().
        if (inside()) return; // never re-enter from hook-path writes
        // Wait out the minimum gap; lines keep accumulating into one batch.
        long now = System.currentTimeMillis();
        // Inside the gap the lines stay queued and a new timer is started, so they go out with a
        // later flush once sNextPushAllowed has passed.
        if (now < sNextPushAllowed) { scheduleFlush(); return; }
        String batch;
        synchronized (Diag.class) {
            // Outstanding repeats are summarised under a fixed tag before batching. The method
            // returns without pushing only when both the queue and the retry batch are empty.
            if (sRepeat > 0) {
                PENDING.addLast(stamp() + " XiaoBuUnlocker: (previous line repeated " + sRepeat + " more times)");
                sRepeat = 0;
            }
            // A failed batch leads the new one (ahead of fresh lines).
            if (PENDING.isEmpty() && sRetry == null) return;
            // The queue is joined with newlines, for example ["a","b"] becomes "a\nb". With retry
            // text "r" the batch becomes "r\na\nb", and with an empty queue it is just "r".
            StringBuilder sb = new StringBuilder();
            for (String s : PENDING) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(s);
            }
            PENDING.clear();
            batch = sb.toString();
            // The retry is taken into this batch, so a flush running at the same time does not
            // send it again, and a success there cannot drop it.
            if (sRetry != null) batch = batch.isEmpty() ? sRetry : (sRetry + "\n" + batch);
            sRetry = null;
            // The flush time is recorded before the push, whether or not the push succeeds.
            sLastFlush = now;
        }
        // The push happens outside the lock, so the provider call never blocks threads that are
        // queueing lines.
        boolean ok = push(batch);
        // On failure the whole batch, which already contains the old retry, becomes the new retry
        // trimmed to its tail, ahead of any batch that failed meanwhile. Then the next push is held
        // back for 1.5 s after success or 30 s after failure.
        synchronized (Diag.class) {
            // Keep only the newest slice for the retry.
            if (!ok) sRetry = trimHead(sRetry == null ? batch : batch + "\n" + sRetry);
            // Short gap after success, long backoff after failure.
            sNextPushAllowed = System.currentTimeMillis() + (ok ? MIN_PUSH_GAP_MS : FAIL_BACKOFF_MS);
        }
    }

    /**
     * Keeps only the last 16000 characters, so a 20000-character batch loses its first 4000,
     * possibly starting mid-line.
     */
    private static String trimHead(String s) {
        final int limit = 16000;
        return s == null ? null : (s.length() > limit ? s.substring(s.length() - limit) : s);
    }

    private static void scheduleFlush() {
        synchronized (Diag.class) {
            // Only one timer runs at a time. The flag is cleared before the timer's flush, so
            // lines logged during that flush can start the next timer.
            if (sTimerRunning || PENDING.isEmpty()) return; // an already-pending flush will ship it
            sTimerRunning = true;
        }
        // Each scheduled flush gets its own short-lived thread that sleeps and then flushes once.
        new Thread(new Runnable() {
            public void run() {
                // An interrupt only cuts the wait short; the flush still runs.
                try { Thread.sleep(FLUSH_INTERVAL_MS); } catch (InterruptedException ignored) { }
                synchronized (Diag.class) { sTimerRunning = false; }
                flush();
            }
        }, "xiaobu-diag").start();
    }

    private static void flushIfDue() {
        long now = System.currentTimeMillis();
        boolean burst;
        // A flush is due at 12 or more queued lines, or when more than 600 ms have passed since
        // sLastFlush. Because sLastFlush starts at 0, the first check is always due.
        synchronized (Diag.class) { burst = PENDING.size() >= 12 || now - sLastFlush > FLUSH_INTERVAL_MS; }
        if (burst) flush();
    }

    /** Hand {@code batch} to the host provider. */
    private static boolean push(String batch) {
        // Null or empty counts as success, so no retry text is kept for it.
        if (TextUtils.isEmpty(batch)) return true;
        Context appContext = AppContext.get();
        // Without an application context the push fails, which leads to the 30 s backoff with the
        // batch kept for retry.
        if (appContext == null) return false;
        try {
            Bundle extra = new Bundle();
            extra.putString(LayoutProvider.KEY_LOG, batch);
            Uri uri = Uri.parse("content://" + LayoutProvider.AUTHORITY);
            // The provider's pushLog handler passes this whole multi-line batch to appendFile as a
            // single write.
            appContext.getContentResolver().call(uri, LayoutProvider.METHOD_PUSH_LOG, null, extra);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Append one pre-stamped line to the on-device log (rolling at {@link #MAX_FILE_BYTES}).
     * Called on the provider side - plain file IO, no hook involved.
     */
    static void appendFile(Context context, String line) {
        // Runs in the provider's process against its own files directory.
        if (context == null || TextUtils.isEmpty(line)) return;
        try {
            File file = new File(context.getFilesDir(), FILE);
            // Character count stands in for byte size, with a 64-character margin. For example, a
            // 520000-byte file and a 100-character line leave room 4288, which is at least 164, so
            // the line is appended without rolling.
            long room = MAX_FILE_BYTES - file.length();
            if (room < line.length() + 64) {
                File previous = new File(context.getFilesDir(), FILE + ".1");
                if (previous.exists()) previous.delete();
                // After the rename, the FileWriter below creates a fresh file. If the rename
                // fails, writes keep appending to the current file.
                file.renameTo(previous); // roll over; previous generation is dropped
            }
            // Append mode, with the newline added after each written line or batch.
            FileWriter writer = new FileWriter(file, true);
            try { writer.write(line); writer.write('\n'); writer.flush(); }
            finally { writer.close(); }
        } catch (Throwable ignored) {
            // Diagnostics must never crash the host app.
        }
    }

    /** Delete the on-device log and its rolled generation. */
    static void clearFile(Context context) {
        // Both generations are removed. Any failure, including a null context, is swallowed.
        try {
            File file = new File(context.getFilesDir(), FILE);
            if (file.exists()) file.delete();
            File previous = new File(context.getFilesDir(), FILE + ".1");
            if (previous.exists()) previous.delete();
        } catch (Throwable ignored) { }
    }
}
