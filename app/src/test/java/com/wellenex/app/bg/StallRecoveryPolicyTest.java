/*
 * Tests StallRecoveryPolicy.decide, which turns a config, a mutable State, a traffic Snapshot, the
 * current time, a foreground flag and the last path-change time into Idle, Rebuild or
 * SwitchMember. It also covers markSwitched, resetLadder and the clamping done by Config.parse.
 * Each test polls with an unchanged download total, so traffic stalls, and adds new connection ids
 * so new connections are seen. The first field of Rebuild and SwitchMember is the stall length in
 * ms, and the last field of Rebuild is the rebuild count.
 */
package com.wellenex.app.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.wellenex.app.bg.StallRecoveryPolicy.Action;
import com.wellenex.app.bg.StallRecoveryPolicy.Config;
import com.wellenex.app.bg.StallRecoveryPolicy.Snapshot;
import com.wellenex.app.bg.StallRecoveryPolicy.State;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** Java: from Kotlin, Config.Companion names no parser. */
public class StallRecoveryPolicyTest {

    /**
     * The policy is shared, while all state lives in st, which JUnit makes fresh for each test
     * method.
     */
    private static final StallRecoveryPolicy P = StallRecoveryPolicy.INSTANCE;
    private static final Action IDLE = Action.Idle.INSTANCE;
    /** Far from 0, so the first switch is never held back by the switch interval. */
    private static final long T = 10_000_000L;
    private final State st = new State();
    /** Download total the next poll reports. */
    private long down = 100;
    /**
     * Default config, enabled; a test may swap it before polling.
     */
    private Config c = cfg("");

    /** Defaults (stall 8 s, 16 s in background, grace 5 s, 3 rebuilds a minute, ladder 5/15/30 s,
     *  2 rebuilds before a switch, 600 s between switches, 60 s quiet), enabled. */
    private static Config cfg(String changes) {
        // changes must start with a comma, so that cfg(",\"x\":1") gives {"enabled":true,"x":1}.
        return Config.Companion.parse("{\"enabled\":true" + changes + "}");
    }

    private Action poll(long at, int streams, boolean fg, long pathChange, String... ids) {
        // Upload is always 0, and the connection ids are the ones this poll reports as open.
        Snapshot s = new Snapshot(down, 0, streams, new HashSet<>(Arrays.asList(ids)));
        return P.decide(c, st, s, at, fg, pathChange);
    }

    /** Two open streams, foreground, no recent path change. */
    private Action poll(long at, String... ids) {
        return poll(at, 2, true, 0, ids);
    }

    @Test public void stallRebuildsThenSwitchesThenKeepsQuiet() {
        // The first poll only records the baseline. From T+1_000, b is a new connection with no
        // progress, the first Rebuild comes 8 s after T, the stall timer restarts after each
        // action, and two rebuilds lead to a switch at T+24_000.
        assertSame(IDLE, poll(T, "a"));
        assertSame(IDLE, poll(T + 1_000, "a", "b"));
        assertEquals(new Action.Rebuild(8_000, 2, 1, 1), poll(T + 8_000, "a", "b"));
        assertEquals(new Action.Rebuild(8_000, 2, 1, 2), poll(T + 16_000, "a", "b"));
        assertEquals(new Action.SwitchMember(8_000, 2, 1), poll(T + 24_000, "a", "b"));
        P.markSwitched(c, st, T + 24_000);
        // After markSwitched, decide stays idle for the 60 s quiet time, so it is still idle at
        // T+83_999 and rebuilds at T+84_000, with the stall counted from the switch as 60_000 ms.
        assertSame(IDLE, poll(T + 83_999, "a", "b", "c"));
        // counters start over after the switch; the earlier rebuilds left the minute window
        assertEquals(new Action.Rebuild(60_000, 2, 1, 1), poll(T + 84_000, "a", "b", "c"));
    }

    @Test public void progressStartsANewStall() {
        poll(T, "a");
        assertEquals(new Action.Rebuild(8_000, 2, 1, 1), poll(T + 8_000, "a", "b"));
        // Download progress ends the stall and zeroes the rebuild count; the next stall counts
        // from T+9_000, so its 8 s end at T+17_000.
        down = 200;
        assertSame(IDLE, poll(T + 9_000, "a", "b"));
        assertEquals(0, st.getRebuildCount());
        poll(T + 10_000, "a", "b", "c");
        assertEquals(new Action.Rebuild(8_000, 2, 1, 1), poll(T + 17_000, "a", "b", "c"));
    }

    @Test public void noActionWithoutNewConnectionsOpenStreamsOrWhenDisabled() {
        poll(T, "a");
        // Without a new connection there is no action, even after 60 s.
        assertSame(IDLE, poll(T + 60_000, "a"));
        // Zero open streams also give no action.
        assertSame(IDLE, poll(T + 61_000, 0, true, 0, "a", "b"));
        // An empty config is disabled, and then not even new connections are counted.
        c = Config.Companion.parse("{}");
        assertSame(IDLE, poll(T + 120_000, "a", "b", "c"));
        assertEquals(0, st.getNewConns());
    }

