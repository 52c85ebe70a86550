/*
 * Decides, once per poll of a transfer's counters, whether a stalled download needs nothing, a
 * rebuild or a switch to another member, and limits how often those actions can happen. The caller
 * keeps one mutable State across polls and passes it to decide with a Config, usually from
 * Parser.parse, and a fresh Snapshot; decide both reads and updates that State. After acting on a
 * SwitchMember result the caller has to call markSwitched, because decide never records the switch
 * time and could return SwitchMember again on the next stalled poll. resetLadder returns the
 * cooldown ladder to its first step once rebuilds have aged out and the cooldown has passed.
 */
package com.wellenex.app.bg;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;

public final class StallRecoveryPolicy {
   public static final StallRecoveryPolicy INSTANCE = new StallRecoveryPolicy();

   private StallRecoveryPolicy() {
   }

   // Decides whether a stalled download should be ignored, rebuilt or switched to another member.
   public final StallRecoveryPolicy.Action decide(com.wellenex.app.bg.StallRecoveryPolicy.Config cfg, com.wellenex.app.bg.StallRecoveryPolicy.State st, com.wellenex.app.bg.StallRecoveryPolicy.Snapshot snap, long nowMs, boolean foreground, long pathChangeMs) {
      // While disabled, the baseline keeps tracking current counters and the counters reset, so
      // enabling the policy later does not measure a stall from an old poll. The ladder, cooldown
      // and rebuild times are left as they are.
      if (!cfg.getEnabled()) {
         st.setLastDownBytes(snap.getDownBytes());
         st.setLastPollMs(nowMs);
         st.setConnIds(snap.getConnIds());
         st.setNewConns(0);
         st.setRebuildCount(0);
         return StallRecoveryPolicy.Action.Idle.INSTANCE;
      } else {
         // Counts connection ids present now but absent on the previous poll, e.g. {a,b} then
         // {b,c,d} gives 2. The stored set is replaced on every enabled poll, whatever branch
         // follows.
         int newConns = SetsKt.minus(snap.getConnIds(), (Iterable) st.getConnIds()).size();
         st.setConnIds(snap.getConnIds());
         // The -1 start value of lastDownBytes sends the first poll to the baseline branch. New
         // connections accumulate only while the byte count stays unchanged.
         if (st.getLastDownBytes() >= 0L && snap.getDownBytes() == st.getLastDownBytes()) {
            st.setNewConns(st.getNewConns() + newConns);
            // A zero lastPollMs gives no stall start to measure from, so this poll becomes the
            // start.
            if (st.getLastPollMs() == 0L) {
               st.setLastPollMs(nowMs);
               return StallRecoveryPolicy.Action.Idle.INSTANCE;
            } else if (nowMs >= st.getQuietUntilMs() && nowMs >= st.getNextAllowedMs()) {
               // Skips action within the grace time after the path change time the caller passes
               // in; e.g. grace 5000 with a change at 100000 keeps polls before 105000 idle.
               if (nowMs - pathChangeMs < cfg.getPathChangeGraceMs()) {
                  return StallRecoveryPolicy.Action.Idle.INSTANCE;
               } else {
                  long stallMs = nowMs - st.getLastPollMs();
                  // Foreground and background use separate limits; the defaults give 8000 ms and
                  // 16000 ms.
                  long stallLimit = (long)(foreground ? cfg.getStallSeconds() : cfg.getStallSecondsBg()) * 1000L;
                  if (stallMs < stallLimit) {
                     return StallRecoveryPolicy.Action.Idle.INSTANCE;
                  } else if (snap.getOpenStreams() > 0 && st.getNewConns() >= cfg.getMinNewConns()) {
                     // Drops the rebuild times that StaleRebuildPredicate accepts for nowMs before
                     // the remaining ones are counted against maxRebuildsPerMin.
                     CollectionsKt.removeAll(st.getRebuildTimes(), new StaleRebuildPredicate(nowMs));
                     // Over the cap, the next action is held off by the current ladder step. With
                     // ladder [5, 15, 30] and index 0, the wait is 5000 ms and the index moves to
                     // 1; later hits wait 15 s, then 30 s, and the index stays at 2. An index past
                     // the end uses the last step. The ladder must not be empty, as last() throws
                     // on an empty list.
                     if (st.getRebuildTimes().size() >= cfg.getMaxRebuildsPerMin()) {
                        List ladder = cfg.getCooldownLadderSec();
                        int ladderIndex = st.getLadderIndex();
                        long nextAllowedMs = nowMs + ((Number)(ladderIndex >= 0 && ladderIndex <= CollectionsKt.getLastIndex(ladder) ? ladder.get(ladderIndex) : CollectionsKt.last(ladder))).intValue() * 1000L;
                        st.setNextAllowedMs(nextAllowedMs);
                        st.setLadderIndex(RangesKt.coerceAtMost(st.getLadderIndex() + 1, cfg.getCooldownLadderSec().size() - 1));
                        return StallRecoveryPolicy.Action.Idle.INSTANCE;
                     } else if (st.getRebuildCount() < cfg.getRebuildsBeforeSwitch()) {
                        st.getRebuildTimes().add(nowMs);
                        st.setRebuildCount(st.getRebuildCount() + 1);
                        st.setLastPollMs(nowMs);
                        return new StallRecoveryPolicy.Action.Rebuild(stallMs, snap.getOpenStreams(), st.getNewConns(), st.getRebuildCount());
                     } else if (nowMs - st.getLastSwitchMs() < cfg.getSwitchMinIntervalSec() * 1000L) {
                        return StallRecoveryPolicy.Action.Idle.INSTANCE;
                     } else {
                        return new StallRecoveryPolicy.Action.SwitchMember(stallMs, snap.getOpenStreams(), st.getNewConns());
                     }
                  } else {
                     return StallRecoveryPolicy.Action.Idle.INSTANCE;
                  }
               }
            } else {
               return StallRecoveryPolicy.Action.Idle.INSTANCE;
            }
         } else {
            // Bytes moved, so this count becomes the new baseline and the stall counters restart.
            // rebuildTimes and the ladder are kept, so the rate cap still sees recent rebuilds.
            st.setLastDownBytes(snap.getDownBytes());
            st.setLastPollMs(nowMs);
            st.setNewConns(0);
            st.setRebuildCount(0);
            return StallRecoveryPolicy.Action.Idle.INSTANCE;
         }
      }
   }

