/*
 * Delegates to CatalogLoader.fetchCatalog, passing this activity as the context.
 */
package com.wellenex.app

import app.catalog.CatalogLoader

internal class FetchCatalogCoroutine(
    private val activity: MainActivity
) {
    suspend operator fun invoke() =
        CatalogLoader.INSTANCE.fetchCatalog(
            activity)
}
