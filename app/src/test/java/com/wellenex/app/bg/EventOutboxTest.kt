/*
 * Tests EventOutbox, which keeps events as JSON lines in event-outbox.jsonl under the context's
 * files dir. enqueue appends an event, stamps an event_id when there is none, and keeps only the
 * newest sixty. flush sends events oldest first through a callback that returns an HTTP status,
 * after a fill callback has added fields to each. It then rewrites the file with what is left, or
 * deletes it when nothing is. In these tests flush returns true only when the fifteen-per-flush
 * limit left events queued.
 */
package com.wellenex.app.bg

import android.content.ContextWrapper
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EventOutboxTest {

    @get:Rule val tmp = TemporaryFolder()
    private lateinit var files: File
    private lateinit var outbox: EventOutbox
    /**
     * Every event passed to the send callback, in the order it was sent.
     */
    private val sent = ArrayList<JSONObject>()

    @Before fun setUp() {
        files = tmp.newFolder()
        // a files dir of its own: the app fills the real outbox on start
        outbox = EventOutbox(object : ContextWrapper(RuntimeEnvironment.getApplication()) { override fun getFilesDir() = files })
    }

    private val file get() = File(files, "event-outbox.jsonl")
    private fun stored() = if (file.exists()) file.readLines().map { JSONObject(it) } else emptyList()
    /**
     * The send callback records the event and answers with the given status, and the fill callback
     * marks each event with filled=true so the test can see it ran.
     */
    private fun flush(code: Int) = outbox.flush({ sent.add(it); code }, { it.put("filled", true) })
    private fun event(n: Int) = JSONObject().put("event", "onboard").put("n", n)

    @Test fun keepsTheNewestSixty() {
        // Sixty-six events in all (0 to 65), so the six oldest, 0 to 5, are dropped.
        for (n in 0 until 65) outbox.enqueue(event(n))
        outbox.enqueue(event(65).put("event_id", "mine"))
        val s = stored()
        assertEquals((6..65).toList(), s.map { it.getInt("n") })
        assertEquals("mine", s.last().getString("event_id"))
        assertEquals(60, s.map { it.getString("event_id") }.toSet().size)
    }

    @Test fun expiredEventsGoUnsentAndOldOnesCarryTheirAge() {
        // queued_at is in seconds; 259_200 s is three days, the age past which an event is dropped
        // unsent.
        val now = System.currentTimeMillis() / 1000
        file.writeText(listOf(
            event(0).put("event_id", "e0").put("queued_at", now - 259_200 - 60),
            event(1).put("event_id", "e1").put("queued_at", now - 259_200 + 60),
            event(2).put("event_id", "e2")).joinToString("\n"))  // no queued_at: age 0
        // e0 is 60 s past the limit and is dropped; e1, 60 s inside it, is sent with queued=true
        // and queued_sec of about 259_140; e2 has no queued_at, counts as age 0, and carries no
        // queued flag.
        assertFalse(flush(200))
        assertEquals(listOf("e1", "e2"), sent.map { it.getString("event_id") })
        assertTrue(sent.all { it.getBoolean("filled") })
        assertTrue(sent[0].getBoolean("queued") && sent[0].getLong("queued_sec") in 259_100L..259_200L)
        assertFalse(sent[1].has("queued"))
        // The file is deleted once it is empty.
        assertFalse(file.exists())
    }

    @Test fun fifteenPerFlushOldestFirst() {
        for (n in 0 until 20) outbox.enqueue(event(n))
        // One flush sends 0 to 14 and returns true because 15 to 19 are still waiting; the next
        // sends those and returns false.
        assertTrue(flush(204))
        assertEquals((0 until 15).toList(), sent.map { it.getInt("n") })
        assertEquals((15 until 20).toList(), stored().map { it.getInt("n") })
        assertFalse(flush(204))
        assertTrue(stored().isEmpty())
    }

    @Test fun finalClientErrorsDropTheEventAndTheFlushGoesOn() {
        for (n in 0 until 3) outbox.enqueue(event(n))
        // Status 404 is final: each event is dropped, and the flush goes on to the next one.
        assertFalse(flush(404))
        assertEquals(3, sent.size)
        assertTrue(stored().isEmpty())
    }

    @Test fun retryableAnswersCountTriesUpToFiveNoAnswerCountsNothing() {
        outbox.enqueue(event(0))
        outbox.enqueue(event(1))
        var tries = 0
        // Statuses 401, 408, 429, 500 and 503 each add a try, while 0 and -1 (no answer) add none;
        // tries run 1, 2, 3, 3, 3, 4, 5, and on the fifth the head event is dropped, leaving only
        // event 1.
        for (code in listOf(401, 408, 429, 0, -1, 500, 503)) {
            assertFalse(flush(code))
            if (code > 0) tries++
            // each failed send stops the flush at the head event
            assertEquals(0, sent.last().getInt("n"))
            val s = stored()
            if (tries < 5) assertEquals(tries, s[0].optInt("tries", 0)) else assertEquals(listOf(1), s.map { it.getInt("n") })
        }
        // Seven flushes, each of which sent only the head event.
        assertEquals(7, sent.size)
    }
}