   /**
    * Starts a quiet time of quietAfterSwitchSec after the switch (60 s by default, so until nowMs
    * + 60000). It also restarts stall measurement from nowMs with no rebuilds or new connections
    * counted; the byte baseline is kept.
    */
   public final void markSwitched(com.wellenex.app.bg.StallRecoveryPolicy.Config cfg, com.wellenex.app.bg.StallRecoveryPolicy.State st, long nowMs) {
      Intrinsics.checkNotNullParameter(cfg, "cfg");
      Intrinsics.checkNotNullParameter(st, "st");
      st.setLastSwitchMs(nowMs);
      st.setQuietUntilMs(cfg.getQuietAfterSwitchSec() * 1000L + nowMs);
      st.setRebuildCount(0);
      st.setNewConns(0);
      st.setLastPollMs(nowMs);
   }

   public final void resetLadder(com.wellenex.app.bg.StallRecoveryPolicy.State st, long nowMs) {
      // Resets only when no rebuild times remain, the cooldown has passed and the ladder has
      // advanced. rebuildTimes is pruned only inside decide, so old entries still listed block the
      // reset until decide removes them.
      if (st.getRebuildTimes().isEmpty() && nowMs > st.getNextAllowedMs() && st.getLadderIndex() > 0) {
         st.setLadderIndex(0);
      }

   }

   /**
    * Immutable settings for decide; Companion parses them from JSON, filling in defaults and
    * clamping values to ranges.
    */
   public static final class Config {
      public static final com.wellenex.app.bg.StallRecoveryPolicy.Config.Parser Companion = new com.wellenex.app.bg.StallRecoveryPolicy.Config.Parser();
      private final boolean enabled;
      private final int version;
      private final int stallSeconds;
      private final int stallSecondsBg;
      private final int minNewConns;
      private final long pathChangeGraceMs;
      private final int maxRebuildsPerMin;
      /**
       * Cooldown steps in seconds, indexed by State.ladderIndex in decide.
       */
      private final List cooldownLadderSec;
      private final long pollMs;
      private final int rebuildsBeforeSwitch;
      private final long switchMinIntervalSec;
      private final long quietAfterSwitchSec;

