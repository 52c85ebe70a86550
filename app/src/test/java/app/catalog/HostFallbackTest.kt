/*
 * Checks HostFallback's candidate order and its walk. Candidates are the last good host, then the
 * host from R.string.control_plane_host, then the saved fallbacks, with blanks and repeats
 * dropped. requestWithFallback calls the block with each base in turn and moves on only after a
 * HostRequestException. It stores the host that answered as last good, and it stops on any other
 * exception or once the deadline has passed.
 */
package app.catalog

import app.prefs.AppPrefs
import com.wellenex.app.R
import com.wellenex.app.SokolApplication
import com.wellenex.app.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostFallbackTest {

    private val app = SokolApplication.requireApplication()
    private val builtIn = app.getString(R.string.control_plane_host)

    @Before
    fun setUp() = TestSupport.resetPrefs()

    @Test
    fun candidatesAreLastGoodThenBuiltInThenFallbacksWithoutRepeats() {
        // The trailing slash is dropped and the empty entry skipped. The built-in host and the
        // last good host are each listed once.
        HostFallback.saveHosts(listOf("http://127.0.0.1:1/", builtIn, "", "http://127.0.0.1:2"))
        AppPrefs.setCpLastGoodHost(app, "http://127.0.0.1:2")

        assertEquals(
            listOf("http://127.0.0.1:2", builtIn, "http://127.0.0.1:1"),
            HostFallback.getHostCandidates().map { it.url }
        )
    }

    @Test
    fun walkMovesOnAfterHostFailuresAndRemembersTheHostThatAnswered() {
        HostFallback.saveHosts(listOf("http://127.0.0.1:1", "http://127.0.0.1:2"))
        val tried = ArrayList<String>()
        // With no last good host stored, the built-in host is tried first.
        val answer = HostFallback.requestWithFallback { base ->
            tried.add(base)
            if (base != "http://127.0.0.1:2") throw HostFallback.HostRequestException(RuntimeException(base))
            "ok"
        }
        assertEquals("ok", answer)
        assertEquals(listOf(builtIn, "http://127.0.0.1:1", "http://127.0.0.1:2"), tried)
        // The host that answered moves to the front for the next walk.
        assertEquals("http://127.0.0.1:2", HostFallback.getHostCandidates().first().url)
    }

    @Test
    fun otherErrorsEndTheWalkAndTheLastHostFailureIsThrown() {
        HostFallback.saveHosts(listOf("http://127.0.0.1:1"))
        var calls = 0
        val fatal = IllegalStateException("401")
        try {
            // A non-host exception comes out unwrapped after a single call.
            HostFallback.requestWithFallback<String> { calls++; throw fatal }
            fail()
        } catch (e: IllegalStateException) {
            assertSame(fatal, e)
        }
        assertEquals(1, calls)

        val last = HostFallback.HostRequestException(RuntimeException("second"))
        try {
            // When every host fails, the exception thrown is the one from the final host, not the
            // first.
            HostFallback.requestWithFallback<String> { base ->
                throw if (base == builtIn) HostFallback.HostRequestException(RuntimeException("first")) else last
            }
            fail()
        } catch (e: HostFallback.HostRequestException) {
            assertSame(last, e)
        }
    }

    @Test
    fun theDeadlineEndsTheWalk() {
        HostFallback.saveHosts(listOf("http://127.0.0.1:1", "http://127.0.0.1:2"))
        val tried = ArrayList<String>()
        try {
            // The first call sleeps past the 50 ms deadline, so the walk stops and rethrows that
            // host's failure without trying the fallbacks.
            HostFallback.requestWithFallback<String>(deadlineMs = 50) { base ->
                tried.add(base)
                Thread.sleep(100)
                throw HostFallback.HostRequestException(RuntimeException(base))
            }
            fail()
        } catch (e: HostFallback.HostRequestException) {
            assertEquals(builtIn, e.cause!!.message)
        }
        assertEquals(listOf(builtIn), tried)
    }
}
