/*
 * Suspending wrapper that delegates to MainActivity's provisioning load for this activity.
 */
package com.wellenex.app

internal class LoadProvisioningCoroutine(
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        MainActivity.loadProvisioningStatic(activity)
    }
}
