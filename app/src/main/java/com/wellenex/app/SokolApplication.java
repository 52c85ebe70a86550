/*
 * Sets up shared process state when the Application is created, in this order: it stores itself as
 * the static instance, creates the storage directories, starts Libbox and chains a crash recorder
 * in front of the previous uncaught-exception handler. It then optionally sends stderr to a log. A
 * background thread turns files left by the previous run (the breadcrumb, stderr.log.old and
 * java_crash.txt) into telemetry events, deleting each file as it reads it. It then handles
 * first-open bookkeeping and sends app_open.
 */
package com.wellenex.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.wellenex.app.bg.CrashBreadcrumbs;
import com.wellenex.app.bg.SokolTelemetry;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;

import app.prefs.AppPrefs;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import kotlin.io.FilesKt;

/** Process-wide Application. Sets up the Libbox runtime once per process, records
 *  uncaught Java exceptions to a file and, on a background thread, reports the
 *  previous run's crashes and the app open. */
public final class SokolApplication extends Application {
    /**
     * Stays null until onCreate assigns it, so getInstance, requireApplication and the Companion
     * accessors return null if called earlier.
     */
    private static SokolApplication instance;
    public static final Companion Companion = new Companion();

    /** The application Context for this process. */
    public static SokolApplication getInstance() { return instance; }

    /** The same, for Kotlin callers. */
    public static SokolApplication requireApplication() { return instance; }

    /**
     * Computed once, under Kotlin's default synchronized lazy mode, on the first getValue; that
     * call runs ConnectivityProvider, so it must come after onCreate has set instance.
     */
    private static final Lazy<ConnectivityManager> connectivityLazy = LazyKt.lazy(ConnectivityProvider.INSTANCE);

    public static Lazy<ConnectivityManager> getConnectivityLazy() {
        return connectivityLazy;
    }

    private static final Lazy<PackageManager> packageManagerLazy = LazyKt.lazy(PackageManagerProvider.INSTANCE);

