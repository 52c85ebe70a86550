package com.wellenex.app.bg;

import a3.k_2;
import a3.l_2;

import org.json.JSONObject;

/**
 * Turns one queued event into one line of the JSON-lines outbox file.
 */
final class OutboxLineFormatter extends l_2 implements z2.l_2 {
    public static final OutboxLineFormatter INSTANCE = new OutboxLineFormatter();

    OutboxLineFormatter() {
        super(1);
    }

    /**
     * Produces a single line per event, joined with "\n" when the outbox is written.
     */
    public final CharSequence toLine(JSONObject it) {
        k_2.e(it, "it");
        String string = it.toString();
        k_2.d(string, "toString(...)");
        return string;
    }

    @Override
    public Object invoke(Object p1) {
        return toLine((JSONObject) p1);
    }
}
