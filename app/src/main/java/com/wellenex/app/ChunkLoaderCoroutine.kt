package com.wellenex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Pings hosts four at a time and hands the collected latencies to the stack controller after each batch.
internal class ChunkLoaderCoroutine(
    private val list: List<Triple<String, String, Int>>,
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        // Ten hosts give batches of 4, 4 and 2, so the UI updates three times.
        list.chunked(4).forEach { chunk ->
            withContext(Dispatchers.IO) {
                // Probing runs on the IO dispatcher; results are applied back in the caller's
                // context.
                MapItemsCoroutine(chunk, activity).invoke()
            }.forEach { (hostKey, ping) ->
                if (ping != null) {
                    MainActivity.getStackParams(activity)[hostKey] = ping
                }
            }
            // Skipped while no stack controller exists; collected latencies are still kept.
            MainActivity.getStackController(activity)?.updatePings(
                MainActivity.getCatalog(activity),
                MainActivity.getStackParams(activity)
            )
        }
    }
}
