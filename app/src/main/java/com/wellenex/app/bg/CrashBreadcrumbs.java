/*
 * Keeps one text file, crash_breadcrumb, in the files directory while an operation runs. write
 * starts it with four lines: op, start time, details and the start time again. append replaces
 * lines three and four with a step name and its time, keeping the first two, and clear removes the
 * file. read, run on a later start, deletes the file and returns the op with a one-line summary
 * whose ages are in seconds. Each public method catches every Throwable, so callers never see a
 * failure.
 */
package com.wellenex.app.bg;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.io.FilesKt;

/** Crash breadcrumbs: a small file written synchronously when an operation starts and
 *  updated with step checkpoints. If the process dies, the file remains and is read
 *  (and deleted) by the Application on the next start. */
public final class CrashBreadcrumbs {
    public static final CrashBreadcrumbs instance = new CrashBreadcrumbs();

    private CrashBreadcrumbs() {
    }

    /**
     * Every method uses this one path, so only one breadcrumb exists at a time and a new write
     * replaces the previous one.
     */
    private File crumbFile(Context ctx) {
        return new File(ctx.getFilesDir(), "crash_breadcrumb");
    }

    /**
     * Once the file is deleted, the next read returns null and nothing is reported.
     */
    public final void clear(Context ctx) {
        try {
            crumbFile(ctx).delete();
        } catch (Throwable ignored) {
        }
    }

    public final void write(Context ctx, String op, String details) {
        try {
            String ts = String.valueOf(System.currentTimeMillis());
            // The limit of -1 means no truncation; for example, write(ctx, "sync", null) at 5000
            // ms writes the lines sync, 5000, an empty line and 5000.
            String joined = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{op, ts, details != null ? details : "", ts}), "\n", "", "", -1, "...", null);
            FilesKt.writeText(crumbFile(ctx), joined, Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }

    public final void append(Context ctx, String step) {
        try {
            File file = crumbFile(ctx);
            // Without an earlier write there is no file, and append does nothing.
            if (!file.exists()) return;
            List<String> lines = StringsKt.split(FilesKt.readText(file, Charsets.UTF_8), new String[]{"\n"}, false, 0);
            String opLine = CollectionsKt.getOrNull(lines, 0);
            String op = opLine != null ? StringsKt.trim(opLine).toString() : null;
            if (op == null) op = "";
            // A blank op line counts as no breadcrumb, and the file is left unchanged.
            if (op.length() == 0) return;
            String startLine = CollectionsKt.getOrNull(lines, 1);
            String startedAt = startLine != null ? StringsKt.trim(startLine).toString() : null;
            if (startedAt == null) startedAt = "";
            // Line two is carried over, so in read the age still counts from the original start
            // while step_age counts from this checkpoint.
            String newText = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{op, startedAt, step, String.valueOf(System.currentTimeMillis())}), "\n", "", "", -1, "...", null);
            FilesKt.writeText(file, newText, Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null when there is no file, when the op line is blank or when anything throws.
     */
    public final Crumb read(Context ctx) {
        try {
            File file = crumbFile(ctx);
            if (!file.exists()) return null;
            List<String> lines = StringsKt.split(FilesKt.readText(file, Charsets.UTF_8), new String[]{"\n"}, false, 0);
            // Deleted right after reading and before parsing, so even a malformed file is used
            // only once.
            file.delete();
            String opLine = CollectionsKt.getOrNull(lines, 0);
            String op = opLine != null ? StringsKt.trim(opLine).toString() : null;
            if (op == null) op = "";
            if (op.length() == 0) return null;
            String startLine = CollectionsKt.getOrNull(lines, 1);
            String startedAt = startLine != null ? StringsKt.trim(startLine).toString() : null;
            // A missing or non-numeric time gives null, shown as age=? or, for the step time, by
            // leaving out step_age.
            Number opStartedMs = startedAt != null ? StringsKt.toLongOrNull(startedAt) : null;
            String stepLine = CollectionsKt.getOrNull(lines, 2);
            String step = stepLine != null ? StringsKt.trim(stepLine).toString() : null;
            if (step == null) step = "";
            String stepAtLine = CollectionsKt.getOrNull(lines, 3);
            String stepAt = stepAtLine != null ? StringsKt.trim(stepAtLine).toString() : null;
            Number stepAtMs = stepAt != null ? StringsKt.toLongOrNull(stepAt) : null;
            long now = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            sb.append("op=").append(op);
            // Example: started at 10,000 ms, step fetch at 70,000 ms and now 100,000 ms give
            // op=sync age=90s step=fetch step_age=30s.
            sb.append(" age=" + (opStartedMs != null ? (now - opStartedMs.longValue()) / 1000 + "s" : "?"));
            // Right after write, line three holds the details text, so the summary shows it after
            // step=.
            if (step.length() > 0) sb.append(" step=").append(step);
            if (stepAtMs != null) {
                long stepMs = stepAtMs.longValue();
                sb.append(" step_age=" + ((now - stepMs) / 1000) + "s");
            }
            String text = sb.toString();
            return new Crumb(op, text);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Pairs the op name, used by callers in the event name, with its summary line.
     */
    public static final class Crumb {
        private final String op;
        private final String details;

        public Crumb(String op, String details) {
            this.op = op;
            this.details = details;
        }

        /** Summary line: op=... age=...s step=... step_age=...s */
        public final String getDetails() {
            return this.details;
        }

        public final String getOp() {
            return this.op;
        }

        @Override // java.lang.Object
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Crumb)) return false;
            Crumb that = (Crumb) other;
            return Intrinsics.areEqual(this.op, that.op)
                    && Intrinsics.areEqual(this.details, that.details);
        }

        @Override // java.lang.Object
        public int hashCode() {
            // read always passes non-null strings; both fields are dereferenced directly here.
            return (this.op.hashCode() * 31) + this.details.hashCode();
        }

        @Override // java.lang.Object
        public String toString() {
            return "Crumb(op=" + this.op + ", details=" + this.details + ")";
        }
    }
}
