/*
 * Fetches the subscription status for a token and this device's id, and yields null when the
 * request throws.
 */
package com.wellenex.app

import app.catalog.SubscriptionApi
import app.prefs.AppPrefs

internal class LookupCoroutine(
    private val token: String,
    private val activity: MainActivity
) {
    suspend operator fun invoke() =
        runCatching {
            SubscriptionApi.fetchStatus(
                token, AppPrefs.getDeviceId(
                    activity))
        }.getOrNull()
}
