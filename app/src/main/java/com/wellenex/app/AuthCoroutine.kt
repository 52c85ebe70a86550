package com.wellenex.app

import app.catalog.CatalogLoader

/**
 * Wraps the location selection so it can be started as a suspending call with both string
 * arguments.
 */
internal class AuthCoroutine(
    private val activity: MainActivity,
    private val first: String?,
    private val second: String?
) {
    suspend operator fun invoke() =
        CatalogLoader.INSTANCE.selectLocation(
            activity, first, second)
}
