package com.wellenex.app;

import a3.Lambda;

import android.content.pm.PackageManager;

import z2.Function0;

/**
 * Lazy initializer for the PackageManager; it needs onCreate to have run.
 */
final class PackageManagerProvider extends Lambda implements Function0<PackageManager> {
    public static final PackageManagerProvider partyFavor = new PackageManagerProvider();

    PackageManagerProvider() { super(0); }

    @Override
    public PackageManager invoke() {
        // Depends on the Application instance set in onCreate.
        return SokolApplication.Companion.requireApplication().getPackageManager();
    }
}
