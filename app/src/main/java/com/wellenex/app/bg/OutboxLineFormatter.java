package com.wellenex.app.bg;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

/**
 * Turns one queued event into one line of the JSON-lines outbox file.
 */
final class OutboxLineFormatter extends Lambda implements kotlin.jvm.functions.Function1 {
    public static final OutboxLineFormatter INSTANCE = new OutboxLineFormatter();

    OutboxLineFormatter() {
        super(1);
    }

    /**
     * Produces a single line per event, joined with "\n" when the outbox is written.
     */
    public final CharSequence toLine(JSONObject it) {
        Intrinsics.checkNotNullParameter(it, "it");
        String string = it.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    @Override
    public Object invoke(Object p1) {
        return toLine((JSONObject) p1);
    }
}
