package com.wellenex.app.bg;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

// Matches rebuild timestamps that are more than a minute older than nowMs.
final class StaleRebuildPredicate extends Lambda implements Function1 {
   final long nowMs;

   StaleRebuildPredicate(long nowMs) {
      super(1);
      this.nowMs = nowMs;
   }

   /**
    * True when the timestamp is more than 60000 ms before nowMs, e.g. now 100000 removes 39999 but
    * keeps 40000.
    */
   public final Boolean invoke(long timeMs) {
      return this.nowMs - timeMs > 60000L;
   }

   @Override
   public Object invoke(Object o) {
      // Bridge used by removeAll on the untyped list; any element that is not a Number throws
      // ClassCastException here.
      return invoke(((Number)o).longValue());
   }
}
