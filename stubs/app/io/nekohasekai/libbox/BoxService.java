// Stand-in for the VPN core library's running core (the real core is a native Go library that no
// registry serves). It checks the config it is given and keeps a running flag; no tunnel.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoxService {
    private final JSONObject config;
    private boolean running;

    BoxService(String configContent) throws Exception {
        config = new JSONObject(configContent);
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new IllegalArgumentException("config has no outbounds");
        }
    }

    public void start() {
        if (running) throw new IllegalStateException("already started");
        running = true;
    }

    public void close() {
        running = false;
    }
}