      public Config(boolean enabled, int version, int stallSeconds, int stallSecondsBg, int minNewConns, long pathChangeGraceMs, int maxRebuildsPerMin, List cooldownLadderSec, long pollMs, int rebuildsBeforeSwitch, long switchMinIntervalSec, long quietAfterSwitchSec) {
         Intrinsics.checkNotNullParameter(cooldownLadderSec, "cooldownLadderSec");
         this.enabled = enabled;
         this.version = version;
         this.stallSeconds = stallSeconds;
         this.stallSecondsBg = stallSecondsBg;
         this.minNewConns = minNewConns;
         this.pathChangeGraceMs = pathChangeGraceMs;
         this.maxRebuildsPerMin = maxRebuildsPerMin;
         this.cooldownLadderSec = cooldownLadderSec;
         this.pollMs = pollMs;
         this.rebuildsBeforeSwitch = rebuildsBeforeSwitch;
         this.switchMinIntervalSec = switchMinIntervalSec;
         this.quietAfterSwitchSec = quietAfterSwitchSec;
      }

      // Each set bit in mask replaces the matching argument with its default value.
      public Config(boolean enabled, int version, int stallSeconds, int stallSecondsBg, int minNewConns, long pathChangeGraceMs, int maxRebuildsPerMin, List cooldownLadderSec, long pollMs, int rebuildsBeforeSwitch, long switchMinIntervalSec, long quietAfterSwitchSec, int mask, DefaultConstructorMarker marker) {
         // With every bit set, as Parser does with 4095, the defaults are: disabled, version 0, an
         // 8 s foreground and 16 s background stall limit, 1 new connection, 5000 ms grace and 3
         // rebuilds per cap. The rest are a ladder of 5, 15 and 30 s, a 2000 ms poll, 2 rebuilds
         // before a switch, 600 s between switches and 60 s of quiet.
         this((mask & 1) != 0 ? false : enabled, (mask & 2) == 0 ? version : 0, (mask & 4) != 0 ? 8 : stallSeconds, (mask & 8) != 0 ? 16 : stallSecondsBg,
                 (mask & 0x10) != 0 ? 1 : minNewConns, (mask & 0x20) != 0 ? 5000L : pathChangeGraceMs, (mask & 0x40) != 0 ? 3 : maxRebuildsPerMin,
                 (mask & 0x80) != 0
                 ? CollectionsKt.listOf(new Integer[]{Integer.valueOf(5), Integer.valueOf(15), Integer.valueOf(30)}) : cooldownLadderSec,
                 (mask & 0x100) != 0 ? 2000L : pollMs, (mask & 0x200) != 0 ? 2 : rebuildsBeforeSwitch, (mask & 0x400) != 0 ? 600L : switchMinIntervalSec,
                 (mask & 0x800) != 0 ? 60L : quietAfterSwitchSec);
      }

      public final boolean getEnabled() {
         return this.enabled;
      }

      public final int getVersion() {
         return this.version;
      }

      public final int getStallSeconds() {
         return this.stallSeconds;
      }

      public final int getStallSecondsBg() {
         return this.stallSecondsBg;
      }

      public final int getMinNewConns() {
         return this.minNewConns;
      }

      public final long getPathChangeGraceMs() {
         return this.pathChangeGraceMs;
      }

      public final int getMaxRebuildsPerMin() {
         return this.maxRebuildsPerMin;
      }

      public final List getCooldownLadderSec() {
         return this.cooldownLadderSec;
      }

      public final long getPollMs() {
         return this.pollMs;
      }

      public final int getRebuildsBeforeSwitch() {
         return this.rebuildsBeforeSwitch;
      }

      public final long getSwitchMinIntervalSec() {
         return this.switchMinIntervalSec;
      }

      public final long getQuietAfterSwitchSec() {
         return this.quietAfterSwitchSec;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (!(o instanceof Config)) {
            return false;
         }
         Config other = (Config)o;
         if (this.enabled != other.enabled) {
            return false;
         }
         if (this.version != other.version) {
            return false;
         }
         if (this.stallSeconds != other.stallSeconds) {
            return false;
         }
         if (this.stallSecondsBg != other.stallSecondsBg) {
            return false;
         }
         if (this.minNewConns != other.minNewConns) {
            return false;
         }
         if (this.pathChangeGraceMs != other.pathChangeGraceMs) {
            return false;
         }
         if (this.maxRebuildsPerMin != other.maxRebuildsPerMin) {
            return false;
         }
         // The ladder is compared by list contents, so a parsed ladder and a default ladder with
         // equal values match.
         if (!Intrinsics.areEqual(this.cooldownLadderSec, other.cooldownLadderSec)) {
            return false;
         }
         if (this.pollMs != other.pollMs) {
            return false;
         }
         if (this.rebuildsBeforeSwitch != other.rebuildsBeforeSwitch) {
            return false;
         }
         if (this.switchMinIntervalSec != other.switchMinIntervalSec) {
            return false;
         }
         return this.quietAfterSwitchSec == other.quietAfterSwitchSec;
      }

