package com.wellenex.app

// Pairs each location id with the latency measured for its address and port.
internal class ProbeBatchCoroutine(
    private val list: List<Triple<String, String, Int>>,
    private val activity: MainActivity
) {
    /**
     * Hosts are probed one after another, so a batch's time is the sum of its probes.
     */
    suspend operator fun invoke(): List<Pair<String, Int?>> =
        list.map { (locationId, host, port) ->
            locationId to
                MainActivity.probeHostLatency(
                    activity, host, port)
        }
}
