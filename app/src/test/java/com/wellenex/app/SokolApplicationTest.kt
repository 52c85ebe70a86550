/*
 * These tests check the start-up work of SokolApplication.onCreate. The work covered is an
 * uncaught-exception handler that writes a shortened trace to java_crash.txt and passes the
 * exception on, the queuing of the previous run's crash files as events, a single first_open
 * event, and stderr capture controlled by the stored config. Each test calls onCreate again on the
 * Robolectric application, then reads files under its filesDir, mainly event-outbox.jsonl, which
 * holds one JSON event per line. setUp must wait for the first start's background threads to end
 * before it clears prefs and the outbox, or they could write into the next test's state.
 */
package com.wellenex.app

import app.prefs.AppPrefs
import com.wellenex.app.bg.CrashBreadcrumbs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SokolApplicationTest {

    /**
     * The outbox path is built from this application's filesDir, so every helper below reads the
     * file the app itself writes.
     */
    private val app = SokolApplication.requireApplication()
    private val outbox = File(app.filesDir, "event-outbox.jsonl")

    /**
     * Reads the outbox as JSON lines and skips blank ones; a missing file counts as an empty
     * queue.
     */
    private fun queued(): List<JSONObject> =
        if (!outbox.exists()) emptyList() else outbox.readLines().filter { it.isNotBlank() }.map { JSONObject(it) }

    private fun events(name: String) = queued().filter { it.optString("event") == name }

    /**
     * Polls check every 50 ms on the test thread for up to 10 seconds without running the main
     * looper, then fails with an AssertionError naming what it waited for.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** Lets the background work of the start Robolectric made finish, then starts over from empty prefs and outbox. */
    @Before
    fun setUp() {
        // True when no live thread's stack has a frame from a SokolApplication method whose name
        // starts with lambda$onCreate, that is, when no onCreate background block is still
        // running.
        val startWorkDone = {
            Thread.getAllStackTraces().values.none { trace ->
                trace.any { it.className == SokolApplication::class.java.name && it.methodName.startsWith("lambda\$onCreate") }
            }
        }
        // The check must hold twice, 100 ms apart, so a brief gap between two pieces of start work
        // is not taken as the end.
        waitFor("the first start") { startWorkDone() && Thread.sleep(100).let { startWorkDone() } }
        // Prefs are reset before the outbox is deleted, so the next onCreate sees a fresh install
        // with an empty queue.
        TestSupport.resetPrefs()
        outbox.delete()
    }

    @Test
    fun crashHandlerWritesTheTraceAndHandsTheExceptionOn() {
        var handedOn: Throwable? = null
        // Installed before onCreate so that the handler onCreate sets can hand exceptions on to
        // this one; assertSame below checks that the same object arrives.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        app.onCreate()
        // The 2000-character message makes the trace longer than the 1500 characters the file is
        // cut to.
        val error = IllegalStateException("x".repeat(2000), RuntimeException("root"))
        // The thread is only created to carry the name worker-7; it never runs, and the handler is
        // called directly.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread(null, {}, "worker-7"), error)

        assertSame(error, handedOn)
        val trace = File(app.filesDir, "java_crash.txt").readText()
        assertTrue(trace.startsWith("java.lang.IllegalStateException: xxx"))
        // Exactly 1500 characters are kept from the start of the trace.
        assertEquals(1500, trace.length)

        // A short message keeps the whole trace, so the format can be checked: the message and " |
        // thread=" with the name, stack lines starting with "  at ", and a final "caused by" line
        // for the cause.
        val short = IllegalArgumentException("bad", RuntimeException("root"))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread(null, {}, "worker-7"), short)
        val text = File(app.filesDir, "java_crash.txt").readText()
        assertTrue(text.contains("bad | thread=worker-7\n  at "))
        assertTrue(text.endsWith("caused by java.lang.RuntimeException: root"))
    }

    @Test
    fun previousRunCrashesAreReadDeletedAndQueued() {
        // These are leftovers of a previous run: a Java crash file, a stderr log under work/, and
        // a breadcrumb for the connect operation.
        val javaCrash = File(app.filesDir, "java_crash.txt").apply { writeText("java.lang.Error: boom") }
        val stderr = File(app.filesDir, "work/stderr.log").apply { writeText("panic: core") }
        CrashBreadcrumbs.instance.write(app, "connect", "core")

        app.onCreate()

        // The crash events are queued by background work, so the test polls for them instead of
        // checking straight after onCreate.
        waitFor("crash events") { events("crash_connect").isNotEmpty() && events("crash_go").isNotEmpty() && events("crash_java").isNotEmpty() }
        // The breadcrumb becomes crash_connect with its summary as the trace, the stderr text
        // becomes crash_go, and the Java crash file becomes crash_java.
        assertTrue(events("crash_connect")[0].getString("trace").startsWith("op=connect age="))
        assertEquals("panic: core", events("crash_go")[0].getString("trace"))
        assertEquals("java.lang.Error: boom", events("crash_java")[0].getString("trace"))
        // After they are queued, the Java crash file and the breadcrumb are gone, stderr.log still
        // exists, and no stderr.log.old is left behind.
        assertFalse(javaCrash.exists())
        assertFalse(File(app.filesDir, "work/stderr.log.old").exists())
        assertTrue(stderr.exists())
        assertFalse(File(app.filesDir, "crash_breadcrumb").exists())
    }

    @Test
    fun firstOpenIsQueuedOnceWithDeviceInfo() {
        app.onCreate()
        waitFor("first_open") { events("first_open").isNotEmpty() }
        // single() fails if first_open was queued more than once by this start.
        val first = events("first_open").single()
        assertTrue(first.has("manufacturer") && first.has("sdk_int") && first.has("free_mb"))

        // the crash report marks how far the next start's background work has got
        File(app.filesDir, "java_crash.txt").writeText("marker")
        // This second start must not queue first_open again.
        app.onCreate()

        // Once crash_java appears, the second start's background work has got at least as far as
        // the crash read; the 300 ms sleep gives it time to queue a duplicate first_open if it
        // were going to.
        waitFor("second start") { events("crash_java").isNotEmpty() }
        Thread.sleep(300)
        assertEquals(1, events("first_open").size)
    }

    @Test
    fun stderrStaysAloneWhenTheConfigTurnsCaptureOff() {
        // Stores a config with stderr_capture set to false before the start reads it.
        AppPrefs.setConfig(app, """{"stderr_capture": false, "outbounds": []}""")
        val stderr = File(app.filesDir, "work/stderr.log").apply { writeText("kept") }

        app.onCreate()

        // The log is neither rewritten nor rotated to .old when capture is off.
        assertEquals("kept", stderr.readText())
        assertFalse(File(app.filesDir, "work/stderr.log.old").exists())
    }
}
