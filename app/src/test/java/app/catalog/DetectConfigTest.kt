/*
 * Checks how DetectConfig.STORE turns JSON into a config and keeps it in AppPrefs. parse clamps
 * present values into ranges, keeps defaults for absent or wrongly typed keys, and returns the
 * default for null. save and load round-trip through AppPrefs. loadDetectRefs falls back from the
 * stored list, to the single stored ref, to a built-in one.
 */
package app.catalog

import com.wellenex.app.TestSupport
import app.prefs.AppPrefs
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DetectConfigTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val store = DetectConfig.STORE
    private fun parse(json: String) = store.parse(JSONObject(json))

    @Before fun setUp() {
        TestSupport.resetPrefs()
    }

    @Test fun parseClampsPresentKeysAndDefaultsAbsentOnes() {
        assertEquals(DetectConfig.getDefault(), parse("{}"))
        assertEquals(DetectConfig.getDefault(), store.parse(null))
        // Each key meets a different rule: 50 rises to 300, 99999 drops to 3600, a string gives
        // 45, and 0 is kept for the switch limit.
        val c = parse("""{"enabled":false,"redial_interval_ms":50,"park_timeout_sec":99999,"settle_sec":"soon","max_switch_per_hour":0}""")
        assertFalse(c.enabled)
        assertEquals(300, c.redialIntervalMs)
        assertEquals(3600, c.parkTimeoutSec)
        assertEquals(45, c.settleSec)
        assertEquals(0, c.maxSwitchPerHour)
        assertEquals(DetectConfig.getDefault().throttleWindowSec, c.throttleWindowSec)
    }

    @Test fun standbyKeepaliveZeroStaysOffOtherValuesAreClamped() {
        // 0 keeps the keepalive off, while 5 and -3 rise to 10 and 500 drops to 120.
        assertEquals(listOf(0, 10, 10, 120), listOf(0, 5, -3, 500).map { parse("""{"standby_keepalive_sec":$it}""").standbyKeepaliveSec })
    }

    @Test fun ruProbeKNeverExceedsN() {
        // K is capped by N after both are clamped: 5 over 3 gives 3, 20 and 20 both cap at 10, and
        // K has a floor of 1.
        val a = parse("""{"ru_probe_k":5,"ru_probe_n":3}""")
        assertEquals(3 to 3, a.ruProbeK to a.ruProbeN)
        val b = parse("""{"ru_probe_k":20,"ru_probe_n":20}""")
        assertEquals(10 to 10, b.ruProbeK to b.ruProbeN)
        assertEquals(1, parse("""{"ru_probe_k":0}""").ruProbeK)
    }

    @Test fun loadReadsWhatSaveStoredAndFallsBackToDefaults() {
        assertEquals(DetectConfig.getDefault(), store.load())
        val json = JSONObject("""{"redial_max":9,"wake_debounce_sec":30}""")
        store.save(json, listOf("https://a.example/p", "https://b.example/p"))
        // redial_max 9 loads as 5, so load applies the same clamping as parse.
        assertEquals(parse(json.toString()), store.load())
        assertEquals(5, store.load().redialMax)
        // nothing given leaves both as stored
        store.save(null, emptyList())
        assertEquals(30, store.load().wakeDebounceSec)
        assertEquals(listOf("https://a.example/p", "https://b.example/p"), store.loadDetectRefs())
        // Unparseable stored JSON gives the defaults instead of an error.
        AppPrefs.setDetectConfigJson(app, "{broken")
        assertEquals(DetectConfig.getDefault(), store.load())
    }

    @Test fun detectRefsFallBackFromListToSingleToBuiltIn() {
        assertEquals(listOf("https://cdn.probe-host.example/ping"), store.loadDetectRefs())
        // A blank single ref counts as absent.
        AppPrefs.setDetectRef(app, "  ")
        assertEquals(listOf("https://cdn.probe-host.example/ping"), store.loadDetectRefs())
        AppPrefs.setDetectRef(app, "https://one.example/p")
        // Blank entries are dropped, and a list with any left wins over the single ref.
        AppPrefs.setDetectRefsJson(app, """["", "https://x.example/p", " "]""")
        assertEquals(listOf("https://x.example/p"), store.loadDetectRefs())
        // A list with nothing left, or one that fails to parse, falls back to the single ref.
        AppPrefs.setDetectRefsJson(app, """["", " "]""")
        assertEquals(listOf("https://one.example/p"), store.loadDetectRefs())
        AppPrefs.setDetectRefsJson(app, "[broken")
        assertEquals(listOf("https://one.example/p"), store.loadDetectRefs())
    }
}
