package com.wellenex.app

import app.catalog.SubscriptionApi
import app.prefs.AppPrefs

// Fetches the subscription for the stored token and saves its config and pricing.
internal class ImportCoroutine(
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        // Throws if no subscription token is stored, so this must run only after one has been
        // saved.
        val subscription =
            SubscriptionApi.fetchSubscription(
                AppPrefs.getSubToken(
                    activity
                )!!,
                AppPrefs.getDeviceId(
                    activity))
        AppPrefs.setConfig(
            activity, subscription.config)
        // Month price and currency are saved together so they never disagree.
        AppPrefs.setPriceMonthAndCurrency(activity, subscription.priceMonth, subscription.currency)
    }
}
