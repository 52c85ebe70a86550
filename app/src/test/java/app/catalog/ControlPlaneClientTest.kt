/*
 * Drives SubscriptionApi and CatalogLoader over real HTTP against a ControlPlaneServer on a free
 * port, with AppPrefs reset and pointed at it before each test. Listener hosts on loopback answer
 * a fixed code so the tests can count how often the host walk reaches them. The tests cover what a
 * subscription fetch stores in AppPrefs, which status codes move the walk on, autopay state
 * changes, token rotation on a status call, and catalog caching and location selection.
 */
package app.catalog

import app.prefs.AppPrefs
import com.sun.net.httpserver.HttpServer
import com.wellenex.app.TestSupport
import controlplane.ControlPlaneServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/** Issue 3: SubscriptionApi, HostFallback and CatalogLoader against the stand-in server (the walk itself: HostFallbackTest). */
@RunWith(RobolectricTestRunner::class)
class ControlPlaneClientTest {

    /** A host of the test's own that answers every request with [code] and counts them. */
    private class Listener(@Volatile var code: Int) {
        /**
         * Written on the server's handler thread and read by the test thread after each request
         * returns.
         */
        @Volatile var hits = 0
        /**
         * Port 0 on loopback lets the OS pick a free port; a backlog of 0 takes the system
         * default.
         */
        private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A length of -1 sends the headers with no body, so each request gets only the status
            // code.
            createContext("/") { ex -> hits++; ex.sendResponseHeaders(code, -1); ex.close() }
            start()
        }
        val url get() = "http://127.0.0.1:${http.address.port}"
        fun stop() = http.stop(0)
    }

    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ControlPlaneServer
    private val listeners = ArrayList<Listener>()

    @Before fun setUp() {
        TestSupport.resetPrefs()
        server = ControlPlaneServer().start(0)
        // The live server is the last good host and there are no fallbacks, so requests go
        // straight to it unless a test calls hosts.
        AppPrefs.setCpLastGoodHost(ctx, server.url())
        AppPrefs.setCpFallbacksJson(ctx, "[]")
    }

    @After fun tearDown() { server.stop(); listeners.forEach { it.stop() } }

    private fun listener(code: Int) = Listener(code).also { listeners.add(it) }
    /**
     * Sets the host tried first and stores the rest as a JSON array of fallbacks.
     */
    private fun hosts(first: String, vararg fallbacks: String) {
        AppPrefs.setCpLastGoodHost(ctx, first)
        AppPrefs.setCpFallbacksJson(ctx, JSONArray(fallbacks.toList()).toString())
    }

    /**
     * The first account gets id 1. The returned config has its meta block removed, while the
     * detect settings, detect refs, stall watch, fallback hosts, update and devices URLs, pull
     * interval and bypass apps end up in AppPrefs.
     */
    @Test fun provisionThenSubscriptionStoresTheMeta() {
        val p = SubscriptionApi.provision("dev-a", JSONObject())
        assertEquals(1L, p.id)
        val f = SubscriptionApi.fetchSubscription(p.subToken, "dev-a")
        val config = JSONObject(f.config)
        assertFalse(config.has("_sokol_meta"))
        assertEquals("proxy", config.getJSONObject("route").getString("final"))
        assertTrue(f.config.contains("\"direct\"") && f.config.contains("nl-ams.vpn.example"))
        assertEquals("trial", f.state); assertEquals(199, f.priceMonth); assertEquals("RUB", f.currency)
        assertEquals(server.account(p.subToken).expiresAt, f.expiresAtUnix)
        assertEquals(8, JSONObject(AppPrefs.getDetectConfigJson(ctx)!!).getInt("throttle_window_sec"))
        assertEquals(f.detectRefs, listOf("https://probe-a.wellenex.example/ping", "https://probe-b.wellenex.example/ping"))
        assertEquals(JSONArray(f.detectRefs).toString(), AppPrefs.getDetectRefsJson(ctx))
        assertEquals(12, JSONObject(AppPrefs.getStallWatchJson(ctx)!!).getInt("stall_seconds"))
        // The stored fallback list is replaced by the server's, which here names only the server
        // itself.
        assertEquals(JSONArray(listOf(server.url())).toString(), AppPrefs.getCpFallbacksJson(ctx))
        assertEquals("https://wellenex.example/download/android", AppPrefs.getUpdateUrl(ctx))
        assertEquals("https://wellenex.example/devices", AppPrefs.getOtherDevicesUrl(ctx))
        assertEquals(3600, AppPrefs.getPullIntervalSec(ctx))
        assertEquals("[\"ru.sberbankmobile\",\"ru.gosuslugi.mobile\"]", AppPrefs.getTier0BypassApps(ctx))
    }

    @Test fun hostFallbackPassesOverBrokenHostsAndStopsAtAuthErrors() {
        val token = SubscriptionApi.provision("dev-b", JSONObject()).subToken
        // Binding and closing a ServerSocket frees a port that nothing listens on, so a connect to
        // it is refused.
        val dead = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}" }
        val broken = listener(503)
        hosts(dead, broken.url, server.url())
        // The walk gets past the refused host and the 503 host, reaches the live server, and
        // stores it as the last good host.
        SubscriptionApi.fetchSubscription(token, "dev-b")
        assertEquals(1, broken.hits)
        assertEquals(server.url(), AppPrefs.getCpLastGoodHost(ctx))
        // the last good host goes first: the broken one is not asked again
        AppPrefs.setCpFallbacksJson(ctx, JSONArray(listOf(broken.url)).toString())
        SubscriptionApi.fetchStatus(token, "dev-b")
        assertEquals(1, broken.hits)

        val auth = listener(401)
        // 401, 402 and 403 each end the walk at the first host and throw, so broken is never
        // reached and keeps one hit.
        for (code in listOf(401, 402, 403)) {
            auth.code = code
            hosts(auth.url, broken.url)
            assertThrows(RuntimeException::class.java) { SubscriptionApi.fetchSubscription(token, "dev-b") }
        }
        assertEquals(1, broken.hits)
        hosts(server.url())
        // An unknown token throws too, answered by the server itself.
        assertThrows(RuntimeException::class.java) { SubscriptionApi.fetchSubscription("no-such-token", "dev-b") }
    }

    @Test fun provisionMovesOnOnlyForTransientCodes() {
        val flaky = listener(0)
        // 408, 429, 500 and 503 each count as transient. provision moves on to the server, which
        // creates one account per code, four in all.
        for (code in listOf(408, 429, 500, 503)) {
            flaky.code = code
            hosts(flaky.url, server.url())
            SubscriptionApi.provision("dev-$code", JSONObject())
        }
        assertEquals(4, server.accountCount())
        // 400 is not transient, so provision throws before reaching the server and the count stays
        // at 4.
        flaky.code = 400
        hosts(flaky.url, server.url())
        assertThrows(RuntimeException::class.java) { SubscriptionApi.provision("dev-c", JSONObject()) }
        assertEquals(4, server.accountCount())
    }

    @Test fun paymentStaysUnpaidAndAutopaySwitchesOnlyFromItsState() {
        val token = SubscriptionApi.provision("dev-d", JSONObject()).subToken
        // Creating a payment leaves the account in trial. An unknown plan key gives
        // BadRequestException, and cancelling autopay from trial gives ConflictException.
        val pay = SubscriptionApi.createPayment(token, "year", true)
        assertTrue(pay.paymentUrl.startsWith("https://") && pay.paymentUrl.endsWith(pay.paymentId!!))
        assertEquals("trial", server.account(token).state)
        assertThrows(SubscriptionApi.BadRequestException::class.java) { SubscriptionApi.createPayment(token, "lifetime", false) }
        assertThrows(SubscriptionApi.ConflictException::class.java) { SubscriptionApi.cancelAutopay(token) }

        // markPaid gives paid_autopay, so cancel and restore each succeed once and conflict when
        // repeated.
        server.markPaid(token)
        SubscriptionApi.cancelAutopay(token)
        assertEquals("paid_cancelled", server.account(token).state)
        assertThrows(SubscriptionApi.ConflictException::class.java) { SubscriptionApi.cancelAutopay(token) }
        SubscriptionApi.restoreAutopay(token)
        assertEquals("paid_autopay", server.account(token).state)
        assertThrows(SubscriptionApi.ConflictException::class.java) { SubscriptionApi.restoreAutopay(token) }
    }

    @Test fun statusParsesRotatesTheTokenAndStoresRoleAndState() {
        val token = SubscriptionApi.provision("dev-e", JSONObject()).subToken
        server.markPaid(token)
        // After rotateToken, the next status call returns a new token. fetchStatus stores it, the
        // old token loses its account, and the stored member role becomes owner.
        server.rotateToken(token)
        AppPrefs.setSubRole(ctx, "member")
        val s = SubscriptionApi.fetchStatus(token, "dev-e")
        val rotated = AppPrefs.getSubToken(ctx)!!
        assertNotEquals(token, rotated)
        assertNull(server.account(token))
        assertEquals(server.account(rotated).expiresAt, s.expiresAt)
        assertEquals(1L, s.appId)
        assertEquals("paid_autopay", s.state)
        assertTrue(s.autopayEnabled && s.recurring)
        assertEquals(listOf("month", "quarter", "year"), s.plans.map { it.key })
        assertTrue(s.plans.last().pro)
        assertEquals("Нидерланды · VLESS Reality", s.stack!!.effective)
        assertTrue(s.stack!!.manualAllowed)
        assertEquals("owner", AppPrefs.getSubRole(ctx))
        assertEquals("paid_autopay", AppPrefs.getSubState(ctx))
        // The old token now fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { SubscriptionApi.fetchStatus(token, "dev-e") }
    }

    @Test fun catalogIsCachedAndSelectionShapesTheConfig() {
        val token = SubscriptionApi.provision("dev-f", JSONObject()).subToken
        AppPrefs.setSubToken(ctx, token)
        val loader = CatalogLoader.INSTANCE
        // fetchCatalog caches what it gets. A later failed fetch returns null but keeps the cached
        // copy.
        val catalog = loader.fetchCatalog(ctx)!!
        assertFalse(catalog.manualAllowed)
        assertEquals(listOf(false, false, true), catalog.locations.map { it.isOffline })
        assertEquals(catalog, loader.getCachedCatalog(ctx))
        val online = catalog.locations[0]
        // The first location's probe host and port must accept a TCP connection.
        Socket(online.probeHost, online.probePort!!).close()

        AppPrefs.setSubToken(ctx, "no-such-token")
        assertNull(loader.fetchCatalog(ctx))
        assertEquals(catalog, loader.getCachedCatalog(ctx))
        AppPrefs.setSubToken(ctx, token)

        // In trial, picking a location is refused with 403, and the returned catalog still
        // disallows manual choice.
        val (lockedCode, locked) = loader.selectLocation(ctx, "de-fra", null)
        assertEquals(403, lockedCode)
        assertFalse(locked!!.manualAllowed)
        server.markPaid(token)
        // Once paid, the selection is stored. The next subscription config then leads with a
        // shadowsocks outbound to that location, with three outbounds in all.
        val (code, snap) = loader.selectLocation(ctx, "de-fra", "ss2022")
        assertEquals(200, code)
        assertEquals("de-fra", snap!!.locationId); assertTrue(snap.locationManual); assertEquals("ss2022", snap.protocolKey)
        val outbounds = JSONObject(SubscriptionApi.fetchSubscription(token, "dev-f").config).getJSONArray("outbounds")
        assertEquals("shadowsocks", outbounds.getJSONObject(0).getString("type"))
        assertEquals("de-fra.vpn.example", outbounds.getJSONObject(0).getString("server"))
        assertEquals(3, outbounds.length())
        // de-fra has no hysteria2: refused, selection kept
        assertNull(loader.selectLocation(ctx, "de-fra", "hysteria2").second)
        assertEquals("de-fra", server.account(token).location)

        // Null location and protocol return to automatic choice and clear the account's stored
        // location.
        val (autoCode, auto) = loader.selectLocation(ctx, null, null)
        assertEquals(200, autoCode)
        assertNull(auto!!.locationId); assertFalse(auto.locationManual); assertNull(auto.protocolKey)
        assertNull(server.account(token).location)
    }
}