    @Test public void backgroundWaitsLongerAndAPathChangeGivesGrace() {
        poll(T, "a");
        // In the background the threshold is 16 s, so 8 s is not enough.
        assertSame(IDLE, poll(T + 8_000, 2, false, 0, "a", "b"));
        // A path change within the 5_000 ms grace holds the action back: 16_000 - 11_001 = 4_999
        // ms is too recent, while exactly 5_000 ms lets the Rebuild through.
        assertSame(IDLE, poll(T + 16_000, 2, false, T + 11_001, "a", "b"));
        assertEquals(new Action.Rebuild(16_000, 2, 1, 1), poll(T + 16_000, 2, false, T + 11_000, "a", "b"));
    }

    @Test public void tooManyRebuildsClimbTheCooldownLadderUntilTheMinutePasses() {
        // One rebuild a minute and one rebuild before a switch, so the ladder steps of 5, 15 and
        // 30 s come into play.
        c = cfg(",\"max_rebuilds_per_min\":1,\"rebuilds_before_switch\":1");
        poll(T, "a");
        assertEquals(new Action.Rebuild(8_000, 2, 1, 1), poll(T + 8_000, "a", "b"));
        // The minute's one rebuild is spent, so this poll sets a 5 s wait from T+16_000 to
        // T+21_000 and moves to the next step.
        assertSame(IDLE, poll(T + 16_000, "a", "b"));
        assertEquals(T + 21_000, st.getNextAllowedMs());
        assertSame(IDLE, poll(T + 20_999, "a", "b"));
        assertEquals(1, st.getLadderIndex());
        assertSame(IDLE, poll(T + 21_000, "a", "b"));
        // Each poll that reaches nextAllowed while the budget is still spent climbs one step:
        // T+21_000 plus 15 s gives T+36_000, then plus 30 s gives T+66_000, and the index stays on
        // the last step.
        assertEquals(T + 36_000, st.getNextAllowedMs());
        assertSame(IDLE, poll(T + 36_000, "a", "b"));
        assertEquals(T + 66_000, st.getNextAllowedMs());
        assertEquals(2, st.getLadderIndex());
        P.resetLadder(st, T + 70_000);
        assertEquals(2, st.getLadderIndex());
        // the rebuild left the minute window: no backoff, and the rebuild budget is spent
        assertEquals(new Action.SwitchMember(62_000, 2, 1), poll(T + 70_000, "a", "b"));
        P.resetLadder(st, T + 66_000);
        assertEquals(2, st.getLadderIndex());
        // The same call that left the index at 2 before the switch poll now resets it to 0; the
        // decision made at T+70_000 is all that changed in between.
        P.resetLadder(st, T + 70_000);
        assertEquals(0, st.getLadderIndex());
    }

    @Test public void switchesKeepTheirMinimumInterval() {
        c = cfg(",\"rebuilds_before_switch\":1");
        poll(T, "a");
        poll(T + 8_000, "a", "b");
        assertEquals(new Action.SwitchMember(8_000, 2, 1), poll(T + 16_000, "a", "b"));
        P.markSwitched(c, st, T + 16_000);
        // After the 60 s quiet a Rebuild is allowed, but the next switch must wait 600 s from
        // T+16_000, until T+616_000; in between, decide stays idle rather than rebuilding again,
        // and the stall from T+76_000 reaches 540_000 ms.
        assertEquals(new Action.Rebuild(60_000, 2, 1, 1), poll(T + 76_000, "a", "b", "c"));
        assertSame(IDLE, poll(T + 615_999, "a", "b", "c"));
        assertEquals(new Action.SwitchMember(540_000, 2, 1), poll(T + 616_000, "a", "b", "c"));
    }

    @Test public void parserClampsAndFallsBackToDefaults() {
        // Field order: enabled, version, stall 8 s, background stall 16 s, min new connections 1,
        // grace 5_000 ms, 3 rebuilds a minute, ladder, poll 2_000 ms, 2 rebuilds before a switch,
        // 600 s between switches, and 60 s quiet.
        Config defaults = new Config(false, 0, 8, 16, 1, 5_000, 3, Arrays.asList(5, 15, 30), 2_000, 2, 600, 60);
        assertEquals(defaults, Config.Companion.parse(null));
        assertEquals(defaults, Config.Companion.parse("not json"));
        // A ladder with no positive entries falls back to the default ladder.
        assertEquals(defaults, Config.Companion.parse("{\"cooldown_ladder_sec\":[0,-4]}"));
        // Out-of-range values are clamped: stall 1 goes to 3, background stall 999 to 300, new
        // connections 0 to 1, grace -5 to 0, rebuilds 50 to 20, poll 100 to 500, rebuilds before a
        // switch 0 to 1, the interval 99999 to 3_600, and quiet 1 to 5; the ladder keeps only its
        // positive numbers, 7 and 9.
        assertEquals(new Config(true, 4, 3, 300, 1, 0, 20, Arrays.asList(7, 9), 500, 1, 3_600, 5),
                Config.Companion.parse("{\"enabled\":true,\"version\":4,\"stall_seconds\":1,\"stall_seconds_bg\":999,"
                        + "\"min_new_conns\":0,\"path_change_grace_ms\":-5,\"max_rebuilds_per_min\":50,"
                        + "\"cooldown_ladder_sec\":[7,0,-1,\"x\",9],\"poll_ms\":100,\"rebuilds_before_switch\":0,"
                        + "\"switch_min_interval_sec\":99999,\"quiet_after_switch_sec\":1}"));
        // A stall of 500 s is clamped to 120.
        assertEquals(120, Config.Companion.parse("{\"stall_seconds\":500}").getStallSeconds());
    }
}
