package com.wellenex.app

import app.prefs.AppPrefs

/**
 * AppPrefs caches its SharedPreferences in a static field, which outlives Robolectric's per-test
 * application: dropping it lets the next call open the current test's (empty) prefs.
 */
object TestPrefs {
    fun reset() {
        AppPrefs::class.java.getDeclaredField("cachedPrefs").apply { isAccessible = true }.set(null, null)
    }
}