    /** Device details sent with first_open: installer (none if unknown), install time and
     *  seconds since install, GMS presence, manufacturer and model, SDK level, first ABI,
     *  total RAM and free storage in MB. */
    private Map<String, Object> buildDeviceInfo() {
        // The install, GMS and memory probes each have their own try block, so a failure there
        // drops only their keys; the free-space probe at the end has none, and its failure reaches
        // the caller.
        Map<String, Object> info = new HashMap<>();
        try {
            PackageManager manager = getPackageManager();
            // Android 11 (VERSION_CODES.R) and later read the installer from getInstallSourceInfo;
            // older releases use getInstallerPackageName.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? manager.getInstallSourceInfo(getPackageName()).getInstallingPackageName()
                    : manager.getInstallerPackageName(getPackageName());
            info.put("install_source", installer == null ? "none" : installer);
            PackageInfo pkg = manager.getPackageInfo(getPackageName(), 0);
            info.put("first_install_ts", pkg.firstInstallTime / 1000);
            // Elapsed time since install, truncated to seconds and narrowed to int; for example,
            // an install 90,500 ms ago gives 90.
            info.put("open_lag_sec", (int) ((System.currentTimeMillis() - pkg.firstInstallTime) / 1000));
        } catch (Throwable ignored) {
        }
        boolean gms;
        try {
            // Only whether this lookup throws matters: it throws when the package is absent, which
            // leaves gms false.
            getPackageManager().getPackageInfo("com.google.android.gms", 0);
            gms = true;
        } catch (Throwable e) {
            gms = false;
        }
        info.put("gms", gms);
        info.put("manufacturer", android.os.Build.MANUFACTURER != null ? android.os.Build.MANUFACTURER : "?");
        info.put("model", android.os.Build.MODEL != null ? android.os.Build.MODEL : "?");
        info.put("sdk_int", Build.VERSION.SDK_INT);
        info.put("abi", ArraysKt.firstOrNull(android.os.Build.SUPPORTED_ABIS) != null ? ArraysKt.firstOrNull(android.os.Build.SUPPORTED_ABIS) : "?");
        try {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = getSystemService(ActivityManager.class);
            // Without the service, memory keeps totalMem at 0, so ram_mb is reported as 0;
            // otherwise 4,294,967,296 bytes gives 4096.
            if (activityManager != null) {
                activityManager.getMemoryInfo(memory);
            }
            info.put("ram_mb", (int) (memory.totalMem / (1024 * 1024)));
        } catch (Throwable ignored) {
        }
        // Not inside a try, so an exception here leaves buildDeviceInfo and propagates to the
        // caller.
        info.put("free_mb", (int) (getFilesDir().getUsableSpace() / (1024 * 1024)));
        return info;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the static getters and the lazy holders all return or use this
        // field.
        instance = this;

        // The base, work and cache directories are created before Libbox.setup receives their
        // paths; mkdirs results are ignored, so an already existing directory is fine.
        final File deviceStorage = getFilesDir();
        deviceStorage.mkdirs();
        final File workingDir = new File(getFilesDir(), "work");
        workingDir.mkdirs();
        File tempDir = getCacheDir();
        tempDir.mkdirs();

        SetupOptions setupOptions = new SetupOptions();
        setupOptions.setBasePath(deviceStorage.getPath());
        setupOptions.setWorkingPath(workingDir.getPath());
        setupOptions.setTempPath(tempDir.getPath());
        setupOptions.setLogMaxLines(3000L);
        // Runs before the stderr redirect and the telemetry thread, both of which use Libbox or
        // its work directory.
        Libbox.setup(setupOptions);

        // Uncaught Java exceptions: the class, message, thread, first 12 frames and the direct
        // cause go synchronously to java_crash.txt; the exception is then passed on to the
        // previous handler.
        final var systemCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Any failure while formatting or writing is swallowed, so the previous handler is still
        // reached.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                var sb = new StringBuilder()
                        .append(throwable.getClass().getName()).append(": ")
                        .append(throwable.getMessage() != null ? throwable.getMessage() : "-")
                        .append(" | thread=").append(thread.getName());
                for (var frame : ArraysKt.take(throwable.getStackTrace(), 12)) {
                    sb.append("\n  at ").append(frame);
                }
                Throwable cause = throwable.getCause();
                if (cause != null) {
                    sb.append("\ncaused by ").append(cause.getClass().getName())
                            .append(": ").append(cause.getMessage() != null ? cause.getMessage() : "-");
                }
                // Cut to 1500 characters; writeText replaces any earlier java_crash.txt, so only
                // the latest crash is kept until a later start reads it.
                String traceText = StringsKt.take(sb.toString(), 1500);
                FilesKt.writeText(
                        new File(getFilesDir(), "java_crash.txt"), traceText, Charsets.UTF_8);
            } catch (Throwable ignored) {
            }
            if (systemCrashHandler != null) systemCrashHandler.uncaughtException(thread, throwable);
        });

        // stderr goes to work/stderr.log (reported as crash_go on a later start) unless the
        // config sets "stderr_capture" to false.
        boolean stderrCapture;
        try {
            String raw = AppPrefs.INSTANCE.getConfig(this);
            // A null config or valid JSON without the key both mean capture;
            // {"stderr_capture":false} turns it off.
            stderrCapture = raw == null || new JSONObject(raw).optBoolean("stderr_capture", true);
        } catch (Throwable e) {
            // Unparseable JSON or a failing prefs read falls back to capturing.
            stderrCapture = true;
        }
        if (stderrCapture) {
            try {
                // A failure here leaves stderr unchanged and startup continues.
                Libbox.redirectStderr(new File(workingDir, "stderr.log").getPath());
            } catch (Throwable ignored) {
            }
        }

        // Reports the previous run's crashes, then the first open and the app open.
        new Thread(() -> {
            SokolTelemetry telemetry;
            try {
                // If construction or the breadcrumb and stderr steps throw, the thread returns at
                // once, so crash_java, first_open and app_open are not sent on this start.
                telemetry = new SokolTelemetry(this);
                // read deletes the breadcrumb file, so each breadcrumb is reported at most once;
                // it returns null when there is none.
                CrashBreadcrumbs.Crumb crumb = CrashBreadcrumbs.instance.read(this);
                if (crumb != null) {
                    // The op becomes part of the event name; for example, op sync gives
                    // crash_sync, with the summary line as trace.
                    telemetry.reportEvent("crash_" + crumb.getOp(), null, MapsKt.mapOf(TuplesKt.to("trace", crumb.getDetails())));
                }
                File stderrFile = new File(workingDir, "stderr.log.old");
                if (stderrFile.exists()) {
                    String text;
                    try {
                        text = StringsKt.take(FilesKt.readText(stderrFile, Charsets.UTF_8), 1500);
                    } catch (Throwable e) {
                        text = "";
                    }
                    // Deleted before reporting, so the file is gone even if reportEvent throws.
                    stderrFile.delete();
                    if (!StringsKt.isBlank(text)) {
                        telemetry.reportEvent("crash_go", null, MapsKt.mapOf(TuplesKt.to("trace", text)));
                    }
                }
            } catch (Throwable e) {
                return;
            }
            try {
                File javaFile = new File(this.getFilesDir(), "java_crash.txt");
                if (javaFile.exists()) {
                    String text;
                    try {
                        text = FilesKt.readText(javaFile, Charsets.UTF_8);
                    } catch (Throwable e) {
                        text = "";
                    }
                    javaFile.delete();
                    if (!StringsKt.isBlank(text)) {
                        telemetry.reportEvent("crash_java", null, MapsKt.mapOf(TuplesKt.to("trace", text)));
                    }
                }
                // first_open is sent, with device details, only when no first-open time is stored.
                AppPrefs appPrefs = AppPrefs.INSTANCE;
                // This branch runs only while isFirstOpenSent is false, and markFirstOpenSent follows
                // either path.
                if (!appPrefs.isFirstOpenSent(this)) {
                    // The current time is saved before first_open is sent, so a later start sees a
                    // nonzero value and takes the markReopen path.
                    if (appPrefs.getFirstOpenAt(this) == 0L) {
                        appPrefs.setFirstOpenAt(this, System.currentTimeMillis());
                        telemetry.reportEvent("first_open", null, buildDeviceInfo());
                    } else {
                        appPrefs.markReopen(this);
                    }
                    appPrefs.markFirstOpenSent(this);
                }
                telemetry.reportEvent("app_open", null, null);
                telemetry.scheduleFlush();
            } catch (Throwable ignored) {
            }
        }).start();
    }

    /** Accessors for the process Application and its ConnectivityManager. */
    public static final class Companion {
        private Companion() {}

        public SokolApplication requireApplication() {
            return getInstance();
        }

        /**
         * The first call creates the ConnectivityManager through the shared lazy holder; later
         * calls return that same value.
         */
        public ConnectivityManager getConnectivityManager() {
            return getConnectivityLazy().getValue();
        }
    }
}
