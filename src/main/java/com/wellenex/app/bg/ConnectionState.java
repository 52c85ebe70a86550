package com.wellenex.app.bg;

import l3.MutableStateFlow;
import l3.StateFlowKt;

import t2.EnumEntries;
import t2.EnumEntriesKt;

/**
 * Process-wide connection status exposed as observable flows; connectedAt is 0 while not
 * connected.
 */
public final class ConnectionState {
   public static final ConnectionState INSTANCE = new ConnectionState();
   private static final MutableStateFlow status;
   private static final MutableStateFlow connectedAt;
   private static final MutableStateFlow lastError;
   private static final MutableStateFlow lastSeenAt;

   private ConnectionState() {
   }

   public final MutableStateFlow getStatus() {
      return status;
   }

   public final MutableStateFlow getConnectedAt() {
      return connectedAt;
   }

   public final MutableStateFlow getLastError() {
      return lastError;
   }

   public final MutableStateFlow getLastSeenAt() {
      return lastSeenAt;
   }

   /**
    * Refreshes connectedAt only while connected, so a late call after disconnect cannot revive the
    * timestamp.
    */
   public final void touch() {
      if (status.getValue() == Status.CONNECTED) {
         connectedAt.setValue(System.currentTimeMillis());
      }

   }

   /**
    * The timestamp is set before the status so observers reacting to CONNECTED read a current
    * time.
    */
   public final void onConnected() {
      connectedAt.setValue(System.currentTimeMillis());
      status.setValue(Status.CONNECTED);
   }

   /**
    * Clears the previous error so a new attempt starts with no stale message.
    */
   public final void onConnecting() {
      lastError.setValue((Object)null);
      status.setValue(Status.CONNECTING);
   }

   // Bit 0 of mask selects the default (null) error.
   public static void onDisconnectedDefaults(ConnectionState state, String error, int mask, Object marker) {
      state.onDisconnected((mask & 1) != 0 ? null : error);
   }

   public final void onDisconnected(String error) {
      connectedAt.setValue(0L);
      // A null error keeps the last recorded error instead of clearing it.
      if (error != null) {
         lastError.setValue(error);
      }

      status.setValue(Status.DISCONNECTED);
   }

   static {
      status = StateFlowKt.a(Status.DISCONNECTED);
      Long zero = 0L;
      connectedAt = StateFlowKt.a(zero);
      lastError = StateFlowKt.a((Object)null);
      lastSeenAt = StateFlowKt.a(zero);
   }

   public static enum Status {
      DISCONNECTED,
      CONNECTING,
      CONNECTED,
      STOPPING;

      private static final EnumEntries $ENTRIES = EnumEntriesKt.a(values());
   }
}
