/*
 * Tests SokolTelemetry against two local HTTP servers: a ControlPlaneServer that collects the
 * reports it receives, and a small server on the fixed port that the telemetry reads for
 * connections, proxies, diagnostics and stall dumps. Each test gives the telemetry its own files
 * dir and a random session id, then looks only at reports carrying that id, because the
 * application's own start sends reports to the same collector. The tests cover event routing
 * through the outbox, outbox drains, heartbeat fields, connect reports, stall dumps, traffic
 * snapshots and feature flags.
 */
package com.wellenex.app.bg

import android.content.ContextWrapper
import app.prefs.AppPrefs
import com.wellenex.app.TestSupport
import com.sun.net.httpserver.HttpServer
import controlplane.ControlPlaneServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/** Issue 10 / job 9: events, outbox drain, heartbeat, reports, against the stand-in collector. */
@RunWith(RobolectricTestRunner::class)
class SokolTelemetryTest {

    /** The core's Clash API on 127.0.0.1:9090: a body per path, a queue of stall dumps, else 404. */
    private class Clash {
        /**
         * Response bodies keyed by request path; tests change them while the server thread reads
         * them, hence the concurrent map.
         */
        val routes = ConcurrentHashMap<String, String>()
        /**
         * Each stall-dump request takes one body from this queue, and an empty queue answers 404.
         */
        val dumps = ConcurrentLinkedQueue<String>()
        /**
         * Binds while the object is being built, retrying for up to 30 seconds.
         */
        private val http = bind(System.currentTimeMillis() + 30_000)

