// Stand-in for the app's control-plane server, for tests and the start command (README); not part of the app.
package controlplane;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Accounts, device tokens, selection, invite codes and telemetry, all in memory, served on
 * 127.0.0.1 over plain HTTP. Billing answers unpaid: only the Java calls {@link #markPaid} and
 * {@link #setState} change an account's state (besides the autopay cancel/restore switch).
 * Start on its own: {@code java -cp stubs/server:<android-all.jar> stubs/server/controlplane/ControlPlaneServer.java 8080}.
 */
public final class ControlPlaneServer {

    static final Set<String> PAID = Set.of("paid_autopay", "paid_cancelled", "granted");
    static final long DAY = 86_400L;
    static final Set<String> TOKEN_ROUTES = Set.of("GET /sub", "GET /status", "GET /stack", "POST /stack/select",
            "GET /devices", "POST /devices/invite", "POST /devices/remove", "POST /devices/detach");
    static final String LOCKED = "Выбор локации и протокола доступен в оплаченной подписке";

    public static final class Account {
        public final long id;
        public String state = "trial";
        /** Unix seconds. */
        public long expiresAt = Instant.now().getEpochSecond() + 7 * DAY;
        /** The selection; null = automatic. */
        public String location, protocol;
        public int deviceLimit = 3;
        final String uuid = UUID.randomUUID().toString();
        final List<Device> devices = new ArrayList<>();

        Account(long id) { this.id = id; }

        long used() { return devices.stream().filter(d -> !d.blocked).count(); }
    }

    static final class Device {
        final long id;
        final String deviceId, name;
        final boolean owner;
        final long addedAt = Instant.now().getEpochSecond();
        final Account account;
        String token;
        boolean blocked, rotate;

        Device(long id, String deviceId, String name, boolean owner, Account account, String token) {
            this.id = id; this.deviceId = deviceId; this.name = name; this.owner = owner; this.account = account; this.token = token;
        }
    }

    private record Invite(Account account, long expiresAt) {}

    private record Reply(int code, JSONObject body) {}

    private final JSONObject data;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Device> tokens = new HashMap<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private final List<JSONObject> telemetry = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextDevice = 1;
    private HttpServer http;
    private ServerSocket probe;

    public ControlPlaneServer() {
        try (InputStream in = ControlPlaneServer.class.getResourceAsStream("catalog.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("controlplane/catalog.json not on the classpath", e);
        }
    }

    public static void main(String[] args) throws IOException {
        ControlPlaneServer server = new ControlPlaneServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("control-plane stand-in on " + server.url());
    }

    /** Binds 127.0.0.1:port (0 = any free port) and the probe port the catalog names. */
    public ControlPlaneServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        probe = new ServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (!probe.isClosed()) {
                try (Socket s = probe.accept()) { s.getOutputStream().flush(); } catch (IOException ignored) { }
            }
        }, "controlplane-probe");
        acceptor.setDaemon(true);
        acceptor.start();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        try { probe.close(); } catch (IOException ignored) { }
    }

    // ── test-side calls ──────────────────────────────────────────────────────────────────────
    public synchronized int accountCount() { return accounts.size(); }

    /** The account a token belongs to, or null. */
    public synchronized Account account(String token) {
        Device d = tokens.get(token);
        return d == null ? null : d.account;
    }

    public synchronized void setState(String token, String state) { account(token).state = state; }

    /** What a completed payment with autopay would do: paid_autopay for 30 more days. */
    public synchronized void markPaid(String token) {
        Account a = account(token);
        a.state = "paid_autopay";
        a.expiresAt = Math.max(a.expiresAt, Instant.now().getEpochSecond()) + 30 * DAY;
    }

    /** The next /status of this token hands out a new token in rotate_token; the old one ends. */
    public synchronized void rotateToken(String token) { tokens.get(token).rotate = true; }

    public synchronized List<JSONObject> telemetry() { return new ArrayList<>(telemetry); }

    /** While set, /provision is refused (403): the server taking no new accounts. */
    public volatile boolean refuseProvision;

    // ── HTTP ─────────────────────────────────────────────────────────────────────────────────
    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), body, ex.getRequestHeaders().getFirst("X-Device-Id"));
        } catch (JSONException e) {
            r = error(400, "bad_request");
        } catch (RuntimeException e) {
            r = error(500, String.valueOf(e));
        }
        byte[] out = r.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Reply route(String method, String path, JSONObject body, String deviceId) throws JSONException {
        boolean post = method.equals("POST");
        if (post && path.equals("/provision")) return refuseProvision ? error(403, "provision_refused") : provision(body);
        if (post && path.equals("/telemetry")) { telemetry.add(body); return ok(new JSONObject()); }
        if (post && path.equals("/pay/create")) return payCreate(body);
        if (post && path.equals("/pay/autopay/cancel")) return autopay(body, "paid_autopay", "paid_cancelled");
        if (post && path.equals("/pay/autopay/restore")) return autopay(body, "paid_cancelled", "paid_autopay");
        if (post && path.equals("/devices/join")) return join(body.optString("code"), deviceId);
        // the token routes: /{what}/{token}[/{action}]
        String[] p = path.split("/");
        String route = p.length < 3 || p.length > 4 ? "" : method + " /" + p[1] + (p.length == 4 ? "/" + p[3] : "");
        if (!TOKEN_ROUTES.contains(route)) return error(404, "not_found");
        Device d = tokens.get(p[2]);
        if (d == null) return error(401, "unknown_token");
        if (d.blocked) return error(403, "device_blocked");
        switch (route) {
            case "GET /sub": return ok(sub(d.account));
            case "GET /status": return ok(status(d));
            case "GET /stack": return ok(catalog(d.account));
            case "POST /stack/select": return select(d.account, body);
            case "GET /devices": return ok(devices(d));
            case "POST /devices/invite": return invite(d);
            case "POST /devices/remove": return remove(d, body.optLong("id"));
            default: return detach(d);
        }
    }

    private Reply provision(JSONObject body) throws JSONException {
        String deviceId = body.optString("device_id").trim();
        if (deviceId.isEmpty()) return error(400, "device_id_required");
        Account a = new Account(accounts.size() + 1);
        accounts.add(a);
        String platform = body.optString("platform", "android");
        String name = platform.isEmpty() ? "Device" : Character.toUpperCase(platform.charAt(0)) + platform.substring(1);
        Device d = addDevice(a, deviceId, name, true);
        return ok(new JSONObject().put("id", a.id).put("sub_token", d.token));
    }

    private Device addDevice(Account a, String deviceId, String name, boolean owner) {
        long id = nextDevice++;
        Device d = new Device(id, deviceId, name + " #" + id, owner, a, newToken());
        a.devices.add(d);
        tokens.put(d.token, d);
        return d;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ── catalog and selection ────────────────────────────────────────────────────────────────
    private JSONObject find(String array, String field, String value) {
        JSONArray arr = data.optJSONArray(array);
        for (int i = 0; i < arr.length(); i++) {
            if (arr.optJSONObject(i).optString(field).equals(value)) return arr.optJSONObject(i);
        }
        return null;
    }

    private static boolean offers(JSONObject loc, String protocol) {
        JSONArray ps = loc.optJSONArray("protocols");
        for (int i = 0; i < ps.length(); i++) if (ps.optString(i).equals(protocol)) return true;
        return false;
    }

    /** The locations a config is built from: the chosen one, or every online one with the protocol. */
    private List<JSONObject> effectiveLocations(Account a) {
        List<JSONObject> out = new ArrayList<>();
        if (a.location != null) { out.add(find("locations", "id", a.location)); return out; }
        JSONArray locs = data.optJSONArray("locations");
        for (int i = 0; i < locs.length(); i++) {
            JSONObject l = locs.optJSONObject(i);
            if (l.optBoolean("online") && (a.protocol == null || offers(l, a.protocol))) out.add(l);
        }
        return out;
    }

    private String protocolOf(Account a, JSONObject loc) {
        return a.protocol != null ? a.protocol : loc.optJSONArray("protocols").optString(0);
    }

    private JSONObject catalog(Account a) throws JSONException {
        JSONArray locs = new JSONArray(), protos = new JSONArray(), src = data.optJSONArray("locations");
        for (int i = 0; i < src.length(); i++) {
            JSONObject l = src.optJSONObject(i);
            JSONObject o = new JSONObject().put("id", l.get("id")).put("title", l.get("title"))
                    .put("country_code", l.get("country_code")).put("online", l.get("online"))
                    .put("protocols", l.get("protocols")).put("rtt_ms", l.get("rtt_ms")).put("rtt_age_sec", l.get("rtt_age_sec"));
            if (l.optBoolean("online")) o.put("probe_host", "127.0.0.1").put("probe_port", probe.getLocalPort());
            locs.put(o);
        }
        JSONArray ps = data.optJSONArray("protocols");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.optJSONObject(i);
            protos.put(new JSONObject().put("key", p.get("key")).put("title", p.get("title"))
                    .put("subtitle", p.opt("subtitle")).put("badge", p.opt("badge")));
        }
        return new JSONObject().put("auto", data.get("auto")).put("manual_allowed", PAID.contains(a.state))
                .put("locations", locs).put("protocols", protos);
    }

    private JSONObject snapshot(Account a) throws JSONException {
        JSONObject loc = a.location == null ? null : find("locations", "id", a.location);
        List<JSONObject> eff = effectiveLocations(a);
        JSONObject effLoc = eff.isEmpty() ? null : eff.get(0);
        JSONObject proto = a.protocol == null ? null : find("protocols", "key", a.protocol);
        JSONObject effProto = effLoc == null ? proto : find("protocols", "key", protocolOf(a, effLoc));
        boolean manual = PAID.contains(a.state);
        JSONObject snap = new JSONObject().put("manual_allowed", manual).put("locked_reason", manual ? null : LOCKED)
                .put("location", new JSONObject().put("mode", loc == null ? "auto" : "manual")
                        .put("id", loc == null ? null : loc.get("id")).put("label", loc == null ? null : loc.get("title"))
                        .put("country_code", loc == null ? null : loc.get("country_code"))
                        .put("online", effLoc != null && effLoc.optBoolean("online")))
                .put("protocol", new JSONObject().put("key", a.protocol).put("label", proto == null ? null : proto.get("title")));
        if (effLoc != null && effProto != null) {
            snap.put("effective", new JSONObject().put("location_label", effLoc.get("title")).put("protocol_label", effProto.get("title")));
        }
        return snap;
    }

    private Reply select(Account a, JSONObject body) throws JSONException {
        // both keys every time; a JSON null means automatic
        if (!body.has("location") || !body.has("protocol")) return error(400, "location_and_protocol_required");
        String location = body.isNull("location") ? null : body.optString("location");
        String protocol = body.isNull("protocol") ? null : body.optString("protocol");
        JSONObject loc = location == null ? null : find("locations", "id", location);
        if ((location != null && loc == null) || (protocol != null && find("protocols", "key", protocol) == null)) {
            return error(400, "unknown_choice");
        }
        if (loc != null && protocol != null && !offers(loc, protocol)) return error(400, "protocol_not_offered");
        if ((location != null || protocol != null) && !PAID.contains(a.state)) {
            return new Reply(403, new JSONObject().put("error", "manual_locked").put("locked_reason", LOCKED).put("stack", snapshot(a)));
        }
        a.location = location;
        a.protocol = protocol;
        return ok(new JSONObject().put("stack", snapshot(a)));
    }

    // ── /sub and /status ─────────────────────────────────────────────────────────────────────
    private JSONObject sub(Account a) throws JSONException {
        JSONArray outbounds = new JSONArray(), tags = new JSONArray();
        for (JSONObject loc : effectiveLocations(a)) {
            JSONObject proto = find("protocols", "key", protocolOf(a, loc));
            JSONObject ob = new JSONObject(proto.getJSONObject("outbound").toString());
            String tag = "proxy-" + loc.getString("id") + "-" + proto.getString("key");
            ob.put("tag", tag).put("server", loc.getString("host"));
            if (ob.getString("type").equals("vless")) ob.put("uuid", a.uuid);
            else ob.put("password", Base64.getEncoder().encodeToString(a.uuid.substring(0, 16).getBytes(StandardCharsets.US_ASCII)));
            outbounds.put(ob);
            tags.put(tag);
        }
        outbounds.put(new JSONObject().put("type", a.location == null ? "urltest" : "selector").put("tag", "proxy").put("outbounds", tags));
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        JSONObject meta = new JSONObject()
                .put("state", a.state).put("price_month", monthPrice()).put("currency", "RUB").put("expires_at_unix", a.expiresAt)
                .put("detect", new JSONObject().put("enabled", true).put("throttle_window_sec", 8).put("settle_sec", 30).put("redial_max", 3))
                .put("detect_ref", new JSONArray().put("https://probe-a.wellenex.example/ping").put("https://probe-b.wellenex.example/ping"))
                .put("stall_watch", new JSONObject().put("enabled", true).put("version", 2).put("stall_seconds", 12).put("poll_ms", 2000))
                .put("control_plane_fallbacks", new JSONArray().put(url()))
                .put("update_url", "https://wellenex.example/download/android")
                .put("other_devices_url", "https://wellenex.example/devices")
                .put("pull_interval_seconds", 3600)
                .put("tier_0_apps", new JSONObject().put("android", new JSONArray()
                        .put(new JSONObject().put("package", "ru.sberbankmobile"))
                        .put(new JSONObject().put("package", "ru.gosuslugi.mobile"))));
        return new JSONObject()
                .put("log", new JSONObject().put("level", "warn"))
                .put("inbounds", new JSONArray().put(new JSONObject().put("type", "tun").put("tag", "tun-in")
                        .put("address", new JSONArray().put("172.19.0.1/30")).put("auto_route", true)))
                .put("outbounds", outbounds)
                .put("route", new JSONObject().put("final", "proxy").put("auto_detect_interface", true))
                .put("_sokol_meta", meta);
    }

    private int monthPrice() { return find("plans", "months", "1").optInt("price"); }

    private JSONObject status(Device d) throws JSONException {
        Account a = d.account;
        JSONObject s = new JSONObject();
        if (d.rotate) {
            tokens.remove(d.token);
            d.token = newToken();
            d.rotate = false;
            tokens.put(d.token, d);
            s.put("rotate_token", d.token);
        }
        long now = Instant.now().getEpochSecond();
        return s.put("app_id", a.id).put("state", a.state).put("price_month", monthPrice()).put("currency", "RUB")
                .put("expires_at", Instant.ofEpochSecond(a.expiresAt).toString())
                .put("days_left", Math.max(0, (a.expiresAt - now + DAY - 1) / DAY))
                .put("autopay_enabled", a.state.equals("paid_autopay")).put("recurring", a.state.equals("paid_autopay"))
                .put("telegram_linked", false)
                .put("referral", new JSONObject().put("registered", 0).put("paid", 0).put("goal", 3).put("bonus_years", 1)
                        .put("link", "https://wellenex.example/r/" + a.id))
                .put("plans", data.get("plans"))
                .put("stack", snapshot(a))
                .put("devices", new JSONObject().put("used", a.used()).put("limit", a.deviceLimit))
                .put("role", d.owner ? "owner" : "member");
    }

    // ── payments ─────────────────────────────────────────────────────────────────────────────
    private Reply payCreate(JSONObject body) throws JSONException {
        Device d = tokens.get(body.optString("sub_token"));
        if (d == null) return error(401, "unknown_token");
        String key = body.optString("plan", "month");
        if (find("plans", "key", key) == null) return error(400, "unknown_plan");
        String id = "pay_" + newToken().substring(0, 12);
        return ok(new JSONObject().put("payment_url", "https://pay.wellenex.example/checkout/" + id).put("payment_id", id));
    }

    private Reply autopay(JSONObject body, String from, String to) throws JSONException {
        Device d = tokens.get(body.optString("sub_token"));
        if (d == null) return error(401, "unknown_token");
        if (!d.account.state.equals(from)) return error(409, "state_" + d.account.state);
        d.account.state = to;
        return ok(new JSONObject().put("state", to));
    }

    // ── devices ──────────────────────────────────────────────────────────────────────────────
    private JSONObject devices(Device me) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : me.account.devices) {
            list.put(new JSONObject().put("id", d.id).put("name", d.name).put("current", d == me).put("blocked", d.blocked)
                    .put("added_at", Instant.ofEpochSecond(d.addedAt).toString()));
        }
        return new JSONObject().put("devices", list).put("used", me.account.used()).put("limit", me.account.deviceLimit);
    }

    private Reply invite(Device me) throws JSONException {
        if (!me.owner) return error(403, "not_owner");
        if (!PAID.contains(me.account.state)) return error(402, "subscription_inactive");
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        long now = Instant.now().getEpochSecond();
        invites.values().removeIf(i -> i.expiresAt <= now);
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
            code = sb.toString();
        } while (invites.containsKey(code));
        invites.put(code, new Invite(me.account, now + 600));
        return ok(new JSONObject().put("code", code).put("expires_at", Instant.ofEpochSecond(now + 600).toString()));
    }

    private Reply join(String code, String deviceId) throws JSONException {
        if (deviceId == null || deviceId.isBlank()) return error(400, "device_id_required");
        Invite inv = invites.get(code.toUpperCase());
        if (inv == null || inv.expiresAt <= Instant.now().getEpochSecond()) return error(404, "not_found");
        Account target = inv.account;
        if (!PAID.contains(target.state)) return error(402, "subscription_inactive");
        List<Device> mine = new ArrayList<>();
        for (Device d : tokens.values()) if (!d.blocked && d.deviceId.equals(deviceId)) mine.add(d);
        for (Device d : mine) {
            if (d.account == target) return ok(new JSONObject().put("sub_token", d.token).put("app_id", target.id));
            if (d.owner && PAID.contains(d.account.state)) {
                return new Reply(409, new JSONObject().put("error", "would_lose_paid").put("app_id", d.account.id)
                        .put("expires_at", Instant.ofEpochSecond(d.account.expiresAt).toString()));
            }
        }
        if (target.used() >= target.deviceLimit) {
            return new Reply(409, new JSONObject().put("error", "device_limit").put("limit", target.deviceLimit));
        }
        for (Device d : mine) { d.account.devices.remove(d); tokens.remove(d.token); }
        invites.remove(code.toUpperCase());
        Device d = addDevice(target, deviceId, "Android", false);
        return ok(new JSONObject().put("sub_token", d.token).put("app_id", target.id));
    }

    private Reply remove(Device me, long id) throws JSONException {
        if (!me.owner) return error(403, "not_owner");
        for (Device d : me.account.devices) {
            if (d.id == id && d != me) { d.blocked = true; return ok(new JSONObject()); }
        }
        return error(404, "not_found");
    }

    private Reply detach(Device me) throws JSONException {
        if (me.owner) return error(409, "owner_cannot_detach");
        me.account.devices.remove(me);
        tokens.remove(me.token);
        return ok(new JSONObject());
    }

    private static Reply ok(JSONObject body) { return new Reply(200, body); }

    private static Reply error(int code, String error) {
        try { return new Reply(code, new JSONObject().put("error", error)); } catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
