/*
 * Collects connection status updates for MainActivity and passes each one to
 * handleConnectionState, which compares it with the stored last state before overwriting that
 * state.
 */
package com.wellenex.app

import com.wellenex.app.bg.ConnectionState
import events.ConnectionEvents
import kotlinx.coroutines.flow.FlowCollector

// Reacts to connection state changes: handles a fresh connect, clears the connecting flag
// once the state settles, and updates the UI.
internal class ConnectionStateListener(
    private val activity: MainActivity
) : FlowCollector<ConnectionState.Status> {

    override suspend fun emit(value: ConnectionState.Status) {
        handleConnectionState(value)
    }

    suspend fun handleConnectionState(state: ConnectionState.Status) {
        // The last state is read before setLastState below, so onConnected and showConnected run
        // only on a change into CONNECTED and not on repeated CONNECTED emissions.
        if (state == ConnectionState.Status.CONNECTED && MainActivity.getLastState(activity) != ConnectionState.Status.CONNECTED) {
            ConnectionEvents.onConnected(activity)
            MainActivity.getBinding(
                activity).connectionView.showConnected()
        }
        // Any other status leaves the connecting flag unchanged.
        if (state == ConnectionState.Status.CONNECTED || state == ConnectionState.Status.DISCONNECTED) {
            MainActivity.setConnecting(
                activity, false)
        }
        MainActivity.setLastState(activity, state)
        MainActivity.applyStateStatic(activity, state)
        MainActivity.refreshNotificationsStatic(activity)
    }
}
