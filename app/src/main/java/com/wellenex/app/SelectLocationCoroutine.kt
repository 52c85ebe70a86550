/*
 * Wraps CatalogLoader.selectLocation for the chosen location and protocol ids, either of which may
 * be null.
 */
package com.wellenex.app

import app.catalog.CatalogLoader

internal class SelectLocationCoroutine(
    private val activity: MainActivity,
    private val locationId: String?,
    private val protocolKey: String?
) {
    suspend operator fun invoke() =
        CatalogLoader.INSTANCE.selectLocation(
            activity, locationId, protocolKey)
}
