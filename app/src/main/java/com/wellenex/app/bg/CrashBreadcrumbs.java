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
     * There is one fixed file, so each write replaces any earlier crumb.
     */
    private File crumbFile(Context ctx) {
        return new File(ctx.getFilesDir(), "crash_breadcrumb");
    }

    public final void clear(Context ctx) {
        try {
            crumbFile(ctx).delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes four lines: op, start time, details and step time. At write time both timestamps are
     * equal, and details takes the step slot.
     */
    public final void write(Context ctx, String op, String details) {
        try {
            String ts = String.valueOf(System.currentTimeMillis());
            // Null details are stored as an empty line, so the line count stays four.
            String joined = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{op, ts, details != null ? details : "", ts}), "\n", "", "", -1, "...", null);
            FilesKt.writeText(crumbFile(ctx), joined, Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing without an existing file or with an empty op line. It keeps op and start time
     * and replaces the third and fourth lines.
     */
    public final void append(Context ctx, String step) {
        try {
            File file = crumbFile(ctx);
            if (!file.exists()) return;
            List<String> it = StringsKt.split(FilesKt.readText(file, Charsets.UTF_8), new String[]{"\n"}, false, 0);
            String str = (String) CollectionsKt.getOrNull(it, 0);
            String trim = str != null ? StringsKt.trim((CharSequence) str).toString() : null;
            if (trim == null) trim = "";
            if (trim.length() == 0) return;
            String str2 = (String) CollectionsKt.getOrNull(it, 1);
            String trim2 = str2 != null ? StringsKt.trim((CharSequence) str2).toString() : null;
            if (trim2 == null) trim2 = "";
            String newText = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{trim, trim2, step, String.valueOf(System.currentTimeMillis())}), "\n", "", "", -1, "...", null);
            FilesKt.writeText(file, newText, Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The file is deleted right after reading, so each crumb is returned once. Returns null for an
     * empty op line or any error.
     */
    public final Crumb read(Context ctx) {
        try {
            File file = crumbFile(ctx);
            if (!file.exists()) return null;
            List<String> it = StringsKt.split(FilesKt.readText(file, Charsets.UTF_8), new String[]{"\n"}, false, 0);
            file.delete();
            String str = (String) CollectionsKt.getOrNull(it, 0);
            String trim = str != null ? StringsKt.trim((CharSequence) str).toString() : null;
            if (trim == null) trim = "";
            if (trim.length() == 0) return null;
            String str2 = (String) CollectionsKt.getOrNull(it, 1);
            String trim2 = str2 != null ? StringsKt.trim((CharSequence) str2).toString() : null;
            // A start time that cannot be parsed gives age=?. A start 125000 ms ago gives
            // age=125s.
            Number opStartedMs = trim2 != null ? StringsKt.toLongOrNull(trim2) : null;
            String str3 = (String) CollectionsKt.getOrNull(it, 2);
            String trim3 = str3 != null ? StringsKt.trim((CharSequence) str3).toString() : null;
            if (trim3 == null) trim3 = "";
            String str4 = (String) CollectionsKt.getOrNull(it, 3);
            String trim4 = str4 != null ? StringsKt.trim((CharSequence) str4).toString() : null;
            Number stepAtMs = trim4 != null ? StringsKt.toLongOrNull(trim4) : null;
            long now = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            sb.append("op=").append(trim);
            sb.append(" age=" + (opStartedMs != null ? (now - opStartedMs.longValue()) / 1000 + "s" : "?"));
            if (trim3.length() > 0) sb.append(" step=").append(trim3);
            // step_age is left out when the fourth line cannot be parsed.
            if (stepAtMs != null) {
                long stepMs = stepAtMs.longValue();
                sb.append(" step_age=" + ((now - stepMs) / 1000) + "s");
            }
            String text = sb.toString();
            return new Crumb(trim, text);
        } catch (Throwable e) {
            return null;
        }
    }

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
            // Assumes both fields are non-null, or this throws.
            return (this.op.hashCode() * 31) + this.details.hashCode();
        }

        @Override // java.lang.Object
        public String toString() {
            return "Crumb(op=" + this.op + ", details=" + this.details + ")";
        }
    }
}
