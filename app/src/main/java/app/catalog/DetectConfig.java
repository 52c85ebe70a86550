/*
 * Holds tunable detection settings and loads, validates and stores them through app preferences.
 * DetectConfig is an immutable value of sixteen settings that is compared field by field, and
 * DEFAULT holds the same values parse uses when a key is absent. The store reads the saved JSON
 * text and turns it into a DetectConfig, clamping each number into a fixed range. It falls back to
 * DEFAULT when nothing is saved or the text will not parse. It also keeps a list of reference URLs
 * with two fallbacks, and save writes both the config JSON and that list.
 */
package app.catalog;

import app.prefs.AppPrefs;

import com.wellenex.app.SokolApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

public final class DetectConfig {
   private final boolean enabled;
   private final int throttleWindowSec;
   private final int redialIntervalMs;
   private final int redialMax;
   private final int settleSec;
   private final int wakeDebounceSec;
   private final int parkTimeoutSec;
   private final int standbyKeepaliveSec;
   private final int idleKeepaliveSec;
   private final int switchCooldownSec;
   private final int maxSwitchPerHour;
   private final int ruProbeK;
   private final int ruProbeN;
   private final int ruProbeTimeoutMs;
   private final int verdictWindowSec;
   private final int stalledAgeSec;
   /**
    * Same values as the fallbacks in parse, so parsing an empty JSON object yields a config equal
    * to this one.
    */
   private static final DetectConfig DEFAULT = new DetectConfig(true, 6, 1000, 3, 45, 60, 300, 25, 0, 300, 4, 2, 3, 1200, 10, 5);
   /**
    * The only store instance; the store's constructor is private.
    */
   public static final DetectConfig.DetectConfigStore STORE = new DetectConfig.DetectConfigStore();

   public DetectConfig(boolean enabled, int throttleWindowSec, int redialIntervalMs, int redialMax, int settleSec, int wakeDebounceSec, int parkTimeoutSec, int standbyKeepaliveSec, int idleKeepaliveSec, int switchCooldownSec, int maxSwitchPerHour, int ruProbeK, int ruProbeN, int ruProbeTimeoutMs, int verdictWindowSec, int stalledAgeSec) {
      this.enabled = enabled;
      this.throttleWindowSec = throttleWindowSec;
      this.redialIntervalMs = redialIntervalMs;
      this.redialMax = redialMax;
      this.settleSec = settleSec;
      this.wakeDebounceSec = wakeDebounceSec;
      this.parkTimeoutSec = parkTimeoutSec;
      this.standbyKeepaliveSec = standbyKeepaliveSec;
      this.idleKeepaliveSec = idleKeepaliveSec;
      this.switchCooldownSec = switchCooldownSec;
      this.maxSwitchPerHour = maxSwitchPerHour;
      this.ruProbeK = ruProbeK;
      this.ruProbeN = ruProbeN;
      this.ruProbeTimeoutMs = ruProbeTimeoutMs;
      this.verdictWindowSec = verdictWindowSec;
      this.stalledAgeSec = stalledAgeSec;
   }

   /**
    * Returns the one shared instance each time; its fields are final, so callers cannot change it.
    */
   public static final DetectConfig getDefault() {
      return DEFAULT;
   }

   public final boolean getEnabled() {
      return this.enabled;
   }

   public final int getMaxSwitchPerHour() {
      return this.maxSwitchPerHour;
   }

   public final int getParkTimeoutSec() {
      return this.parkTimeoutSec;
   }

   public final int getRedialIntervalMs() {
      return this.redialIntervalMs;
   }

   @Override
   public boolean equals(Object other) {
      // The same reference is equal at once; otherwise all sixteen fields must match, compared in
      // declaration order.
      if (this != other) {
         if (!(other instanceof DetectConfig)) {
            return false;
         } else {
            DetectConfig config = (DetectConfig)other;
            if (this.enabled != config.enabled) {
               return false;
            } else if (this.throttleWindowSec != config.throttleWindowSec) {
               return false;
            } else if (this.redialIntervalMs != config.redialIntervalMs) {
               return false;
            } else if (this.redialMax != config.redialMax) {
               return false;
            } else if (this.settleSec != config.settleSec) {
               return false;
            } else if (this.wakeDebounceSec != config.wakeDebounceSec) {
               return false;
            } else if (this.parkTimeoutSec != config.parkTimeoutSec) {
               return false;
            } else if (this.standbyKeepaliveSec != config.standbyKeepaliveSec) {
               return false;
            } else if (this.idleKeepaliveSec != config.idleKeepaliveSec) {
               return false;
            } else if (this.switchCooldownSec != config.switchCooldownSec) {
               return false;
            } else if (this.maxSwitchPerHour != config.maxSwitchPerHour) {
               return false;
            } else if (this.ruProbeK != config.ruProbeK) {
               return false;
            } else if (this.ruProbeN != config.ruProbeN) {
               return false;
            } else if (this.ruProbeTimeoutMs != config.ruProbeTimeoutMs) {
               return false;
            } else if (this.verdictWindowSec != config.verdictWindowSec) {
               return false;
            } else {
               return this.stalledAgeSec == config.stalledAgeSec;
            }
         }
      } else {
         return true;
      }
   }