        /** The port is fixed: wait (bounded) while another run holds it. */
        private fun bind(until: Long): HttpServer = try {
            // A backlog of 0 lets HttpServer use the system default.
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 9090), 0)
        } catch (e: BindException) {
            // Retries every 200 ms by recursing until the deadline, then rethrows the
            // BindException.
            if (System.currentTimeMillis() > until) throw e
            Thread.sleep(200); bind(until)
        }

        init {
            // A single handler serves every path; a path with no body gets 404 and an empty
            // response (length -1).
            http.createContext("/") { ex ->
                val body = if (ex.requestURI.path == "/sokol/stall_dump") dumps.poll() else routes[ex.requestURI.path]
                if (body == null) ex.sendResponseHeaders(404, -1)
                else body.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.write(it) }
                ex.close()
            }
            // With no executor set, requests are handled on the server's own dispatcher thread.
            http.start()
        }

        /**
         * Stops at once, with no delay for open exchanges.
         */
        fun stop() = http.stop(0)
    }

    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ControlPlaneServer
    private lateinit var clash: Clash
    private lateinit var files: File
    /** The app's context with a files dir (so an outbox) of its own, apart from the one the app fills on start. */
    private lateinit var ctx: ContextWrapper
    private lateinit var tel: SokolTelemetry
    /** Marks this test's reports: the app's own start-up reports reach the same collector. */
    private val sid = "t-" + UUID.randomUUID()

    @Before fun setUp() {
        // Prefs are reset first, so the settings below go into this test's fresh prefs rather than
        // a cache left by another test.
        TestSupport.resetPrefs()
        server = ControlPlaneServer().start(0)
        // Reports and drains go to this test's server.
        AppPrefs.setCpLastGoodHost(app, server.url())
        AppPrefs.setCpFallbacksJson(app, "[]")
        clash = Clash()
        files = tmp.newFolder()
        ctx = object : ContextWrapper(app) { override fun getFilesDir() = files }
        // Built on ctx, so this telemetry's outbox is the file in files, not the app's.
        tel = SokolTelemetry(ctx)
        // Every report this telemetry sends carries sid, which is what mine() filters on.
        tel.sessionId = sid
    }

    @After fun tearDown() { clash.stop(); server.stop() }

    private val outboxFile get() = File(files, "event-outbox.jsonl")
    private fun mine() = server.telemetry().filter { it.optString("session_id") == sid }
    private fun heartbeats() = mine().filter { it.optString("report") == "heartbeat" }

    /** Waits (bounded) for [n] reports matching [pred]; [kick] re-asks for a drain, as another drain may hold it. */
    private fun await(n: Int, kick: Boolean, pred: (JSONObject) -> Boolean): List<JSONObject> {
        val until = System.currentTimeMillis() + 15_000
        while (true) {
            val got = mine().filter(pred)
            if (got.size >= n || System.currentTimeMillis() > until) return got.also { assertEquals(n, it.size) }
            if (kick) tel.scheduleFlush()
            Thread.sleep(50)
        }
    }

    @Test fun knownAndCrashEventsGoThroughTheOutboxOthersDirect() {
        // The phase becomes fail_phase and the extra map's entries become top-level fields of the
        // event.
        tel.reportEvent("connect_fail", "dial", mapOf("attempt" to 2))
        tel.reportEvent("crash_native")
        tel.reportEvent("app_open")
        val got = await(3, kick = true) { it.optString("report") == "event" }.associateBy { it.getString("event") }
        // the outbox stamps event_id and queued_at; a direct post has neither
        for (q in listOf("connect_fail", "crash_native")) assertTrue(got.getValue(q).has("event_id") && got.getValue(q).has("queued_at"))
        assertFalse(got.getValue("app_open").has("event_id"))
        assertEquals("dial", got.getValue("connect_fail").getString("fail_phase"))
        assertEquals(2, got.getValue("connect_fail").getInt("attempt"))
        // The drain leaves no outbox file behind.
        assertFalse(outboxFile.exists())
    }

    @Test fun withTheOutboxFlagOffEventsPostDirectlyAndNothingDrains() {
        // Turns the tel_outbox flag off through the stored detect config.
        AppPrefs.setDetectConfigJson(app, """{"tel_outbox":false}""")
        // Puts an onboard event straight into this test's outbox file.
        EventOutbox(ctx).enqueue(JSONObject().put("event", "onboard").put("session_id", sid))
        tel.scheduleFlush()
        tel.reportEvent("connect_fail")
        // one executor: a drain asked for before this post would have run before it
        assertFalse(await(1, kick = false) { it.optString("event") == "connect_fail" }[0].has("event_id"))
        // The queued onboard event was never posted, and the outbox still holds its single line.
        assertTrue(mine().none { it.optString("event") == "onboard" })
        assertEquals(1, outboxFile.readLines().size)
    }

    @Test fun scheduleFlushDrainsTheOutboxWithTheStoredToken() {
        // The drain adds the stored token to each event as sub_token.
        AppPrefs.setSubToken(app, "tok-$sid")
        val outbox = EventOutbox(ctx)
        // Twenty events are more than one fifteen-event flush, so kick keeps asking for drains
        // until all of them arrive.
        repeat(20) { outbox.enqueue(JSONObject().put("event", "onboard").put("n", it).put("session_id", sid)) }
        tel.scheduleFlush()
        val got = await(20, kick = true) { it.optString("event") == "onboard" }
        assertEquals((0 until 20).toSet(), got.map { it.getInt("n") }.toSet())
        assertTrue(got.all { it.getString("sub_token") == "tok-$sid" })
        assertFalse(outboxFile.exists())
    }

    @Test fun heartbeatReportsConnectionsThroughputAndDiag() {
        // With a 1-second threshold, connection b counts as silent after the 1.1 s sleep below.
        tel.silentThresholdSec = 1
        // Connection a carries the varying download and a fixed upload of 200, b carries nothing,
        // and the totals match a.
        fun conns(aDown: Long) = """{"downloadTotal":$aDown,"uploadTotal":200,"connections":[
            {"id":"a","download":$aDown,"upload":200,"chains":["m1","proxy"]},
            {"id":"b","download":0,"upload":0,"chains":["direct"]}]}"""
        clash.routes["/connections"] = conns(1_000)
        // The group "proxy" points at m1; m1's last history delay is 42, and m2's only delay is 0,
        // which gives no last_delay_ms.
        clash.routes["/proxies"] = """{"proxies":{"proxy":{"now":"m1","all":["m1","m2"]},
            "m1":{"history":[{"delay":80},{"delay":42}]},"m2":{"history":[{"delay":0}]}}}"""
        // conn_total from the diag is not used, since the heartbeat's conn_total is 2 (the
        // connection count), while unknown keys such as core_x are copied unchanged.
        clash.routes["/sokol/diag"] = """{"dials_total":2,"dials_fail_dial":1,"conn_total":99,"core_x":7}"""
        // The first heartbeat has no earlier sample, so it carries no window_ms and no throughput;
        // both connections count as new, and only a is active.
        tel.sendHeartbeat()
        val h1 = heartbeats().single()
        assertEquals("up", h1.getString("core"))
        assertEquals(listOf(2, 2, 1, 0), listOf("conn_total", "conn_new", "conn_active", "conn_stalled").map { h1.getInt(it) })
        assertEquals("m1", h1.getString("active_outbound_tag"))
        val members = h1.getJSONArray("group_members")
        assertEquals(42, members.getJSONObject(0).getInt("last_delay_ms"))
        assertFalse(members.getJSONObject(1).has("last_delay_ms"))
        assertFalse(h1.has("window_ms"))
        assertEquals(3, h1.getInt("dials_started"))
        assertFalse(h1.getBoolean("idle"))
        assertEquals(7, h1.getInt("core_x"))

        // Waits past the silence threshold and makes the window at least 1100 ms.
        Thread.sleep(1_100)
        // a's download goes from 1_000 to 126_000, so bytes_down is 125_000, and the unchanged
        // upload gives bytes_up of 0.
        clash.routes["/connections"] = conns(126_000)
        tel.sendHeartbeat()
        val h2 = heartbeats()[1]
        val w = h2.getInt("window_ms")
        assertTrue(w >= 1_100)
        assertEquals(125_000L, h2.getLong("bytes_down"))
        assertEquals(0L, h2.getLong("bytes_up"))
        // kbps is bytes times 8, divided by the window in seconds, divided by 1000; for a 1250 ms
        // window that is 1_000_000 / 1.25 / 1000 = 800.
        assertEquals((125_000 * 8.0 / (w / 1000.0) / 1000).toInt(), h2.getInt("throughput_down_kbps"))
        // No upload bytes moved, so throughput_up_kbps is left out.
        assertFalse(h2.has("throughput_up_kbps"))
        // a moved, b stayed at zero past the silence threshold
        assertEquals(listOf(0, 1, 1, 1), listOf("conn_new", "conn_carrying", "conn_stalled", "conn_silent_open").map { h2.getInt(it) })
        assertEquals(1, h2.getInt("stalled_hist_lt2k"))
        // Upload has not changed since the first sample, while download just moved.
        assertTrue(h2.getLong("ms_since_last_byte_up") >= 1_100 && h2.getLong("ms_since_last_byte_down") < 1_100)
    }

    @Test fun oneFailedProbeIsAMissTwoAreDownAndTransitionsAreReported() {
        // The calls give up (ok), miss (one 404), down (a second 404), then up (ok again); the
        // down and up transitions also raise core_down and core_up events, which go through the
        // outbox and so need kick.
        clash.routes["/connections"] = """{"connections":[]}"""
        tel.sendHeartbeat()
        clash.routes.remove("/connections")
        tel.sendHeartbeat()
        tel.sendHeartbeat()
        clash.routes["/connections"] = """{"connections":[]}"""
        tel.sendHeartbeat()
        assertEquals(listOf("up", "miss", "down", "up"), heartbeats().map { it.getString("core") })
        val down = await(1, kick = true) { it.optString("event") == "core_down" }.single()
        val up = await(1, kick = true) { it.optString("event") == "core_up" }.single()
        assertTrue(down.has("up_sec") && up.has("down_sec"))
    }

    @Test fun reportConnectLeavesOutUnknownTimes() {
        // The null tunnel time is left out of the report instead of being sent as 0.
        tel.reportConnect(120, null, 900, "ok", 2)
        // Read right after the call, with no wait: the report has already reached the collector.
        val r = mine().single { it.optString("report") == "connect_report" }
        assertEquals(listOf(120, 900, 2), listOf("t_config_loaded_ms", "t_first_byte_ms", "retries").map { r.getInt(it) })
        assertFalse(r.has("t_tunnel_up_ms"))
        assertEquals("ok", r.getString("connect_outcome"))
    }

    @Test fun stallDumpsDrainTwoAtMostAndStopAtTheEmptyMarker() {
        // Three dumps are queued; the first carries the fields that get flattened into the event.
        clash.dumps.addAll(listOf(
            """{"at":111,"groups":4,"log_tail":["l1","l2"],"runtime":{"rt_goroutines":9,"stall_groups":99}}""",
            """{"at":222}""", """{"at":333}"""))
        // One call reads at most two dumps. Each dump's at overrides the caller's stall_at of 1,
        // groups becomes stall_groups and wins over the runtime's stall_groups of 99, the runtime
        // fields are copied, log_tail lines are joined with newlines, and caller_key is added.
        tel.reportStallDumps(mapOf("stall_at" to 1, "caller_key" to "v"))
        fun dumps() = mine().filter { it.optString("event") == "stall_dump" }
        val first = dumps()
        assertEquals(listOf(111L, 222L), first.map { it.getLong("stall_at") })
        assertEquals(4, first[0].getInt("stall_groups"))
        assertEquals(9, first[0].getInt("rt_goroutines"))
        assertEquals("l1\nl2", first[0].getString("stall_log_tail"))
        assertEquals("v", first[0].getString("caller_key"))
        assertEquals(1, clash.dumps.size)

        // The queue now holds 333, an empty marker and 444; the call sends 333, stops at the
        // marker, and leaves 444 unread.
        clash.dumps.addAll(listOf("""{"empty":true}""", """{"at":444}"""))
        tel.reportStallDumps(emptyMap())
        assertEquals(listOf(111L, 222L, 333L), dumps().map { it.getLong("stall_at") })
        assertEquals(1, clash.dumps.size)
    }

    @Test fun trafficSnapshotCountsEntriesButKeepsOnlyIds() {
        // All three entries count toward the connection number, but only entries with an id go
        // into the set.
        clash.routes["/connections"] = """{"downloadTotal":10,"uploadTotal":5,"connections":[{"id":"a"},{"id":"b"},{"download":3}]}"""
        assertEquals(StallRecoveryPolicy.Snapshot(10, 5, 3, setOf("a", "b")), tel.trafficSnapshot())
        // Missing fields read as 0 and an empty set.
        clash.routes["/connections"] = """{"downloadTotal":7}"""
        assertEquals(StallRecoveryPolicy.Snapshot(7, 0, 0, emptySet<String>()), tel.trafficSnapshot())
        // A 404 from the connections path gives null rather than an empty snapshot.
        clash.routes.remove("/connections")
        assertNull(tel.trafficSnapshot())
    }

    @Test fun onlyAnExplicitFalseTurnsAFlagOff() {
        // With no stored config, a flag counts as on.
        assertTrue(tel.isFlagEnabled("tel_outbox"))
        AppPrefs.setDetectConfigJson(app, """{"a":false,"b":true}""")
        assertEquals(listOf(false, true, true), listOf("a", "b", "c").map { tel.isFlagEnabled(it) })
        // Config that cannot be parsed leaves every flag on.
        AppPrefs.setDetectConfigJson(app, "{broken")
        assertTrue(tel.isFlagEnabled("a"))
    }
}
