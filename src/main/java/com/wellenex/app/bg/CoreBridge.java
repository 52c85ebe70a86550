package com.wellenex.app.bg;

import a3.k_2;

import z2.a_2;
import z2.l_2;
import z2.p_2;

/**
 * Holds the callbacks passed in at construction and exposes them through getters. It adds no logic
 * of its own. Every callback is checked for null on construction, so each getter returns a
 * non-null value.
 */
public final class CoreBridge {
    private final a_2 cfg;
    private final p_2 clashJson;
    private final p_2 clashSelect;
    private final l_2 groupMembers;
    private final l_2 redialActive;
    private final p_2 memberRtt;
    private final l_2 setActiveMember;
    private final l_2 ruDiscriminator;
    private final l_2 memberHost;
    private final a_2 netChangeStamp;
    private final a_2 wakeStamp;
    private final p_2 sendEvent;
    private final p_2 setStandbyTelemetry;

    /**
     * All thirteen arguments are required, and any null fails immediately.
     */
    public CoreBridge(p_2 clashJson, l_2 groupMembers, p_2 clashSelect, l_2 redialActive, p_2 memberRtt, l_2 setActiveMember, l_2 ruDiscriminator, l_2 memberHost, a_2 netChangeStamp, a_2 wakeStamp, a_2 cfg, p_2 sendEvent, p_2 setStandbyTelemetry) {
        k_2.e(clashJson, "clashJson");
        k_2.e(groupMembers, "groupMembers");
        k_2.e(clashSelect, "clashSelect");
        k_2.e(redialActive, "redialActive");
        k_2.e(memberRtt, "memberRtt");
        k_2.e(setActiveMember, "setActiveMember");
        k_2.e(ruDiscriminator, "ruDiscriminator");
        k_2.e(memberHost, "memberHost");
        k_2.e(netChangeStamp, "netChangeStamp");
        k_2.e(wakeStamp, "wakeStamp");
        k_2.e(cfg, "cfg");
        k_2.e(sendEvent, "sendEvent");
        k_2.e(setStandbyTelemetry, "setStandbyTelemetry");
        this.clashJson = clashJson;
        this.groupMembers = groupMembers;
        this.clashSelect = clashSelect;
        this.redialActive = redialActive;
        this.memberRtt = memberRtt;
        this.setActiveMember = setActiveMember;
        this.ruDiscriminator = ruDiscriminator;
        this.memberHost = memberHost;
        this.netChangeStamp = netChangeStamp;
        this.wakeStamp = wakeStamp;
        this.cfg = cfg;
        this.sendEvent = sendEvent;
        this.setStandbyTelemetry = setStandbyTelemetry;
    }

    public final a_2 getCfg() {
        return this.cfg;
    }

    public final p_2 getClashJson() {
        return this.clashJson;
    }

    public final p_2 getClashSelect() {
        return this.clashSelect;
    }

    public final l_2 getGroupMembers() {
        return this.groupMembers;
    }

    public final l_2 getRedialActive() {
        return this.redialActive;
    }

    public final p_2 getMemberRtt() {
        return this.memberRtt;
    }

    public final l_2 getSetActiveMember() {
        return this.setActiveMember;
    }

    public final l_2 getRuDiscriminator() {
        return this.ruDiscriminator;
    }

    public final l_2 getMemberHost() {
        return this.memberHost;
    }

    public final a_2 getNetChangeStamp() {
        return this.netChangeStamp;
    }

    public final a_2 getWakeStamp() {
        return this.wakeStamp;
    }

    public final p_2 getSendEvent() {
        return this.sendEvent;
    }

    public final p_2 getSetStandbyTelemetry() {
        return this.setStandbyTelemetry;
    }
}
