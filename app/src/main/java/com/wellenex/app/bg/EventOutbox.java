/*
 * Persists telemetry events as one JSON object per line in a private file and replays them through
 * a caller-supplied sender. enqueue stamps an event with an id and a queue time and appends it.
 * flush repeatedly prunes expired entries and sends the oldest one outside the lock; depending on
 * the returned status it then removes the event, counts a failed try, or stops. Every
 * read-modify-write of the file runs under one static lock shared by all instances. isQueueable
 * reports whether an event name is listed or carries the crash prefix; enqueue itself does not
 * check it.
 */
package com.wellenex.app.bg;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/** Queues telemetry events that could not be sent and flushes them later. Keeps at most 60 events, each for at most 72h. */
public final class EventOutbox {
    public static final Companion Companion = new Companion(null);
    private static final Object lock = new Object();
    private static final Set<String> knownEvents = SetsKt.setOf(new String[]{
            "first_open", "provision_ok", "provision_fail", "onboard",
            "connect_start", "connect_fail", "config_refresh_fail",
            "tunnel_stop", "core_down", "core_up", "cell_dead"});
    private final File outboxFile;

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final boolean isQueueable(String event) {
            Intrinsics.checkNotNullParameter(event, "event");
            // The prefix match is case-sensitive, so "crash_anr" is queueable but "Crash_anr" is
            // not.
            return EventOutbox.getKnownEvents().contains(event) || StringsKt.startsWith(event, "crash_", false);
        }
    }

    /** Companion.isQueueable, for Kotlin callers (which see the nested class, not the field). */
    public static boolean isQueueable(String event) {
        return Companion.isQueueable(event);
    }

    public EventOutbox(Context ctx) {
        // Instances built from contexts with the same files directory share this one file, and the
        // static lock keeps their updates serialized.
        this.outboxFile = new File(ctx.getFilesDir(), "event-outbox.jsonl");
    }

    public static final Set<String> getKnownEvents() {
        return knownEvents;
    }

    /**
     * A missing file or any read failure yields an empty list. Lines that fail to parse are
     * dropped here, and the next write removes them from the file permanently.
     */
    private final List<JSONObject> readOutbox() {
        try {
            if (!this.outboxFile.exists()) {
                return CollectionsKt.emptyList();
            }
            Iterable fileLines = FilesKt.readLines(this.outboxFile, Charsets.UTF_8);
            List list = new ArrayList();
            Iterator it = fileLines.iterator();
            while (it.hasNext()) {
                String line = (String) it.next();
                JSONObject parsed;
                // lines that are not valid JSON are skipped
                try {
                    parsed = new JSONObject(line);
                } catch (Throwable th) {
                    parsed = null;
                }
                if (parsed != null) {
                    list.add(parsed);
                }
            }
            return list;
        } catch (Throwable th) {
            return CollectionsKt.emptyList();
        }
    }

    private final void writeOutbox(List<JSONObject> list) {
        try {
            // An empty list deletes the file instead of writing an empty one, and readOutbox
            // treats the missing file as an empty queue.
            if (list.isEmpty()) {
                this.outboxFile.delete();
                return;
            }
            // written to a temporary file first, then renamed over the outbox
            File tmp = new File(this.outboxFile.getPath() + ".tmp");
            // JSONObject.toString produces compact output with control characters inside strings
            // escaped, so each event stays on exactly one line.
            FilesKt.writeText(tmp, CollectionsKt.joinToString(list, "\n", "", "", -1, "...", OutboxLineFormatter.INSTANCE), Charsets.UTF_8);
            // If writing is interrupted, only the temporary file is affected and the previous
            // outbox file stays in place.
            tmp.renameTo(this.outboxFile);
        } catch (Throwable ignored) {
        }
    }

    public final void enqueue(JSONObject body) throws JSONException {
        // An id the caller already set is kept, so re-enqueuing the same event keeps its identity.
        // The body object passed in is modified in place.
        if (!body.has("event_id")) {
            body.put("event_id", UUID.randomUUID().toString());
        }
        // queued_at is in seconds since the epoch and is always overwritten, so re-enqueuing
        // resets the event's age.
        body.put("queued_at", System.currentTimeMillis() / 1000);
        synchronized (lock) {
            // Example: with 60 events stored, adding a 61st and keeping the last 60 drops the
            // oldest line.
            writeOutbox(CollectionsKt.takeLast(CollectionsKt.plus(readOutbox(), body), 60));
        }
    }

    public final boolean flush(Function1<JSONObject, Integer> send, Function1<JSONObject, Unit> fill) {
        try {
            Intrinsics.checkNotNullParameter(send, "send");
            Intrinsics.checkNotNullParameter(fill, "fill");
            // At most 15 events are sent per call. Returning true means all 15 went through and
            // events still remain to be flushed.
            for (int i = 0; i < 15; i++) {
                long now = System.currentTimeMillis() / 1000;
                JSONObject head = null;
                // Only file access is locked; send and fill run outside the lock, so enqueue is
                // not blocked while an event is being sent.
                synchronized (lock) {
                    Iterable outbox = readOutbox();
                    Collection fresh = new ArrayList();
                    // events older than 72h are dropped
                    for (Object element : outbox) {
                        JSONObject entry = (JSONObject) element;
                        // A missing queued_at defaults to now, giving age 0, so such entries are
                        // kept. An entry 259200 seconds old is kept, and one 259201 seconds old is
                        // dropped.
                        if (now - entry.optLong("queued_at", now) <= 259200) {
                            fresh.add(element);
                        }
                    }
                    List list = (List) fresh;
                    // The pruned list is written back even if nothing is sent afterwards.
                    writeOutbox(list);
                    head = (JSONObject) CollectionsKt.firstOrNull(list);
                }
                if (head == null) {
                    return false;
                }
                JSONObject item = head;
                fill.invoke(item);
                long age = now - item.optLong("queued_at", now);
                // Example: queued_at 1000 and now 1090 give queued_sec 90. An age of 0 adds
                // neither field.
                if (age > 0) {
                    item.put("queued", true);
                    item.put("queued_sec", age);
                }
                // Example codes: 204 or 404 remove the event, while 401, 408, 429 or 503 count a
                // failed try and end the flush.
                int code = send.invoke(item);
                String eventId = item.optString("event_id");
                // success and non-retryable client errors remove the event; anything else stops the flush
                if ((200 <= code && code < 300)
                        || (400 <= code && code < 500 && code != 401 && code != 408 && code != 429)) {
                    synchronized (lock) {
                        Iterable outbox = readOutbox();
                        Collection remaining = new ArrayList();
                        for (Object element : outbox) {
                            JSONObject entry = (JSONObject) element;
                            // Removal matches on event_id, so every entry sharing that id is
                            // removed.
                            if (!Intrinsics.areEqual(entry.optString("event_id"), eventId)) {
                                remaining.add(element);
                            }
                        }
                        writeOutbox((List) remaining);
                    }
                } else {
                    // A status of zero or below leaves the event untouched without counting a try,
                    // and the flush still stops.
                    if (code > 0) {
                        synchronized (lock) {
                            Iterable outbox = readOutbox();
                            Collection kept = new ArrayList();
                            for (Object element : outbox) {
                                JSONObject entry = (JSONObject) element;
                                // an event is given up after 5 failed attempts
                                if (Intrinsics.areEqual(entry.optString("event_id"), eventId)) {
                                    int tries = entry.optInt("tries", 0) + 1;
                                    // JSONObject.put returns the same object, so the increased
                                    // count is stored in the element kept below. Example: a stored
                                    // tries of 4 becomes 5 and the event is discarded.
                                    entry = tries >= 5 ? null : entry.put("tries", tries);
                                }
                                if (entry != null) {
                                    kept.add(element);
                                }
                            }
                            writeOutbox((List) kept);
                        }
                    }
                    return false;
                }
            }
            synchronized (lock) {
                return !readOutbox().isEmpty();
            }
        } catch (Throwable th) {
            // sneakyThrow never returns; whatever was thrown, including a JSONException from put
            // or an exception raised by send or fill, reaches the caller unchanged.
            throw sneakyThrow(th);
        }
    }

    /** Rethrows checked exceptions such as JSONException without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // throwable is thrown as is.
        throw (T) thrown;
    }
}
