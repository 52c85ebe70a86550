/*
 * Restores the subscription through MainActivity and returns its Boolean result to the caller.
 */
package com.wellenex.app

internal class RestoreSubscriptionCoroutine(
    private val activity: MainActivity
) {
    suspend operator fun invoke(): Boolean =
        MainActivity.restoreSubscriptionStatic(
            activity)
}
