/*
 * Checks the transitions of the process-wide ConnectionState: onConnecting, onConnected,
 * onDisconnected and touch, read back through status, lastError, connectedAt and lastSeenAt. A
 * connectedAt of 0 marks that no session is open. These are plain JUnit tests with no Robolectric
 * runner.
 */
package com.wellenex.app.bg

import com.wellenex.app.bg.ConnectionState.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ConnectionStateTest {

    private val state = ConnectionState.INSTANCE

    @Before fun reset() {
        // a process-wide singleton: start every test disconnected, with no error
        state.lastError.value = null
        // lastError is cleared first because onDisconnected(null) keeps whatever error is already
        // there, as the second test shows.
        state.onDisconnected(null)
    }

    @Test fun connectingClearsTheErrorAndTouchRecordsActivityOnlyWhileConnected() {
        state.onDisconnected("old")
        state.onConnecting()
        assertEquals(Status.CONNECTING, state.status.value)
        assertNull(state.lastError.value)
        // touch while still CONNECTING does not open a session: connectedAt stays 0.
        state.touch()
        assertEquals(0L, state.connectedAt.value)
        val before = System.currentTimeMillis()
        state.onConnected()
        assertEquals(Status.CONNECTED, state.status.value)
        val at = state.connectedAt.value
        assertTrue(at >= before)
        // The 5 ms sleep makes lastSeenAt strictly later than connectedAt, while connectedAt keeps
        // the value it got when the session started.
        Thread.sleep(5)
        state.touch()
        assertEquals(at, state.connectedAt.value)
        assertTrue(state.lastSeenAt.value > at)
    }

    @Test fun disconnectEndsTheSessionAndKeepsTheLastErrorWhenGivenNone() {
        state.onConnected()
        state.onDisconnected("tun_failed")
        assertEquals(Status.DISCONNECTED, state.status.value)
        assertEquals(0L, state.connectedAt.value)
        assertEquals("tun_failed", state.lastError.value)
        state.onConnected()
        // The "ignored" text never reaches lastError: after this call the error is still
        // tun_failed and the session is closed.
        ConnectionState.onDisconnectedDefaults(state, "ignored", 1, null)
        assertEquals("tun_failed", state.lastError.value)
        assertEquals(0L, state.connectedAt.value)
        // After a disconnect, touch again leaves connectedAt at 0.
        state.touch()
        assertEquals(0L, state.connectedAt.value)
    }
}
