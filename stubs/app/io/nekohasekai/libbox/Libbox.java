// Stand-in for the VPN core library's entry points (the real core is a native Go library that no
// registry serves). Only the members the app calls; it opens no network and no tunnel.
package io.nekohasekai.libbox;

import java.io.File;
import java.io.IOException;

public final class Libbox {
    private static SetupOptions options;

    private Libbox() {}

    /** Takes the core's base, working and temp directories. */
    public static void setup(SetupOptions setupOptions) {
        options = setupOptions;
    }

    /**
     * Sends the core's stderr to {@code path}: an existing file from the previous run is moved
     * aside to {@code path + ".old"}, and a new empty one is started.
     */
    public static void redirectStderr(String path) throws IOException {
        File log = new File(path);
        File old = new File(path + ".old");
        if (log.exists()) {
            old.delete();
            if (!log.renameTo(old)) throw new IOException("cannot move " + log);
        }
        // Unlike the real library, nothing points stderr at this file.
        if (!log.createNewFile() && !log.isFile()) throw new IOException("cannot create " + log);
    }

    /** A core for {@code configContent}; fails unless the config is JSON with outbounds. */
    public static BoxService newService(String configContent) throws Exception {
        if (options == null) throw new IllegalStateException("setup not called");
        return new BoxService(configContent);
    }
}