      @Override
      public int hashCode() {
         return ((((((((((Boolean.hashCode(this.enabled) * 31 + Integer.hashCode(this.version)) * 31 + Integer.hashCode(this.stallSeconds)) * 31
                 + Integer.hashCode(this.stallSecondsBg)) * 31 + Integer.hashCode(this.minNewConns)) * 31 + Long.hashCode(this.pathChangeGraceMs)) * 31
                 + Integer.hashCode(this.maxRebuildsPerMin)) * 31 + this.cooldownLadderSec.hashCode()) * 31 + Long.hashCode(this.pollMs)) * 31 + Integer.hashCode(this.rebuildsBeforeSwitch))
                 * 31 + Long.hashCode(this.switchMinIntervalSec)) * 31 + Long.hashCode(this.quietAfterSwitchSec);
      }

      @Override
      public String toString() {
         return "Config(enabled=" + this.enabled + ", version=" + this.version + ", stallSeconds=" + this.stallSeconds + ", stallSecondsBg=" + this.stallSecondsBg
                 + ", minNewConns=" + this.minNewConns + ", pathChangeGraceMs=" + this.pathChangeGraceMs + ", maxRebuildsPerMin=" + this.maxRebuildsPerMin
                 + ", cooldownLadderSec=" + this.cooldownLadderSec + ", pollMs=" + this.pollMs + ", rebuildsBeforeSwitch=" + this.rebuildsBeforeSwitch
                 + ", switchMinIntervalSec=" + this.switchMinIntervalSec + ", quietAfterSwitchSec=" + this.quietAfterSwitchSec + ")";
      }

      public static final class Parser {
         private Parser() {
         }

         /**
          * Any text that JSONObject rejects, including null (read as an empty string), yields the
          * full default Config. Missing keys take the defaults, and numeric fields are then
          * clamped, e.g. stall_seconds 1 becomes 3 and 500 becomes 120; enabled and version are
          * taken as given.
          */
         public final com.wellenex.app.bg.StallRecoveryPolicy.Config parse(String json) {
            com.wellenex.app.bg.StallRecoveryPolicy.Config defaults = new com.wellenex.app.bg.StallRecoveryPolicy.Config(false, 0, 0, 0, 0, 0L, 0, (List)null, 0L, 0, 0L, 0L, 4095, (DefaultConstructorMarker)null);

            JSONObject root;
            try {
               root = new JSONObject(json != null ? json : "");
            } catch (Throwable error) {
               root = null;
            }

            if (root == null) {
               return defaults;
            } else {
               // Ladder entries that are zero or negative are dropped, and so are elements optInt
               // cannot read as a number, which come back as 0; [10, 0, -5, 40] gives [10, 40].
               // Entries are neither clamped nor sorted, and an empty result falls back to the
               // default ladder.
               List parsedLadder = new ArrayList();
               JSONArray ladderArr = root.optJSONArray("cooldown_ladder_sec");
               if (ladderArr != null) {
                  int length = ladderArr.length();

                  for(int i = 0; i < length; ++i) {
                     Integer value = ladderArr.optInt(i);
                     if (value <= 0) {
                        value = null;
                     }

                     if (value != null) {
                        parsedLadder.add(value);
                     }
                  }
               }

               boolean enabled = root.optBoolean("enabled", defaults.getEnabled());
               int version = root.optInt("version", defaults.getVersion());
               int stallSeconds = RangesKt.coerceIn(root.optInt("stall_seconds", defaults.getStallSeconds()), 3, 120);
               int stallSecondsBg = RangesKt.coerceIn(root.optInt("stall_seconds_bg", defaults.getStallSecondsBg()), 3, 300);
               int minNewConns = RangesKt.coerceIn(root.optInt("min_new_conns", defaults.getMinNewConns()), 1, 100);
               long pathChangeGraceMs = RangesKt.coerceIn(root.optLong("path_change_grace_ms", defaults.getPathChangeGraceMs()), 0L, 60000L);
               int maxRebuildsPerMin = RangesKt.coerceIn(root.optInt("max_rebuilds_per_min", defaults.getMaxRebuildsPerMin()), 1, 20);
               List cooldownLadderSec = parsedLadder.isEmpty() ? defaults.getCooldownLadderSec() : parsedLadder;
               long pollMs = RangesKt.coerceIn(root.optLong("poll_ms", defaults.getPollMs()), 500L, 30000L);
               int rebuildsBeforeSwitch = RangesKt.coerceIn(root.optInt("rebuilds_before_switch", defaults.getRebuildsBeforeSwitch()), 1, 10);
               long switchMinIntervalSec = RangesKt.coerceIn(root.optLong("switch_min_interval_sec", defaults.getSwitchMinIntervalSec()), 30L, 3600L);
               long quietAfterSwitchSec = RangesKt.coerceIn(root.optLong("quiet_after_switch_sec", defaults.getQuietAfterSwitchSec()), 5L, 600L);
               return new com.wellenex.app.bg.StallRecoveryPolicy.Config(enabled, version, stallSeconds, stallSecondsBg, minNewConns, pathChangeGraceMs, maxRebuildsPerMin, cooldownLadderSec, pollMs, rebuildsBeforeSwitch, switchMinIntervalSec, quietAfterSwitchSec);
            }
         }
      }
   }

