package com.wellenex.app

import android.os.Looper
import app.catalog.SubscriptionApi
import app.prefs.AppPrefs
import controlplane.ControlPlaneServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object TestSupport {

    /**
     * AppPrefs caches its SharedPreferences in a static field, which outlives Robolectric's
     * per-test application: dropping it lets the next call open the current test's (empty) prefs.
     */
    fun resetPrefs() {
        // The field name must match the one in AppPrefs. The receiver is null because the field is
        // static.
        AppPrefs::class.java.getDeclaredField("cachedPrefs").apply { isAccessible = true }.set(null, null)
    }

    /** Points the app at [server] and gives this device an account there, consent given; its token. */
    fun signUp(server: ControlPlaneServer): String {
        val ctx = SokolApplication.requireApplication()
        AppPrefs.setCpLastGoodHost(ctx, server.url())
        // Stores disclosure version 1 as the one the user accepted.
        AppPrefs.setDisclosureV(ctx, 1)
        // This request goes to the host stored just above.
        val account = SubscriptionApi.provision(AppPrefs.getDeviceId(ctx), JSONObject())
        AppPrefs.setSubToken(ctx, account.subToken)
        AppPrefs.setId(ctx, account.id)
        return account.subToken
    }

    /** Runs the main looper until [check] holds (background work finishes in between). */
    fun await(what: String, timeoutMs: Long = 10_000, check: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling on each pass runs tasks that background work posted to the main looper, so
            // their effects can show up in check.
            shadowOf(Looper.getMainLooper()).idle()
            // The check runs after idling, so a condition that already holds returns without a
            // sleep.
            if (check()) return
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
            Thread.sleep(25)
        }
    }
}