   public final int getRedialMax() {
      return this.redialMax;
   }

   public final int getRuProbeK() {
      return this.ruProbeK;
   }

   public final int getRuProbeN() {
      return this.ruProbeN;
   }

   @Override
   public int hashCode() {
      // Standard 31-multiplier combination over the same fields that equals compares, so equal
      // configs hash alike; int overflow simply wraps.
      return ((((((((((((((Boolean.hashCode(this.enabled) * 31 + Integer.hashCode(this.throttleWindowSec)) * 31 + Integer.hashCode(this.redialIntervalMs)) * 31 + Integer.hashCode(this.redialMax)) * 31 + Integer.hashCode(this.settleSec)) * 31 + Integer.hashCode(this.wakeDebounceSec)) * 31 + Integer.hashCode(this.parkTimeoutSec)) * 31 + Integer.hashCode(this.standbyKeepaliveSec)) * 31 + Integer.hashCode(this.idleKeepaliveSec)) * 31 + Integer.hashCode(this.switchCooldownSec)) * 31 + Integer.hashCode(this.maxSwitchPerHour)) * 31 + Integer.hashCode(this.ruProbeK)) * 31 + Integer.hashCode(this.ruProbeN)) * 31 + Integer.hashCode(this.ruProbeTimeoutMs)) * 31 + Integer.hashCode(this.verdictWindowSec)) * 31 + Integer.hashCode(this.stalledAgeSec);
   }

   public final int getRuProbeTimeoutMs() {
      return this.ruProbeTimeoutMs;
   }

   public final int getSettleSec() {
      return this.settleSec;
   }

   public final int getStalledAgeSec() {
      return this.stalledAgeSec;
   }

   public final int getStandbyKeepaliveSec() {
      return this.standbyKeepaliveSec;
   }

   public final int getSwitchCooldownSec() {
      return this.switchCooldownSec;
   }

   public final int getThrottleWindowSec() {
      return this.throttleWindowSec;
   }

   public final int getVerdictWindowSec() {
      return this.verdictWindowSec;
   }

   public final int getWakeDebounceSec() {
      return this.wakeDebounceSec;
   }

   @Override
   public String toString() {
      return "DetectConfig(enabled=" + this.enabled + ", throttleWindowSec=" + this.throttleWindowSec + ", redialIntervalMs=" + this.redialIntervalMs + ", redialMax=" + this.redialMax + ", settleSec=" + this.settleSec + ", wakeDebounceSec=" + this.wakeDebounceSec + ", parkTimeoutSec=" + this.parkTimeoutSec + ", standbyKeepaliveSec=" + this.standbyKeepaliveSec + ", idleKeepaliveSec=" + this.idleKeepaliveSec + ", switchCooldownSec=" + this.switchCooldownSec + ", maxSwitchPerHour=" + this.maxSwitchPerHour + ", ruProbeK=" + this.ruProbeK + ", ruProbeN=" + this.ruProbeN + ", ruProbeTimeoutMs=" + this.ruProbeTimeoutMs + ", verdictWindowSec=" + this.verdictWindowSec + ", stalledAgeSec=" + this.stalledAgeSec + ")";
   }

   public static final class DetectConfigStore {
      /**
       * Every preference read and write in the store goes through the application object obtained
       * here.
       */
      private final SokolApplication getApplication() {
         return SokolApplication.Companion.requireApplication();
      }

      // Reads an int only when the key is present and clamps it into [lo, hi]
      private static final int optClampedInt(JSONObject json, String key, int fallback, int lo, int hi) {
         // Example with lo 3 and hi 60: a stored 100 becomes 60, a stored 1 becomes 3, and a
         // missing key returns the fallback. A value that optInt cannot read as a number also
         // yields the fallback, which is then clamped.
         return json.has(key) ? RangesKt.coerceIn(json.optInt(key, fallback), lo, hi) : fallback;
      }

      public final DetectConfig load() {
         // Nothing saved gives the defaults; saved text that is not a JSON object makes the
         // constructor throw, which is caught and also gives the defaults.
         String json = AppPrefs.INSTANCE.getDetectConfigJson(this.getApplication());
         if (json == null) {
            return this.defaults();
         } else {
            try {
               return this.parse(new JSONObject(json));
            } catch (Throwable e) {
               return this.defaults();
            }
         }
      }

