/*
 * Suspending call that runs MainActivity's trial-state sync for one activity.
 */
package com.wellenex.app

internal class RefreshCoroutine(
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        MainActivity.syncTrialStateStatic(
            activity)
    }
}
