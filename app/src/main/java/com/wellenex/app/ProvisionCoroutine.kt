package com.wellenex.app

import app.catalog.SubscriptionApi
import app.prefs.AppPrefs
import org.json.JSONObject

// Provisions this device, stores the new token and record id, then loads the config for it.
internal class ProvisionCoroutine(
    private val activity: MainActivity,
    private val json: JSONObject
) {
    suspend operator fun invoke() {
        val provisioned =
            SubscriptionApi.provision(
                AppPrefs.getDeviceId(
                    activity), json)
        // The token and record id are saved before the config fetch, so they persist even if that
        // fetch throws.
        AppPrefs.setSubToken(activity, provisioned.subToken)
        AppPrefs.setId(
            activity, provisioned.id)
        // The fetch uses the token just returned by provision, not an older stored one. The stored
        // config is replaced only if this fetch succeeds.
        AppPrefs.setConfig(
            activity,
            SubscriptionApi.fetchSubscription(provisioned.subToken, AppPrefs.getDeviceId(activity),
                lookup = true).config)
    }
}
