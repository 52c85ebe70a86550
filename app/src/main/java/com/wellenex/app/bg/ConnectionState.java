/*
 * Keeps one shared record of the connection: its status, session start time, last error and last
 * activity time. Each value sits in a MutableStateFlow held in a static field, so every caller
 * going through INSTANCE reads and writes the same flows. onConnecting clears the error before
 * moving to CONNECTING. onConnected and onDisconnected write connectedAt, and the error, before
 * changing status, so a collector reacting to the new status already sees the matching values.
 * touch writes lastSeenAt only during a connected session.
 */
package com.wellenex.app.bg;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class ConnectionState {
   public static final ConnectionState INSTANCE = new ConnectionState();
   private static final MutableStateFlow<Status> status;
   private static final MutableStateFlow<Long> connectedAt;
   private static final MutableStateFlow<String> lastError;
   private static final MutableStateFlow<Long> lastSeenAt;

   private ConnectionState() {
   }

   public final MutableStateFlow<Status> getStatus() {
      return status;
   }

   public final MutableStateFlow<Long> getConnectedAt() {
      return connectedAt;
   }

   public final MutableStateFlow<String> getLastError() {
      return lastError;
   }

   public final MutableStateFlow<Long> getLastSeenAt() {
      return lastSeenAt;
   }

   /**
    * Records activity in lastSeenAt only while connected; connectedAt keeps the session's start.
    */
   public final void touch() {
      if (status.getValue() == Status.CONNECTED) {
         lastSeenAt.setValue(System.currentTimeMillis());
      }

   }

   public final void onConnected() {
      connectedAt.setValue(System.currentTimeMillis());
      status.setValue(Status.CONNECTED);
   }

   public final void onConnecting() {
      lastError.setValue(null);
      status.setValue(Status.CONNECTING);
   }

   // Bit 0 of mask selects the default (null) error.
   public static void onDisconnectedDefaults(ConnectionState state, String error, int mask, Object marker) {
      state.onDisconnected((mask & 1) != 0 ? null : error);
   }

   public final void onDisconnected(String error) {
      connectedAt.setValue(0L);
      // A null error leaves the previous lastError in place; only onConnecting clears it.
      if (error != null) {
         lastError.setValue(error);
      }

      status.setValue(Status.DISCONNECTED);
   }

   static {
      status = StateFlowKt.MutableStateFlow(Status.DISCONNECTED);
      // connectedAt and lastSeenAt start at 0, the same value onDisconnected writes when there is
      // no session.
      Long zero = 0L;
      connectedAt = StateFlowKt.MutableStateFlow(zero);
      lastError = StateFlowKt.MutableStateFlow(null);
      lastSeenAt = StateFlowKt.MutableStateFlow(zero);
   }

   public static enum Status {
      DISCONNECTED,
      CONNECTING,
      CONNECTED,
      STOPPING
   }
}
