package app.catalog

import app.prefs.AppPrefs
import com.wellenex.app.R
import com.wellenex.app.SokolApplication
import org.json.JSONArray

/**
 * Control-plane hosts and the walk over them. Order: the host that last answered, the built-in
 * host (a resource value), then the fallbacks the server handed out; no host twice.
 */
object HostFallback {

    /**
     * url is stored without a trailing slash, so callers append paths that start with "/".
     */
    data class Host(val url: String)

    /** A host failed in a way that another host may not: try the next one. */
    class HostRequestException(cause: Throwable) : Exception(cause)

    fun getHostCandidates(): List<Host> {
        val ctx = SokolApplication.requireApplication()
        val urls = ArrayList<String>()
        AppPrefs.getCpLastGoodHost(ctx)?.let { urls.add(it) }
        urls.add(ctx.getString(R.string.control_plane_host))
        AppPrefs.getCpFallbacksJson(ctx)?.let { json ->
            runCatching { JSONArray(json) }.getOrNull()?.let { arr ->
                for (i in 0 until arr.length()) urls.add(arr.optString(i))
            }
        }
        return urls.map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }.distinct().map { Host(it) }
    }

    /** Stores the fallback hosts from the server's meta, for later walks. */
    fun saveHosts(hosts: List<String>) {
        // This replaces the stored list as a whole. An empty list stores "[]".
        AppPrefs.setCpFallbacksJson(SokolApplication.requireApplication(), JSONArray(hosts).toString())
    }

    /**
     * Runs [block] with each candidate's base URL until one returns. A [HostRequestException]
     * moves on to the next host, any other exception ends the walk at once. With no host left or
     * past the deadline the last failure is thrown.
     */
    fun <T> requestWithFallback(deadlineMs: Long = 30_000L, block: (String) -> T): T {
        val until = System.currentTimeMillis() + deadlineMs
        var last: HostRequestException? = null
        for (host in getHostCandidates()) {
            // The deadline applies only after a failure, so the first host is always tried, even
            // with a deadline of 0.
            if (last != null && System.currentTimeMillis() >= until) break
            try {
                val result = block(host.url)
                // Only a block that returns becomes the last good host. An exception that is not
                // HostRequestException passes through without updating it.
                AppPrefs.setCpLastGoodHost(SokolApplication.requireApplication(), host.url)
                return result
            } catch (e: HostRequestException) {
                last = e
            }
        }
        // With no candidates at all, this wraps an IllegalStateException.
        throw last ?: HostRequestException(IllegalStateException("no control-plane host"))
    }
}
