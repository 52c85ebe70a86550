/*
 * Runs the trial-state sync in MainActivity when invoked from a coroutine.
 */
package com.wellenex.app

internal class RefreshTask(
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        MainActivity.syncTrialStateStatic(
            activity)
    }
}
