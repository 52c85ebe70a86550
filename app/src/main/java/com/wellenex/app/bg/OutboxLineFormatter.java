/*
 * Turns one JSONObject into its compact toString text. EventOutbox passes the shared INSTANCE to
 * joinToString as the per-event transform when writing the outbox file.
 */
package com.wellenex.app.bg;

import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

final class OutboxLineFormatter extends Lambda implements kotlin.jvm.functions.Function1 {
    public static final OutboxLineFormatter INSTANCE = new OutboxLineFormatter();

    OutboxLineFormatter() {
        super(1);
    }

    public final CharSequence toLine(JSONObject event) {
        return event.toString();
    }

    @Override
    public Object invoke(Object event) {
        return toLine((JSONObject) event);
    }
}