   /**
    * Counters read at one poll. decide uses downBytes, openStreams and connIds, while upBytes only
    * takes part in equals, hashCode and toString.
    */
   public static final class Snapshot {
      private final long downBytes;
      private final long upBytes;
      private final int openStreams;
      private final Set connIds;

      public Snapshot(long downBytes, long upBytes, int openStreams, Set connIds) {
         Intrinsics.checkNotNullParameter(connIds, "connIds");
         this.downBytes = downBytes;
         this.upBytes = upBytes;
         this.openStreams = openStreams;
         this.connIds = connIds;
      }

      public final Set getConnIds() {
         return this.connIds;
      }

      public final long getDownBytes() {
         return this.downBytes;
      }

      public final int getOpenStreams() {
         return this.openStreams;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (!(o instanceof Snapshot)) {
            return false;
         } else {
            Snapshot other = (Snapshot)o;
            if (this.downBytes != other.downBytes) {
               return false;
            } else if (this.upBytes != other.upBytes) {
               return false;
            } else if (this.openStreams != other.openStreams) {
               return false;
            } else {
               return Intrinsics.areEqual(this.connIds, other.connIds);
            }
         }
      }

      @Override
      public int hashCode() {
         int result = Long.hashCode(this.downBytes);
         result = result * 31 + Long.hashCode(this.upBytes);
         result = result * 31 + Integer.hashCode(this.openStreams);
         return result * 31 + this.connIds.hashCode();
      }

      @Override
      public String toString() {
         return "Snapshot(downBytes=" + this.downBytes + ", upBytes=" + this.upBytes + ", openStreams=" + this.openStreams + ", connIds=" + this.connIds + ")";
      }
   }

   /**
    * Mutable per-session memory for decide, markSwitched and resetLadder, changed in place, so the
    * same instance has to be passed on every poll of a session. lastDownBytes starts at -1 so the
    * first poll only sets a baseline. rebuildTimes is edited through its getter rather than
    * replaced, and setConnIds stores the given set reference.
    */
   public static final class State {
      private long nextAllowedMs;
      private int ladderIndex;
      private long lastDownBytes = -1L;
      private long lastPollMs;
      private long lastSwitchMs;
      private int newConns;
      private long quietUntilMs;
      private int rebuildCount;
      private Set connIds = SetsKt.emptySet();
      private List rebuildTimes = new ArrayList();

      public final long getNextAllowedMs() {
         return this.nextAllowedMs;
      }

      public final void setNextAllowedMs(long nextAllowedMs) {
         this.nextAllowedMs = nextAllowedMs;
      }

      public final int getLadderIndex() {
         return this.ladderIndex;
      }

      public final void setLadderIndex(int ladderIndex) {
         this.ladderIndex = ladderIndex;
      }

      public final long getLastDownBytes() {
         return this.lastDownBytes;
      }

      public final void setLastDownBytes(long lastDownBytes) {
         this.lastDownBytes = lastDownBytes;
      }

      public final long getLastPollMs() {
         return this.lastPollMs;
      }

      public final void setLastPollMs(long lastPollMs) {
         this.lastPollMs = lastPollMs;
      }

      public final long getLastSwitchMs() {
         return this.lastSwitchMs;
      }

      public final void setLastSwitchMs(long lastSwitchMs) {
         this.lastSwitchMs = lastSwitchMs;
      }

      public final int getNewConns() {
         return this.newConns;
      }

