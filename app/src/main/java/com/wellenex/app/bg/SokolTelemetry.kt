package com.wellenex.app.bg

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager
import app.catalog.HostFallback
import app.prefs.AppPrefs
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Mobile client telemetry:
 *   - reads the sing-box Clash API (127.0.0.1:9090)
 *   - builds heartbeat / connect_report / event JSON
 *   - POSTs to the collectors (up to two hosts, in order)
 *
 * Uses java.net.HttpURLConnection and a single-thread ExecutorService.
 */
class SokolTelemetry(
  private val context: Context,
) {
  /**
   * Per-connection state for connectionStats(), parsed from sing-box /connections.
   * A connection counts as silent once its down+up total has not moved for longer
   * than silentThresholdSec:
   *   - conn_new         — ids seen for the first time in this snapshot.
   *   - conn_active      — connections with a non-zero down+up total.
   *   - conn_stalled     — zero total and first seen longer than the threshold ago.
   *   - conn_carrying    — total changed since the previous snapshot.
   *   - conn_silent_open — total unchanged for longer than the threshold, still open.
   *
   * Connections missing from the next snapshot are evicted from the maps,
   * so the maps are bounded by concurrent connections.
   */
  @Volatile var silentThresholdSec = 5
  private val firstSeenById = HashMap<String, Long>()
  private val lastTotalsById = HashMap<String, Pair<Long, Long>>()
  /** id -> (when the total last moved, down+up at that moment). */
  private val silentSinceById = HashMap<String, Pair<Long, Long>>()

  /**
   * Sends event to collectors. Fire and forget, does not affect the parent flow.
   *
   * @param event event name, e.g. "core_up" (extra: down_sec), "core_down" (extra: up_sec)
   * @param failPhase optional, fills fail_phase
   * @param extra optional extra fields
   */
  fun reportEvent(event: String, failPhase: String? = null, extra: Map<String, Any>? = null) {
    val payload = buildReport().apply {
      put("report", "event")
      put("event", event)
      if (failPhase != null) put("fail_phase", failPhase)
      extra?.forEach { (k, v) -> put(k, v) }
    }
    // Events accepted by the filter go through the outbox when the tel_outbox
    // flag is on; everything else is a best-effort background POST.
    if (EventOutbox.isQueueable(event) && isFlagEnabled("tel_outbox")) {
      // Outbox events are persisted before any send is attempted. scheduleFlush returns
      // immediately if a drain is already running.
      outbox.enqueue(payload)
      scheduleFlush()
      return
    }
    // Not retried. A failed POST is simply dropped.
    executor.execute { deliverReport(payload) }
  }

  private fun buildReport(): JSONObject = JSONObject().apply {
    // An empty string is sent when no token is stored, so the key is always present.
    put("sub_token", AppPrefs.getSubToken(context) ?: "")
    val tsMs = System.currentTimeMillis()
    put("ts", tsMs / 1000)
    put("platform", "android")
    put("app_version", CLIENT_VERSION)
    put("os_version", Build.VERSION.RELEASE ?: "?")
    put("device_id", AppPrefs.getDeviceId(context))
    // cellular / wifi / ethernet / other.
    val (netType, radio) = networkTypeAndRadio()
    if (netType != null) put("network_type", netType)
    // The radio from the live network takes precedence, and the stored radioTech is used only when
    // none was derived.
    val tech = radio ?: radioTech
    if (tech != null) put("radio_tech", tech)
    // Device state (power saving / screen / doze / app_state) in every payload.
    @Suppress("IMPLICIT_CAST_TO_ANY")
    for ((k, v) in deviceState()) put(k, v)
    configVersion?.let { put("config_version", it) }
    surfaceId?.let { put("surface_id", it) }
    // Latest delays per outbound group member.
    memberDelays.takeIf { it.isNotEmpty() }?.let { put("member_delays", JSONObject(it)) }
    // Age of the current network path. 0 = change <1s ago; grows until
    // the next onPathChange(). Shared by all report kinds.
    put("seconds_since_path_change",
((System.currentTimeMillis() - lastPathChangeMs) / 1000L).toInt())
    put("client_version", CLIENT_VERSION)
    put("sw_version", swVersion)
    if (sessionId.isNotEmpty()) put("session_id", sessionId)
    // NetworkCapabilities.NET_CAPABILITY_VALIDATED of the active network.
    val validated = pathValidated()
    if (validated != null) put("path_validated", validated)
    // This mirrors path_validated, but is always present, with "unknown" when capabilities can't
    // be read.
    put("path_ok", when (validated) {
      true -> "yes"
      false -> "no"
      null -> "unknown"
    })
  }

  private fun deviceState(): Map<String, Any> {
    val map = HashMap<String, Any>()
    // Power-manager failures are swallowed, and the three power keys are then simply absent.
    // app_state is still set.
    runCatching {
      val pm = context.getSystemService(PowerManager::class.java)
      if (pm != null) {
        map["low_power_mode"] = pm.isPowerSaveMode
        map["screen_on"] = pm.isInteractive
        map["doze"] = pm.isDeviceIdleMode
      }
    }
    map["app_state"] = AppPrefs.getAppState(context) ?: "unknown"
    return map
  }

  /**
   * Network type + cellular generation (2g/3g/4g/5g) + wifi.
   * Returns (null, null) if ConnectivityManager or the active network's
   * capabilities are unavailable.
   */
  @SuppressLint("MissingPermission")
  private fun networkTypeAndRadio(): Pair<String?, String?> {
    val cm = context.getSystemService(ConnectivityManager::class.java)
      ?: return null to null
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
      ?: return null to null
    return when {
      // The checks run in order, so a network reporting both Wi-Fi and cellular transports is
      // reported as wifi.
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
        "wifi" to "wifi"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
        // getDataNetworkType() may throw without READ_PHONE_STATE;
        // then the generation falls back to "cellular".
        val gen = mobileGeneration()
        "cellular" to (gen ?: "cellular")
      }
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
        "ethernet" to "ethernet"
      else -> "other" to "other"
    }
  }

  @SuppressLint("MissingPermission")
  private fun mobileGeneration(): String? = runCatching {
    val tm = context.getSystemService(TelephonyManager::class.java)
    when (tm?.dataNetworkType) {
      TelephonyManager.NETWORK_TYPE_NR -> "5g"
      TelephonyManager.NETWORK_TYPE_LTE -> "4g"
      TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA,
      TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
      TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EVDO_0,
      TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B -> "3g"
      TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
      TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT -> "2g"
      else -> null
    }
  }.getOrNull()

  private fun fetchJson(relPath: String): JSONObject? = runCatching {
    val conn = URL("http://127.0.0.1:$CLASH_PORT/$relPath")
      .openConnection() as HttpURLConnection
    conn.connectTimeout = 3000
    conn.readTimeout = 3000
    if (authToken.isNotEmpty()) {
      conn.setRequestProperty("Authorization", "Bearer $authToken")
    }
    // A non-2xx response makes inputStream throw, and the function then returns null like an
    // unreachable API.
    val body = conn.inputStream.bufferedReader().use { it.readText() }
    conn.disconnect()
    JSONObject(body)
  }.getOrNull()

  /**
   * Stall counters from /connections.connections[].
   * sing-box reports download+upload per connection —
   * an idle tunnel has ALL of them at 0, a working one, at least some.
   */
  private fun connectionStats(conns: JSONObject?): Map<String, Any>? {
    val list = conns?.optJSONArray("connections") ?: return null
    val now = System.currentTimeMillis()
    val seenNow = HashSet<String>()
    // Counted only when an id already had an entry, so a connection's first snapshot never counts
    // as carrying, even if it arrives with bytes.
    var carrying = 0
    var activeNow = 0
    var recent = 0
    var stalledLegacy = 0
    var silentOpen = 0
    val silentAges = ArrayList<Long>()
    val stalledDownBytes = ArrayList<Long>()
    for (i in 0 until list.length()) {
      val conn = list.optJSONObject(i) ?: continue
      val id = conn.optString("id")
      if (id.isEmpty()) continue
      seenNow.add(id)
      val firstSeen = firstSeenById[id]
      if (firstSeen == null) {
        firstSeenById[id] = now
        recent++
      }
      val down = conn.optLong("download")
      val total = down + conn.optLong("upload")
      if (total > 0) activeNow++
      else if (firstSeen != null && now - firstSeen > silentThresholdSec * 1000L) stalledLegacy++
      val prev = silentSinceById[id]
      // The silent clock is keyed on the combined total. Any change in either direction restarts
      // it at the new value via the else branch.
      if (prev != null && prev.second == total) {
        // total unchanged and silent past the threshold
        if (now - prev.first > silentThresholdSec * 1000L) {
          silentOpen++
          silentAges.add(now - prev.first)
          // Only download bytes feed the stalled percentiles and histogram, although silence is
          // judged on download plus upload.
          stalledDownBytes.add(down)
        }
      } else {
        // total changed (or first sight): remember when it last moved.
        if (prev != null) carrying++
        silentSinceById[id] = now to total
      }
    }
    // evict dead ones — bounded by the current list.
    firstSeenById.keys.retainAll(seenNow)
    silentSinceById.keys.retainAll(seenNow)
    return buildMap<String, Any> {
      // This is the raw array length, so it includes entries skipped above for being non-objects
      // or having no id.
      put("conn_total", list.length())
      put("conn_new", recent)
      put("conn_active", activeNow)
      put("conn_stalled", stalledLegacy)
      put("conn_carrying", carrying)
      put("conn_silent_open", silentOpen)
      if (silentAges.isNotEmpty()) {
        silentAges.sort()
        // size/2 picks the upper middle for even counts. For example, with 4 sorted ages the value
        // at index 2 is reported.
        put("conn_silent_ms_p50", silentAges[silentAges.size / 2])
        put("conn_silent_ms_max", silentAges.last())
      }
      if (stalledDownBytes.isNotEmpty()) {
        stalledDownBytes.sort()
        put("stalled_bytes_down_p50", stalledDownBytes[stalledDownBytes.size / 2])
        put("stalled_bytes_down_max", stalledDownBytes.last())
        // Histogram of bytes downloaded by the silent connections.
        put("stalled_hist_lt2k", stalledDownBytes.count { it < 2_048 })
        put("stalled_hist_2k_8k", stalledDownBytes.count { it in 2_048..8_191 })
        put("stalled_hist_8k_32k", stalledDownBytes.count { it in 8_192..32_767 })
        put("stalled_hist_gt32k", stalledDownBytes.count { it >= 32_768 })
      }
    }
  }

  /**
   * Snapshot of the group's current selection (proxies[group].now)
   * plus the last history sample of each member (proxies[X].history).
   * `last_*` fields — the last sample, to build an RTT trend on the server.
   */
  private fun proxyGroupInfo(): Map<String, Any>? {
    val proxies = fetchJson("proxies")?.optJSONObject("proxies") ?: return null
    val node = proxies.optJSONObject(group) ?: return null
    val out = HashMap<String, Any>()
    node.optString("now").takeIf { it.isNotEmpty() }
      ?.let { out["active_outbound_tag"] = it }
    // When the group has no member list, the result is null unless the current selection was
    // found.
    val members = node.optJSONArray("all") ?: return out.takeIf { it.isNotEmpty() }
    val memberList = JSONArray()
    for (i in 0 until members.length()) {
      val tag = members.optString(i)
      val m = JSONObject().put("tag", tag)
      proxies.optJSONObject(tag)?.optJSONArray("history")?.let { hist ->
        if (hist.length() > 0) {
          hist.optJSONObject(hist.length() - 1)?.let { last ->
            val delay = last.optInt("delay", 0)
            // Delays of 0 or less are not reported as last_delay_ms.
            if (delay > 0) m.put("last_delay_ms", delay)
            last.optString("time").takeIf { it.isNotEmpty() }
              ?.let { m.put("last_ok_at", it) }
          }
        }
      }
      memberList.put(m)
    }
    out["group_members"] = memberList
    return out
  }

  /**
   * A single failed probe reports "miss", NOT "down", and fires no core_up/core_down.
   * Two in a row count as a real down.
   */
  private fun fillCoreState(out: JSONObject, probeOk: Boolean) {
    val now = System.currentTimeMillis()
    // A success always resets the streak. A failure extends it, so the first failure after any
    // success yields 1 and takes the "miss" branch below.
    consecutiveDown = if (probeOk) 0 else consecutiveDown + 1
    // The first failure returns before coreUp or coreChangeMs change, so core_age_sec keeps
    // counting from the last real transition. Example: up, fail gives "miss"; a second fail gives
    // "down" and fires core_down.
    if (consecutiveDown == 1) {
      out.put("core", "miss")
      out.put("core_age_sec", ((now - coreChangeMs) / 1000).toInt())
      return
    }
    if (coreUp != probeOk) {
      // coreUp starts as null, so the first settled state is recorded without firing core_up or
      // core_down.
      if (coreUp != null) {
        val sinceSec = ((now - coreChangeMs) / 1_000).toInt()
        // These events run through reportEvent, so their POST goes to the executor or the outbox,
        // not inline with this heartbeat.
        if (probeOk) reportEvent("core_up", extra = mapOf("down_sec" to sinceSec))
        else reportEvent("core_down", extra = mapOf("up_sec" to sinceSec))
      }
      coreUp = probeOk
      coreChangeMs = now
    }
    out.put("core", if (probeOk) "up" else "down")
    out.put("core_age_sec", ((now - coreChangeMs) / 1_000).toInt())
  }

  /**
   * NetworkCapabilities.NET_CAPABILITY_VALIDATED of the active network;
   * null if it can't be read.
   */
  @SuppressLint("MissingPermission")
  private fun pathValidated(): Boolean? = runCatching {
    val cm = context.getSystemService(ConnectivityManager::class.java)
      ?: return@runCatching null
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
      ?: return@runCatching null
    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
  }.getOrNull()

  /**
   * Sums download/upload deltas across the active-egress connections.
   * Filter: chains[] contains either activeMember OR group.
   */
  private fun sumActiveTraffic(conns: JSONObject?): Pair<Long, Long>? {
    val list = conns?.optJSONArray("connections") ?: return null
    val anchor = activeMember
    var dn = 0L; var up = 0L
    val seenNow = HashSet<String>()
    for (i in 0 until list.length()) {
      val conn = list.optJSONObject(i) ?: continue
      val id = conn.optString("id")
      if (id.isEmpty()) continue
      val chainsArr = conn.optJSONArray("chains") ?: continue
      val chains = (0 until chainsArr.length()).map { chainsArr.optString(it) }
      // When there is no anchor, only the group tag selects connections. Either way, a connection
      // whose chains contain the group is counted.
      val isActive = if (anchor != null) chains.contains(anchor) || chains.contains(group)
                     else chains.contains(group)
      if (!isActive) continue
      seenNow.add(id)
      val curDown = conn.optLong("download")
      val curUp = conn.optLong("upload")
      val prev = lastTotalsById[id]
      // A connection's first sighting only seeds its baseline, so traffic before that contributes
      // nothing to this window.
      if (prev != null) {
        // Only increases count. A counter that went down adds 0 here and becomes the new baseline.
        if (curDown > prev.first) dn += curDown - prev.first
        if (curUp > prev.second) up += curUp - prev.second
      }
      lastTotalsById[id] = curDown to curUp
    }
    // evict dead ones — bounded by the current connection list
    lastTotalsById.keys.retainAll(seenNow)
    return dn to up
  }

  /** POSTs to the collectors; true on 2xx. Blocking, call from a worker thread. */
  private fun deliverReport(payload: JSONObject): Boolean {
    val rc = postToCollectors(payload)
    return rc in 200..299
  }

  /**
   * Tries up to two collectors in order. Returns the first 2xx code, else the
   * last HTTP code received, else -1.
   */
  private fun postToCollectors(payload: JSONObject): Int {
    var lastAnswer = -1
    // At most the first two host candidates are tried, in order. The first 2xx ends the loop.
    for (c in HostFallback.getHostCandidates().take(2)) {
      val rc = runCatching {
        val conn = URL("${c.url}/telemetry").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("User-Agent", "WelleNex Android")
        conn.outputStream.use { it.write(payload.toString().toByteArray()) }
        conn.responseCode
      }.getOrDefault(-1)
      if (rc in 200..299) return rc
      // Only real HTTP codes are kept, so a later network failure does not overwrite an earlier
      // non-2xx answer.
      if (rc > 0) lastAnswer = rc
    }
    return lastAnswer
  }

  /**
   * Pushes the running config into the Clash API POST /sokol/config.
   * Fire&forget; null or blank configs are ignored.
   */
  fun pushConfig(configJson: String?) {
    // A blank config sends nothing, so the core keeps whatever config it already has.
    if (configJson == null || configJson.isBlank()) return
    runCatching {
      val conn = URL("http://127.0.0.1:$CLASH_PORT/sokol/config")
        .openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.connectTimeout = 3000; conn.readTimeout = 3000
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/json")
      if (authToken.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $authToken")
      conn.outputStream.use { it.write(configJson.toByteArray()) }
      // Reading responseCode is what sends the request and waits for the reply before
      // disconnecting.
      conn.responseCode
      conn.disconnect()
    }
  }

  fun reportConnect(configLoadedMs: Int?, tunnelUpMs: Int?, firstByteMs: Int?, outcome: String, retries: Int) {
    val p = buildReport().apply {
      put("report", "connect_report")
      configLoadedMs?.let { put("t_config_loaded_ms", it) }
      tunnelUpMs?.let { put("t_tunnel_up_ms", it) }
      firstByteMs?.let { put("t_first_byte_ms", it) }
      put("connect_outcome", outcome)
      put("retries", retries)
    }
    // Delivered SYNCHRONOUSLY: HttpURLConnection blocks the caller
    // until the response arrives.
    deliverReport(p)
  }

  fun sendHeartbeat() {
    val p = buildReport().apply {
      put("report", "heartbeat")
      val conns = fetchJson("connections")
      fillCoreState(this, conns != null)
      connectionStats(conns)?.forEach { (k, v) -> put(k, v) }
      proxyGroupInfo()?.forEach { (k, v) -> put(k, v) }
      // Read and reset in one step, so each heartbeat reports only the path changes since the
      // previous one and none that land in between is lost.
      put("path_change_count", pathChangeCount.getAndSet(0))
      // throughput_*_kbps as delta-bytes over window_ms.
      // window_ms shows the true window (nominally the heartbeat interval, but
      // Doze or a slow Clash API can stretch it).
      val active = sumActiveTraffic(conns)
      if (active != null) {
        val (dDown, dUp) = active
        val now = System.currentTimeMillis()
        // lastSampleMs starts at 0, so the first heartbeat with traffic data only sets the sample
        // time and emits no window.
        if (lastSampleMs > 0) {
          val windowSec = (now - lastSampleMs) / 1000.0
          put("window_ms", (now - lastSampleMs).toInt())
          // Windows of 0.5 s or less are skipped so that tiny denominators do not inflate the
          // rates. Example: 125000 bytes over 10 s gives 125000*8/10/1000 = 100 kbps.
          if (windowSec > 0.5) {
            // kbps = 8×bytes/sec/1000 (bytes→bits→kilobits).
            val dnKbps = (dDown * 8.0 / windowSec / 1_000).toInt()
            val upKbps = (dUp * 8.0 / windowSec / 1_000).toInt()
            // Rates that truncate to 0 kbps are left out, while the byte deltas below are still
            // sent.
            if (dnKbps > 0) put("throughput_down_kbps", dnKbps)
            if (upKbps > 0) put("throughput_up_kbps", upKbps)
            put("bytes_down", dDown); put("bytes_up", dUp)
            // Delta bytes over the same window_ms as kbps.
            // idle is false here; the /sokol/diag block below may override it.
            put("bytes_down_delta", dDown)
            put("bytes_up_delta", dUp)
            put("idle", false)
            // Raw window deltas.
            put("down_delta", dDown)
            put("up_delta", dUp)
          }
        }
        // This is updated only when /connections was readable, so a missed read makes the next
        // window span both intervals.
        lastSampleMs = now
      }
      activeMember?.let { put("active_member", it) }
      // Totals from /connections, and the time since each of
      // download/upload last changed, in separate fields.
      readTotals(conns)?.let { (dnTotal, upTotal) ->
        val now = System.currentTimeMillis()
        // The sentinel -1 marks "no previous read". Without this check, the first read would look
        // like a change from -1.
        if (lastDownTotal >= 0 && dnTotal != lastDownTotal) lastDownChangeMs = now
        if (lastUpTotal >= 0 && upTotal != lastUpTotal) lastUpChangeMs = now
        // The very first read is just the start of the measurement.
        if (lastDownTotal < 0) { lastDownChangeMs = now; lastUpChangeMs = now }
        lastDownTotal = dnTotal; lastUpTotal = upTotal
        // After the first read both change times are set, so these fields are present on every
        // heartbeat that has totals.
        if (lastDownChangeMs > 0) put("ms_since_last_byte_down", now - lastDownChangeMs)
        if (lastUpChangeMs > 0) put("ms_since_last_byte_up", now - lastUpChangeMs)
      }
      // Core diagnostics from the Clash endpoint /sokol/diag; keys already set win.
      fetchJson("sokol/diag")?.let { d ->
        d.keys().forEach { k -> if (!has(k)) put(k, d.get(k)) }
        stallDumpsPending = d.optInt("stall_dumps_pending", 0)
        // The sum of the two dial counters.
        val started = d.optInt("dials_total", 0) + d.optInt("dials_fail_dial", 0)
        put("dials_started", started)
        // zero successful+failed dials = tunnel idle.
        put("idle", started == 0)
      }
      // Same per-heartbeat reset as pathChangeCount.
      put("reconnects", reconnectCount.getAndSet(0))
      handshakeMs?.let { put("handshake_ms", it) }
      put("net_stable_sec", ((System.currentTimeMillis() - lastPathChangeMs) / 1000).toInt())
      standbyMember?.let { put("standby_member", it) }
      put("standby_warm", standbyWarm)
      probeRttMs?.let { put("probe_rtt_ms", it) }
    }
    // A successful heartbeat POST also triggers an outbox drain, since the collectors just
    // answered.
    if (deliverReport(p)) scheduleFlush()
  }

  private fun readTotals(conns: JSONObject?): Pair<Long, Long>? {
    if (conns == null) return null
    // clash API /connections: top-level downloadTotal/uploadTotal — totals for
    // all connections, not limited by the activeMember/group filter.
    return conns.optLong("downloadTotal") to conns.optLong("uploadTotal")
  }

  /** Total bytes, connection count and connection ids from /connections; null if unreachable. */
  fun trafficSnapshot(): StallRecoveryPolicy.Snapshot? {
    val conns = fetchJson("connections") ?: return null
    val down = conns.optLong("downloadTotal")
    val up = conns.optLong("uploadTotal")
    val list = conns.optJSONArray("connections")
      ?: return StallRecoveryPolicy.Snapshot(down, up, 0, emptySet<String>())
    val ids = HashSet<String>()
    for (i in 0 until list.length()) {
      val conn = list.optJSONObject(i) ?: continue
      val id = conn.optString("id")
      if (id.isEmpty()) continue
      ids.add(id)
    }
    // The count is the raw array length, while ids skip entries without an id, so the count can
    // exceed ids.size.
    return StallRecoveryPolicy.Snapshot(down, up, list.length(), ids)
  }

  /**
   * Drains the core's stall dump queue (/sokol/stall_dump, up to two per call)
   * into event=stall_dump reports, delivered synchronously. Entries of
   * stallFields fill only keys the report does not already have.
   */
  fun reportStallDumps(stallFields: Map<String, Any?>) {
    repeat(2) {
      // return leaves the whole function, not just this iteration, so an unreachable endpoint or
      // an empty marker stops the drain.
      val dump = fetchJson("sokol/stall_dump") ?: return
      if (dump.optBoolean("empty", false)) return
      val p = buildReport().apply {
        put("report", "event"); put("event", "stall_dump")
        put("stall_at", dump.optLong("at"))
        put("stall_trigger_first_write_ms", dump.optLong("trigger_first_write_ms"))
        put("stall_trigger_no_write", dump.optBoolean("trigger_no_write"))
        put("stall_goroutines_total", dump.optInt("goroutines_total"))
        put("stall_groups", dump.optInt("groups"))
        put("stall_stacks_gz_b64", dump.optString("stacks_gz_b64"))
        dump.optJSONArray("log_tail")?.let { arr ->
          put("stall_log_tail", (0 until arr.length()).joinToString("\n") { arr.optString(it) })
        }
        // Default interface of the core at stall time.
        put("core_default_iface", dump.optString("core_default_iface"))
        put("core_default_iface_index", dump.optInt("core_default_iface_index"))
        // Core runtime state at stall time.
        dump.optJSONObject("runtime")?.let { rt ->
          rt.keys().forEach { k -> if (!has(k)) put(k, rt.get(k)) }
        }
        // Applied last with has(), so dump fields and runtime keys take precedence over the
        // caller's stallFields.
        stallFields.forEach { (k, v) -> if (!has(k)) put(k, v) }
      }
      deliverReport(p)  // synchronous
    }
  }

  /**
   * Reads the detect config. A missing config, a missing key or a parse
   * error means the flag is enabled.
   */
  fun isFlagEnabled(flag: String): Boolean = runCatching {
    val raw = AppPrefs.getDetectConfigJson(context) ?: return@runCatching true
    // optBoolean defaults to true, so only an explicit false disables a flag. Unparseable JSON
    // also leaves it enabled.
    JSONObject(raw).optBoolean(flag, true)
  }.getOrDefault(true)

  /** Drains the outbox in the background (up to four batches); no-op if a drain is already running. */
  fun scheduleFlush() {
    if (!isFlagEnabled("tel_outbox")) return
    // flushing lives in the companion object, so at most one drain runs across all instances. It
    // is cleared in finally even if a flush throws.
    if (!flushing.compareAndSet(false, true)) return
    executor.execute {
      try {
        // several batches in a row while the outbox reports more to send
        repeat(4) { if (!outbox.flush(::postToCollectors, { r ->
          AppPrefs.getSubToken(context)?.let { r.put("sub_token", it) }
        })) return@execute }
      } finally { flushing.set(false) }
    }
  }

  fun onPathChange() {
    lastPathChangeMs = System.currentTimeMillis()
    pathChangeCount.incrementAndGet()
  }

  fun onReconnect() {
    reconnectCount.incrementAndGet()
  }

  private val outbox = EventOutbox(context)

  @Volatile var swVersion: Int = 0
  @Volatile var profileName: String? = null
  @Volatile var group: String = "proxy"
  @Volatile var surfaceId: String? = null
  @Volatile var authToken: String = ""
  @Volatile var sessionId: String = ""
  @Volatile var memberDelays: Map<String, Any> = emptyMap()
  @Volatile private var radioTech: String? = null
  @Volatile private var configVersion: Int? = null
  @Volatile var lastPathChangeMs: Long = System.currentTimeMillis()
    private set
  @Volatile var stallDumpsPending: Int = 0
    private set
  @Volatile var handshakeMs: Int? = null
  private val reconnectCount = AtomicInteger()
  private val pathChangeCount = AtomicInteger()
  @Volatile var activeMember: String? = null
  @Volatile var standbyMember: String? = null
  @Volatile var standbyWarm: Boolean = false
  @Volatile var probeRttMs: Int? = null
  @Volatile private var lastSampleMs: Long = 0L
  @Volatile private var coreUp: Boolean? = null
  @Volatile private var coreChangeMs: Long = System.currentTimeMillis()
  @Volatile private var consecutiveDown: Int = 0
  @Volatile private var lastDownTotal: Long = -1L
  @Volatile private var lastUpTotal: Long = -1L
  @Volatile private var lastDownChangeMs: Long = 0L
  @Volatile private var lastUpChangeMs: Long = 0L

  companion object {
    private const val CLIENT_VERSION = "1.1.0 (104)"
    private const val CLASH_PORT = 9090
    /**
     * A single shared thread for every instance keeps background POSTs and outbox drains
     * sequential.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
      Thread(r, "sokol-telemetry")
    }
    private val flushing = AtomicBoolean(false)
  }
}
