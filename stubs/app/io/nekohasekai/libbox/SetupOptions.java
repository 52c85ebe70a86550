// Stand-in for the VPN core library's setup options (the real core is a native Go library that no
// registry serves). Only the setters the app calls.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    long logMaxLines;

    public void setBasePath(String path) { basePath = path; }

    public void setWorkingPath(String path) { workingPath = path; }

    public void setTempPath(String path) { tempPath = path; }

    public void setLogMaxLines(long lines) { logMaxLines = lines; }
}
