/*
 * Supplies the catalog of locations and protocols and sends a chosen location and protocol back
 * through SubscriptionApi. getCachedCatalog parses catalog JSON kept in AppPrefs. fetchCatalog
 * requests the current catalog under the stored subscription token, writes the body back into
 * AppPrefs and then parses it, so later cached reads see the last successful fetch. selectLocation
 * posts the chosen ids and turns the returned "stack" object into a Snapshot. Each public entry
 * point catches every Throwable and reports failure as a null result or a zero status instead of
 * throwing.
 */
package app.catalog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import app.prefs.AppPrefs;

/**
 * Holds no state of its own: everything it reads or writes is kept in AppPrefs, so the shared
 * INSTANCE can be used from any caller.
 */
public final class CatalogLoader {

    public static final CatalogLoader INSTANCE = new CatalogLoader();

    private CatalogLoader() {}

    /**
     * Maps catalog JSON onto Catalog without throwing on missing keys: absent arrays give empty
     * lists, non-object array entries are skipped, and absent strings come back from optString as
     * empty strings. Only building the JSONObject beforehand can throw, and every caller catches
     * that.
     */
    private Catalog parseCatalog(JSONObject json) {
        // A missing "auto" block is replaced by an empty object, so the title below takes its
        // fixed default instead of failing.
        JSONObject autoObj = json.optJSONObject("auto");
        if (autoObj == null) {
            autoObj = new JSONObject();
        }
        // Locations keep the order of the JSON array, minus entries that are not objects.
        List<Location> locations = new ArrayList<>();
        JSONArray locationArray = json.optJSONArray("locations");
        if (locationArray != null) {
            int length = locationArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = locationArray.optJSONObject(i);
                if (item != null) {
                    // Protocol keys are copied in array order; a location without a "protocols"
                    // array gets an empty list, not null.
                    List<String> itemProtocols = new ArrayList<>();
                    JSONArray itemProtocolArray = item.optJSONArray("protocols");
                    if (itemProtocolArray != null) {
                        int protocolCount = itemProtocolArray.length();
                        for (int j = 0; j < protocolCount; j++) {
                            itemProtocols.add(itemProtocolArray.optString(j));
                        }
                    }
                    String id = item.optString("id");
                    String title = item.optString("title");
                    String countryCode = item.optString("country_code");
                    // Optional numbers are kept only when positive: a missing probe_port or a
                    // value of 0 gives null, and an rtt_ms of -1 gives null. rtt_age_sec differs:
                    // any present key is kept, so an age of 0 stays 0. online is null when the key
                    // is missing or JSON null, which isOffline treats as not offline.
                    locations.add(new Location(id, title, countryCode, item.isNull("online") ? null : Boolean.valueOf(item.optBoolean("online")), itemProtocols, !StringsKt.isBlank(item.optString("probe_host")) ? item.optString("probe_host") : null, item.optInt("probe_port") > 0 ? Integer.valueOf(item.optInt("probe_port")) : null, item.optInt("rtt_ms") > 0 ? Integer.valueOf(item.optInt("rtt_ms")) : null, item.has("rtt_age_sec") ? Integer.valueOf(item.optInt("rtt_age_sec")) : null));
                }
            }
        }
        // Top-level protocol definitions, separate from the per-location key lists above.
        List<Proto> protocols = new ArrayList<>();
        JSONArray protocolArray = json.optJSONArray("protocols");
        if (protocolArray != null) {
            int length = protocolArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject protocolObj = protocolArray.optJSONObject(i);
                if (protocolObj != null) {
                    String key = protocolObj.optString("key");
                    String title = protocolObj.optString("title");
                    // subtitle and badge become null when blank, so a missing key and
                    // whitespace-only text both read as absent.
                    protocols.add(new Proto(key, title, StringsKt.isBlank(protocolObj.optString("subtitle")) ? null : protocolObj.optString("subtitle"), StringsKt.isBlank(protocolObj.optString("badge")) ? null : protocolObj.optString("badge")));
                }
            }
        }
        // Manual selection is off unless the JSON says otherwise.
        boolean manualAllowed = json.optBoolean("manual_allowed", false);
        String autoTitle = autoObj.optString("title");
        // A blank or missing title falls back to the fixed default label, so a Catalog built here
        // never has a null autoTitle, which Catalog.hashCode depends on.
        if (StringsKt.isBlank(autoTitle)) {
            autoTitle = null;
        }
        if (autoTitle == null) {
            autoTitle = "Автоматически";
        }
        String autoSubtitle = autoObj.optString("subtitle");
        // A blank subtitle becomes null.
        return new Catalog(manualAllowed, autoTitle, StringsKt.isBlank(autoSubtitle) ? null : autoSubtitle, locations, protocols);
    }

    /**
     * Touches only local storage, never the network, and returns whatever the last stored body
     * parses to.
     */
    public final Catalog getCachedCatalog(Context ctx) {
        // Any failure while reading or parsing yields no catalog
        try {
            String stackCatalogJson = AppPrefs.INSTANCE.getStackCatalogJson(ctx);
            // Nothing stored yet gives null without attempting a parse.
            return stackCatalogJson != null ? parseCatalog(new JSONObject(stackCatalogJson)) : null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Returns null when no subscription token is stored, when the status is outside 200..299, or
     * on any exception. Otherwise it returns the freshly parsed catalog.
     */
    public final Catalog fetchCatalog(Context ctx) {
        try {
            AppPrefs appPrefs = AppPrefs.INSTANCE;
            String subToken = appPrefs.getSubToken(ctx);
            if (subToken == null) {
                return null;
            }
            // The token goes into the request path, and the device id from AppPrefs is passed
            // alongside it.
            Pair<Integer, String> statusRaw = SubscriptionApi.INSTANCE.getStatusRaw("/stack/" + subToken, appPrefs.getDeviceId(ctx));
            int statusCode = statusRaw.component1();
            String body = statusRaw.component2();
            // Example: 200 and 204 pass; 304 and 404 return null and leave the cached JSON
            // untouched.
            if (200 > statusCode || statusCode >= 300) {
                return null;
            }
            // The body is stored before it is parsed, so a 2xx body that is not valid JSON is
            // still cached. getCachedCatalog then returns null until a later fetch stores parsable
            // JSON.
            appPrefs.setStackCatalogJson(ctx, body);
            return parseCatalog(new JSONObject(body));
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Returns the status code paired with the parsed snapshot. A status of 0 means either no token
     * was stored or something threw before the status could be returned.
     */
    public final Pair<Integer, Snapshot> selectLocation(Context ctx, String locationId, String protocolKey) {
        try {
            String subToken = AppPrefs.INSTANCE.getSubToken(ctx);
            if (subToken == null) {
                return new Pair<>(0, null);
            }
            // Null arguments are sent as explicit JSON nulls, so both keys are always present in
            // the request body.
            JSONObject request = new JSONObject().put("location", locationId == null ? JSONObject.NULL : locationId).put("protocol", protocolKey == null ? JSONObject.NULL : protocolKey);
            // The terminal codes are postUntilTerminal's default set.
            Pair<Integer, String> response = SubscriptionApi.INSTANCE.postUntilTerminal("/stack/" + subToken + "/select", request.toString());
            int statusCode = response.component1();
            String responseBody = response.component2();
            // An unparsable body still reports the status code, just without a snapshot
            JSONObject stack;
            try {
                // optJSONObject gives null when "stack" is missing or not an object, and parsing a
                // null yields a null snapshot while the status is still returned.
                stack = new JSONObject(responseBody).optJSONObject("stack");
            } catch (Throwable th) {
                stack = null;
            }
            return new Pair<>(statusCode, Snapshot.Companion.parse(stack));
        } catch (Throwable th) {
            return new Pair<>(0, null);
        }
    }

    /**
     * Immutable value holder. The lists are stored as passed in, without copying, so the caller
     * must not change them afterwards.
     */
    public static final class Catalog {
        private final boolean manualAllowed;
        private final String autoTitle;
        private final String autoSubtitle;
        private final List<Location> locations;
        private final List<Proto> protocols;

        public Catalog(boolean manualAllowed, String autoTitle, String autoSubtitle, List<Location> locations, List<Proto> protocols) {
            this.manualAllowed = manualAllowed;
            this.autoTitle = autoTitle;
            this.autoSubtitle = autoSubtitle;
            this.locations = locations;
            this.protocols = protocols;
        }

        public final String getAutoSubtitle() {
            return this.autoSubtitle;
        }

        public final String getAutoTitle() {
            return this.autoTitle;
        }

        public final List<Location> getLocations() {
            return this.locations;
        }

        public final boolean getManualAllowed() {
            return this.manualAllowed;
        }

        public final List<Proto> getProtocols() {
            return this.protocols;
        }

        /**
         * Compares every field; Intrinsics.areEqual treats two nulls as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Catalog)) {
                return false;
            }
            Catalog catalog = (Catalog) obj;
            return this.manualAllowed == catalog.manualAllowed && Intrinsics.areEqual(this.autoTitle, catalog.autoTitle) && Intrinsics.areEqual(this.autoSubtitle, catalog.autoSubtitle) && Intrinsics.areEqual(this.locations, catalog.locations) && Intrinsics.areEqual(this.protocols, catalog.protocols);
        }

        @Override
        public int hashCode() {
            // autoTitle is hashed without a null check, relying on parseCatalog's default title.
            int hashCode = (Boolean.hashCode(this.manualAllowed) * 31 + this.autoTitle.hashCode()) * 31;
            String subtitle = this.autoSubtitle;
            return ((hashCode + (subtitle == null ? 0 : subtitle.hashCode())) * 31 + this.locations.hashCode()) * 31 + this.protocols.hashCode();
        }

        @Override
        public String toString() {
            return "Catalog(manualAllowed=" + this.manualAllowed + ", autoTitle=" + this.autoTitle + ", autoSubtitle=" + this.autoSubtitle + ", locations=" + this.locations + ", protocols=" + this.protocols + ")";
        }
    }

    /**
     * One entry of the "locations" array. id, title and countryCode come from optString and are
     * therefore never null when parsed; the probe and timing fields may be null.
     */
    public static final class Location {
        private final String id;
        private final String title;
        private final String countryCode;
        private final Boolean online;
        private final List<String> protocols;
        private final String probeHost;
        private final Integer probePort;
        private final Integer rttMs;
        private final Integer rttAgeSec;

        public Location(String id, String title, String countryCode, Boolean online, List<String> protocols, String probeHost, Integer probePort, Integer rttMs, Integer rttAgeSec) {
            this.id = id;
            this.title = title;
            this.countryCode = countryCode;
            this.online = online;
            this.protocols = protocols;
            this.probeHost = probeHost;
            this.probePort = probePort;
            this.rttMs = rttMs;
            this.rttAgeSec = rttAgeSec;
        }

        public final String getCountryCode() {
            return this.countryCode;
        }

        // The RTT is only reported when positive and measured at most 900 seconds ago
        public final Integer getFreshRttMs() {
            Integer rtt = this.rttMs;
            if (rtt != null) {
                int value = rtt.intValue();
                boolean fresh = false;
                if (value > 0) {
                    Integer age = this.rttAgeSec;
                    // A missing age counts as 0 and so as fresh. Example: rttMs 45 with age 600
                    // returns 45, with age 901 returns null, and with no age returns 45.
                    if ((age != null ? age.intValue() : 0) <= 900) {
                        fresh = true;
                    }
                }
                if (fresh) {
                    return rtt;
                }
            }
            return null;
        }

        public final String getId() {
            return this.id;
        }

        public final String getProbeHost() {
            return this.probeHost;
        }

        public final Integer getProbePort() {
            return this.probePort;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Location)) {
                return false;
            }
            Location location = (Location) obj;
            return Intrinsics.areEqual(this.id, location.id) && Intrinsics.areEqual(this.title, location.title) && Intrinsics.areEqual(this.countryCode, location.countryCode) && Intrinsics.areEqual(this.online, location.online) && Intrinsics.areEqual(this.protocols, location.protocols) && Intrinsics.areEqual(this.probeHost, location.probeHost) && Intrinsics.areEqual(this.probePort, location.probePort) && Intrinsics.areEqual(this.rttMs, location.rttMs) && Intrinsics.areEqual(this.rttAgeSec, location.rttAgeSec);
        }

        public final List<String> getProtocols() {
            return this.protocols;
        }

        public final String getTitle() {
            return this.title;
        }

        // Only an explicit "online": false counts as offline; unknown status does not
        public final boolean isOffline() {
            return Intrinsics.areEqual(this.online, Boolean.FALSE);
        }

        @Override
        public int hashCode() {
            // id, title and countryCode are hashed without null checks; the nullable fields
            // contribute 0 when null.
            int hashCode = ((this.id.hashCode() * 31 + this.title.hashCode()) * 31 + this.countryCode.hashCode()) * 31;
            Boolean bool = this.online;
            int hashCode2 = ((hashCode + (bool == null ? 0 : bool.hashCode())) * 31 + this.protocols.hashCode()) * 31;
            String host = this.probeHost;
            int hashCode3 = (hashCode2 + (host == null ? 0 : host.hashCode())) * 31;
            Integer port = this.probePort;
            int hashCode4 = (hashCode3 + (port == null ? 0 : port.hashCode())) * 31;
            Integer rtt = this.rttMs;
            int hashCode5 = (hashCode4 + (rtt == null ? 0 : rtt.hashCode())) * 31;
            Integer age = this.rttAgeSec;
            return hashCode5 + (age != null ? age.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Location(id=" + this.id + ", title=" + this.title + ", countryCode=" + this.countryCode + ", online=" + this.online + ", protocols=" + this.protocols + ", probeHost=" + this.probeHost + ", probePort=" + this.probePort + ", rttMs=" + this.rttMs + ", rttAgeSec=" + this.rttAgeSec + ")";
        }
    }

    /**
     * One entry of the top-level "protocols" array. key and title are non-null when parsed, while
     * subtitle and badge may be null.
     */
    public static final class Proto {
        private final String key;
        private final String title;
        private final String subtitle;
        private final String badge;

        public Proto(String key, String title, String subtitle, String badge) {
            this.key = key;
            this.title = title;
            this.subtitle = subtitle;
            this.badge = badge;
        }

        public final String getBadge() {
            return this.badge;
        }

        public final String getKey() {
            return this.key;
        }

        public final String getSubtitle() {
            return this.subtitle;
        }

        public final String getTitle() {
            return this.title;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Proto)) {
                return false;
            }
            Proto proto = (Proto) obj;
            return Intrinsics.areEqual(this.key, proto.key) && Intrinsics.areEqual(this.title, proto.title) && Intrinsics.areEqual(this.subtitle, proto.subtitle) && Intrinsics.areEqual(this.badge, proto.badge);
        }

        @Override
        public int hashCode() {
            // key and title are hashed directly, relying on their non-null values from parsing.
            int hashCode = (this.key.hashCode() * 31 + this.title.hashCode()) * 31;
            String sub = this.subtitle;
            int hashCode2 = (hashCode + (sub == null ? 0 : sub.hashCode())) * 31;
            String badgeText = this.badge;
            return hashCode2 + (badgeText != null ? badgeText.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Proto(key=" + this.key + ", title=" + this.title + ", subtitle=" + this.subtitle + ", badge=" + this.badge + ")";
        }
    }

    /**
     * Server-side selection state parsed from a "stack" object. Both labels always hold text,
     * while the ids, country, reason and effective text may be null.
     */
    public static final class Snapshot {
        public static final Companion Companion = new Companion();
        private final boolean manualAllowed;
        private final String lockedReason;
        private final String locationId;
        private final String locationLabel;
        private final String locationCountry;
        private final boolean locationManual;
        private final boolean locationOnline;
        private final String protocolKey;
        private final String protocolLabel;
        private final String effective;

        public Snapshot(boolean manualAllowed, String lockedReason, String locationId, String locationLabel, String locationCountry, boolean locationManual, boolean locationOnline, String protocolKey, String protocolLabel, String effective) {
            this.manualAllowed = manualAllowed;
            this.lockedReason = lockedReason;
            this.locationId = locationId;
            this.locationLabel = locationLabel;
            this.locationCountry = locationCountry;
            this.locationManual = locationManual;
            this.locationOnline = locationOnline;
            this.protocolKey = protocolKey;
            this.protocolLabel = protocolLabel;
            this.effective = effective;
        }

        public final String getEffective() {
            return this.effective;
        }

        public final String getLocationCountry() {
            return this.locationCountry;
        }

        public final String getLocationId() {
            return this.locationId;
        }

        public final String getLocationLabel() {
            return this.locationLabel;
        }

        public final boolean getLocationManual() {
            return this.locationManual;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Snapshot)) {
                return false;
            }
            Snapshot snapshot = (Snapshot) obj;
            return this.manualAllowed == snapshot.manualAllowed && Intrinsics.areEqual(this.lockedReason, snapshot.lockedReason) && Intrinsics.areEqual(this.locationId, snapshot.locationId) && Intrinsics.areEqual(this.locationLabel, snapshot.locationLabel) && Intrinsics.areEqual(this.locationCountry, snapshot.locationCountry) && this.locationManual == snapshot.locationManual && this.locationOnline == snapshot.locationOnline && Intrinsics.areEqual(this.protocolKey, snapshot.protocolKey) && Intrinsics.areEqual(this.protocolLabel, snapshot.protocolLabel) && Intrinsics.areEqual(this.effective, snapshot.effective);
        }

        public final boolean getManualAllowed() {
            return this.manualAllowed;
        }

        public final String getProtocolKey() {
            return this.protocolKey;
        }

        @Override
        public int hashCode() {
            int hashCode = Boolean.hashCode(this.manualAllowed) * 31;
            String reason = this.lockedReason;
            int hashCode2 = (hashCode + (reason == null ? 0 : reason.hashCode())) * 31;
            String locId = this.locationId;
            // locationLabel and protocolLabel are hashed directly, relying on parse's fallback
            // labels.
            int hashCode3 = ((hashCode2 + (locId == null ? 0 : locId.hashCode())) * 31 + this.locationLabel.hashCode()) * 31;
            String country = this.locationCountry;
            int hashCode4 = (((hashCode3 + (country == null ? 0 : country.hashCode())) * 31 + Boolean.hashCode(this.locationManual)) * 31 + Boolean.hashCode(this.locationOnline)) * 31;
            String key = this.protocolKey;
            int hashCode5 = ((hashCode4 + (key == null ? 0 : key.hashCode())) * 31 + this.protocolLabel.hashCode()) * 31;
            String effectiveText = this.effective;
            return hashCode5 + (effectiveText != null ? effectiveText.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Snapshot(manualAllowed=" + this.manualAllowed + ", lockedReason=" + this.lockedReason + ", locationId=" + this.locationId + ", locationLabel=" + this.locationLabel + ", locationCountry=" + this.locationCountry + ", locationManual=" + this.locationManual + ", locationOnline=" + this.locationOnline + ", protocolKey=" + this.protocolKey + ", protocolLabel=" + this.protocolLabel + ", effective=" + this.effective + ")";
        }

        /** Companion.parse, for Kotlin callers (which see the nested class, not the field). */
        public static Snapshot parse(JSONObject json) {
            // Delegates unchanged, so a null argument also yields null here.
            return Companion.parse(json);
        }

        public static final class Companion {
            private Companion() {
            }

            // Blank values and the literal text "null" are treated as missing
            public final Snapshot parse(JSONObject json) {
                // effective stays null unless both labels in the "effective" block are non-blank.
                String effective = null;
                // selectLocation passes null when the body lacks a usable "stack" object, so there
                // is no snapshot in that case.
                if (json == null) {
                    return null;
                }
                // Missing location or protocol blocks become empty objects, so every field below
                // takes its default instead of failing.
                JSONObject locationObj = json.optJSONObject("location");
                if (locationObj == null) {
                    locationObj = new JSONObject();
                }
                JSONObject protocolObj = json.optJSONObject("protocol");
                if (protocolObj == null) {
                    protocolObj = new JSONObject();
                }
                JSONObject effectiveObj = json.optJSONObject("effective");
                boolean manualAllowed = json.optBoolean("manual_allowed", false);
                String rawLockedReason = json.optString("locked_reason");
                // Ids, country and reason also reject the literal text "null", so a JSON null read
                // back as text counts as missing. The labels only reject blank text.
                String lockedReason = !StringsKt.isBlank(rawLockedReason) && !Intrinsics.areEqual(rawLockedReason, "null") ? rawLockedReason : null;
                String rawLocationId = locationObj.optString("id");
                String locationId = !StringsKt.isBlank(rawLocationId) && !Intrinsics.areEqual(rawLocationId, "null") ? rawLocationId : null;
                String rawLocationLabel = locationObj.optString("label");
                if (StringsKt.isBlank(rawLocationLabel)) {
                    rawLocationLabel = null;
                }
                // A blank or missing label takes a fixed fallback, so locationLabel is never null
                // here.
                String locationLabel = rawLocationLabel == null ? "Авто" : rawLocationLabel;
                String rawCountry = locationObj.optString("country_code");
                String locationCountry = !StringsKt.isBlank(rawCountry) && !Intrinsics.areEqual(rawCountry, "null") ? rawCountry : null;
                // Manual only when "mode" is exactly "manual"; any other or missing value means
                // not manual.
                boolean locationManual = Intrinsics.areEqual(locationObj.optString("mode"), "manual");
                // Defaults to true when missing, unlike Location, where a missing online flag
                // stays unknown.
                boolean locationOnline = locationObj.optBoolean("online", true);
                String rawProtocolKey = protocolObj.optString("key");
                String protocolKey = !StringsKt.isBlank(rawProtocolKey) && !Intrinsics.areEqual(rawProtocolKey, "null") ? rawProtocolKey : null;
                String rawProtocolLabel = protocolObj.optString("label");
                if (StringsKt.isBlank(rawProtocolLabel)) {
                    rawProtocolLabel = null;
                }
                String protocolLabel = rawProtocolLabel == null ? "Авто" : rawProtocolLabel;
                if (effectiveObj != null) {
                    String effectiveLocation = effectiveObj.optString("location_label");
                    String effectiveProtocol = effectiveObj.optString("protocol_label");
                    if (!StringsKt.isBlank(effectiveLocation)) {
                        if (!StringsKt.isBlank(effectiveProtocol)) {
                            // Example: location_label "A" with protocol_label "B" gives "A · B".
                            // If either label is blank, effective stays null.
                            effective = effectiveLocation + " \u00b7 " + effectiveProtocol;
                        }
                    }
                }
                return new Snapshot(manualAllowed, lockedReason, locationId, locationLabel, locationCountry, locationManual, locationOnline, protocolKey, protocolLabel, effective);
            }
        }
    }
}
