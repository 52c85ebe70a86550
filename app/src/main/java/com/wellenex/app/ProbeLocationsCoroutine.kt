package com.wellenex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Pings hosts four at a time and hands the collected latencies to the location sheet after each batch.
internal class ProbeLocationsCoroutine(
    private val list: List<Triple<String, String, Int>>,
    private val activity: MainActivity
) {
    /**
     * Batches run strictly in order. The next batch starts only after the previous one's latencies
     * are stored and pushed to the sheet.
     */
    suspend operator fun invoke() {
        // Ten hosts give batches of 4, 4 and 2, so the UI updates three times.
        list.chunked(4).forEach { chunk ->
            withContext(Dispatchers.IO) {
                // Probing runs on the IO dispatcher; results are applied back in the caller's
                // context.
                ProbeBatchCoroutine(chunk, activity).invoke()
            }.forEach { (locationId, ping) ->
                if (ping != null) {
                    // A failed probe gives null and leaves any earlier latency for that id in
                    // place. A later successful probe overwrites it.
                    MainActivity.getPings(activity)[locationId] = ping
                }
            }
            // Skipped while no location sheet is open; collected latencies are still kept.
            MainActivity.getLocationSheet(activity)?.updatePings(
                MainActivity.getCatalog(activity),
                MainActivity.getPings(activity)
            )
        }
    }
}
