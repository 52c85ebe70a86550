/*
 * Supplies the process Application's PackageManager as a no-argument function for lazy
 * initializers; calling it before the Application instance is set fails on the null instance.
 */
package com.wellenex.app;

import kotlin.jvm.internal.Lambda;

import android.content.pm.PackageManager;

import kotlin.jvm.functions.Function0;

final class PackageManagerProvider extends Lambda<PackageManager> implements Function0<PackageManager> {
    public static final PackageManagerProvider INSTANCE = new PackageManagerProvider();

    PackageManagerProvider() { super(0); }

    @Override
    public PackageManager invoke() {
        return SokolApplication.Companion.requireApplication().getPackageManager();
    }
}
