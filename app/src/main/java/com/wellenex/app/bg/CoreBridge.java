/*
 * Bundles thirteen callbacks into one holder whose references cannot change after construction.
 * The constructor rejects a null for any of them and stores each in a final field, and each getter
 * returns the stored reference. The callbacks are raw Kotlin function objects taking zero, one or
 * two arguments, so their argument and return types are not checked here and results of invoke
 * come back as Object for the caller to cast. No callback is invoked inside the class; whoever
 * receives the holder decides when and in what order to call them.
 */
package com.wellenex.app.bg;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CoreBridge {
    /**
     * Function0 fields are called with invoke() and no arguments, Function1 fields with one
     * argument and Function2 fields with two.
     */
    private final Function0 cfg;
    private final Function2 clashJson;
    private final Function2 clashSelect;
    private final Function1 groupMembers;
    private final Function1 redialActive;
    private final Function2 memberRtt;
    private final Function1 setActiveMember;
    private final Function1 ruDiscriminator;
    private final Function1 memberHost;
    private final Function0 netChangeStamp;
    private final Function0 wakeStamp;
    private final Function2 sendEvent;
    private final Function2 setStandbyTelemetry;

    /**
     * The parameter order differs from the field order: cfg comes eleventh, after wakeStamp, and
     * clashSelect comes third, after groupMembers. Positional callers must follow this signature,
     * not the field list, or callbacks of the same arity will be silently swapped.
     */
    public CoreBridge(Function2 clashJson, Function1 groupMembers, Function2 clashSelect, Function1 redialActive, Function2 memberRtt, Function1 setActiveMember, Function1 ruDiscriminator, Function1 memberHost, Function0 netChangeStamp, Function0 wakeStamp, Function0 cfg, Function2 sendEvent, Function2 setStandbyTelemetry) {
        // Every parameter is checked before any field is assigned, so a null callback fails
        // construction with an exception naming that parameter and no partly filled instance is
        // created.
        Intrinsics.checkNotNullParameter(clashJson, "clashJson");
        Intrinsics.checkNotNullParameter(groupMembers, "groupMembers");
        Intrinsics.checkNotNullParameter(clashSelect, "clashSelect");
        Intrinsics.checkNotNullParameter(redialActive, "redialActive");
        Intrinsics.checkNotNullParameter(memberRtt, "memberRtt");
        Intrinsics.checkNotNullParameter(setActiveMember, "setActiveMember");
        Intrinsics.checkNotNullParameter(ruDiscriminator, "ruDiscriminator");
        Intrinsics.checkNotNullParameter(memberHost, "memberHost");
        Intrinsics.checkNotNullParameter(netChangeStamp, "netChangeStamp");
        Intrinsics.checkNotNullParameter(wakeStamp, "wakeStamp");
        Intrinsics.checkNotNullParameter(cfg, "cfg");
        Intrinsics.checkNotNullParameter(sendEvent, "sendEvent");
        Intrinsics.checkNotNullParameter(setStandbyTelemetry, "setStandbyTelemetry");
        // The fields are final and set only here, so the bridge cannot be rewired later; a
        // different set of callbacks needs a new instance.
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

    /**
     * Each getter hands back the same function object that was passed in, without wrapping it.
     */
    public final Function0 getCfg() {
        return this.cfg;
    }

    public final Function2 getClashJson() {
        return this.clashJson;
    }

    public final Function2 getClashSelect() {
        return this.clashSelect;
    }

    public final Function1 getGroupMembers() {
        return this.groupMembers;
    }

    public final Function1 getRedialActive() {
        return this.redialActive;
    }

    public final Function2 getMemberRtt() {
        return this.memberRtt;
    }

    public final Function1 getSetActiveMember() {
        return this.setActiveMember;
    }

    public final Function1 getRuDiscriminator() {
        return this.ruDiscriminator;
    }

    public final Function1 getMemberHost() {
        return this.memberHost;
    }

    public final Function0 getNetChangeStamp() {
        return this.netChangeStamp;
    }

    public final Function0 getWakeStamp() {
        return this.wakeStamp;
    }

    public final Function2 getSendEvent() {
        return this.sendEvent;
    }

    public final Function2 getSetStandbyTelemetry() {
        return this.setStandbyTelemetry;
    }
}