      public final void setNewConns(int newConns) {
         this.newConns = newConns;
      }

      public final long getQuietUntilMs() {
         return this.quietUntilMs;
      }

      public final void setQuietUntilMs(long quietUntilMs) {
         this.quietUntilMs = quietUntilMs;
      }

      public final int getRebuildCount() {
         return this.rebuildCount;
      }

      public final void setRebuildCount(int rebuildCount) {
         this.rebuildCount = rebuildCount;
      }

      public final List getRebuildTimes() {
         return this.rebuildTimes;
      }

      public final Set getConnIds() {
         return this.connIds;
      }

      public final void setConnIds(Set connIds) {
         this.connIds = connIds;
      }
   }

   /**
    * Result of decide. The private constructor limits subclasses to the nested Idle, Rebuild and
    * SwitchMember, which reach it through the marker constructor.
    */
   public abstract static class Action {
      private Action() {
      }

      public Action(DefaultConstructorMarker marker) {
         this();
      }

      public static final class Idle extends com.wellenex.app.bg.StallRecoveryPolicy.Action {
         public static final com.wellenex.app.bg.StallRecoveryPolicy.Action.Idle INSTANCE = new com.wellenex.app.bg.StallRecoveryPolicy.Action.Idle();

         private Idle() {
            super((DefaultConstructorMarker)null);
         }
      }

      /**
       * Asks for a rebuild. index counts rebuilds since the last byte movement, switch or disabled
       * poll, starting at 1.
       */
      public static final class Rebuild extends com.wellenex.app.bg.StallRecoveryPolicy.Action {
         private final long stallMs;
         private final int streams;
         private final int newConns;
         private final int index;

         public Rebuild(long stallMs, int streams, int newConns, int index) {
            super((DefaultConstructorMarker)null);
            this.stallMs = stallMs;
            this.streams = streams;
            this.newConns = newConns;
            this.index = index;
         }

         public final int getIndex() {
            return this.index;
         }

         public final long getStallMs() {
            return this.stallMs;
         }

         public final int getStreams() {
            return this.streams;
         }

         public final int getNewConns() {
            return this.newConns;
         }

         @Override
         public boolean equals(Object o) {
            if (this == o) {
               return true;
            }
            if (!(o instanceof Rebuild)) {
               return false;
            }
            Rebuild other = (Rebuild)o;
            if (this.stallMs != other.stallMs) {
               return false;
            }
            if (this.streams != other.streams) {
               return false;
            }
            if (this.newConns != other.newConns) {
               return false;
            }
            return this.index == other.index;
         }

         @Override
         public int hashCode() {
            return ((Long.hashCode(this.stallMs) * 31 + Integer.hashCode(this.streams)) * 31 + Integer.hashCode(this.newConns)) * 31
                    + Integer.hashCode(this.index);
         }

         @Override
         public String toString() {
            return "Rebuild(stallMs=" + this.stallMs + ", streams=" + this.streams + ", newConns=" + this.newConns + ", index=" + this.index + ")";
         }
      }

      /**
       * Asks for a move to another member once the rebuild budget is used; it carries the same
       * stall figures as Rebuild, without an index.
       */
      public static final class SwitchMember extends com.wellenex.app.bg.StallRecoveryPolicy.Action {
         private final long stallMs;
         private final int streams;
         private final int newConns;

         public SwitchMember(long stallMs, int streams, int newConns) {
            super((DefaultConstructorMarker)null);
            this.stallMs = stallMs;
            this.streams = streams;
            this.newConns = newConns;
         }

         public final long getStallMs() {
            return this.stallMs;
         }

         public final int getStreams() {
            return this.streams;
         }

         public final int getNewConns() {
            return this.newConns;
         }

         @Override
         public boolean equals(Object o) {
            if (this == o) {
               return true;
            }
            if (!(o instanceof SwitchMember)) {
               return false;
            }
            SwitchMember other = (SwitchMember)o;
            if (this.stallMs != other.stallMs) {
               return false;
            }
            if (this.streams != other.streams) {
               return false;
            }
            return this.newConns == other.newConns;
         }

         @Override
         public int hashCode() {
            return (Long.hashCode(this.stallMs) * 31 + Integer.hashCode(this.streams)) * 31 + Integer.hashCode(this.newConns);
         }

         @Override
         public String toString() {
            return "SwitchMember(stallMs=" + this.stallMs + ", streams=" + this.streams + ", newConns=" + this.newConns + ")";
         }
      }
   }
}