      // Stored ref list first, then the single stored ref, then the built-in ping URL
      public final List<String> loadDetectRefs() {
         String json = AppPrefs.INSTANCE.getDetectRefsJson(this.getApplication());
         if (json != null) {
            try {
               // Any parse or read error in this block abandons the list and moves on to the
               // single stored ref.
               JSONArray arr = new JSONArray(json);
               int length = arr.length();
               int index = 0;
               // An int range from 0 up to the array length, so each index is read once in order;
               // an empty array gives an empty list.
               Iterable indices = RangesKt.until(0, length);
               ArrayList<String> items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
               Iterator iterator = indices.iterator();

               while(iterator.hasNext()) {
                  items.add(arr.getString(((IntIterator)iterator).nextInt()));
               }

               ArrayList<String> refs = new ArrayList<>();
               int size = items.size();

               while(index < size) {
                  String item = items.get(index);
                  index++;
                  // Blank entries are dropped; if none are left, the empty list is not returned
                  // and the next fallback is tried.
                  if (!StringsKt.isBlank(item)) {
                     refs.add(item);
                  }
               }

               if (!refs.isEmpty()) {
                  return refs;
               }

            } catch (Throwable e) {
            }
         }

         // Second fallback is the single ref that save writes alongside the list, ignored when
         // blank.
         String single = AppPrefs.INSTANCE.getDetectRef(this.getApplication());
         if (single != null) {
            if (StringsKt.isBlank(single)) {
               single = null;
            }

            if (single != null) {
               return CollectionsKt.listOf(single);
            }
         }

         // Last resort, so the returned list always has at least one entry.
         return CollectionsKt.listOf("https://cdn.probe-host.example/ping");
      }

      public final DetectConfig defaults() {
         return DetectConfig.getDefault();
      }

      public final DetectConfig parse(JSONObject json) {
         // A null object gives the defaults, the same fallback load uses.
         if (json == null) {
            return this.defaults();
         } else {
            // 0 keeps the standby keepalive off; any other value is clamped
            int standbyKeepaliveSec = json.has("standby_keepalive_sec") ? json.optInt("standby_keepalive_sec", 25) : 25;
            // Example: a value of 5 becomes 10, 500 becomes 120, a negative value rises to 10, and
            // 0 stays 0.
            if (standbyKeepaliveSec != 0) {
               standbyKeepaliveSec = RangesKt.coerceIn(standbyKeepaliveSec, 10, 120);
            }

            // enabled is true when absent, and optBoolean also returns true for a value it cannot
            // read as a boolean.
            boolean enabled = json.has("enabled") ? json.optBoolean("enabled", true) : true;
            // ru_probe_k is capped by ru_probe_n after n's own clamp, so k never exceeds n: with k
            // 7 and n 4, k becomes 4, and with n missing the cap is 3. idle_keepalive_sec and
            // max_switch_per_hour allow 0, while the other ranges start above zero.
            return new DetectConfig(enabled, optClampedInt(json, "throttle_window_sec", 6, 3, 60), optClampedInt(json, "redial_interval_ms", 1000, 300, 5000), optClampedInt(json, "redial_max", 3, 1, 5), optClampedInt(json, "settle_sec", 45, 5, 300), optClampedInt(json, "wake_debounce_sec", 60, 10, 600), optClampedInt(json, "park_timeout_sec", 300, 30, 3600), standbyKeepaliveSec, optClampedInt(json, "idle_keepalive_sec", 0, 0, 120), optClampedInt(json, "switch_cooldown_sec", 300, 10, 600), optClampedInt(json, "max_switch_per_hour", 4, 0, 100), optClampedInt(json, "ru_probe_k", 2, 1, optClampedInt(json, "ru_probe_n", 3, 1, 10)), optClampedInt(json, "ru_probe_n", 3, 1, 10), optClampedInt(json, "ru_probe_timeout_ms", 1200, 200, 10000), optClampedInt(json, "verdict_window_sec", 10, 5, 60), optClampedInt(json, "stalled_age_sec", 5, 1, 600));
         }
      }

      /**
       * A null json leaves the saved config unchanged, and an empty list leaves the saved refs
       * unchanged, so either half can be updated alone.
       */
      public final void save(JSONObject json, List<String> detectRefs) {
         Intrinsics.checkNotNullParameter(detectRefs, "detectRefs");
         if (json != null) {
            AppPrefs.INSTANCE.setDetectConfigJson(this.getApplication(), json.toString());
         }

         if (!detectRefs.isEmpty()) {
            AppPrefs prefs = AppPrefs.INSTANCE;
            // Stores the whole list and then its first entry, which loadDetectRefs returns when
            // the stored list cannot be read or holds only blank entries.
            prefs.setDetectRefsJson(this.getApplication(), (new JSONArray(detectRefs)).toString());
            prefs.setDetectRef(this.getApplication(), detectRefs.get(0));
         }

      }

      private DetectConfigStore() {
      }
   }
}
