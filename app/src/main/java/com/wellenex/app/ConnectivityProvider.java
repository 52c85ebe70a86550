package com.wellenex.app;

import kotlin.jvm.internal.Lambda;

import android.net.ConnectivityManager;

import kotlin.jvm.functions.Function0;

/** Lazy initializer for the process ConnectivityManager. */
final class ConnectivityProvider extends Lambda<ConnectivityManager> implements Function0<ConnectivityManager> {
    public static final ConnectivityProvider INSTANCE = new ConnectivityProvider();

    ConnectivityProvider() { super(0); }

    @Override
    public ConnectivityManager invoke() {
        // Needs the Application to be set already. The result may be null if the service is
        // unavailable.
        return androidx.core.content.ContextCompat.getSystemService(SokolApplication.Companion.requireApplication(), ConnectivityManager.class);
    }
}
