/*
 * Immutable value holder for a host's name, port, version code and digest string, with no behavior
 * of its own.
 */
package app.setup;

public final class HostRecord {
    public final String name;
    public final int port;
    public final int versionCode;
    public final String digest;

    public HostRecord(String name, int port, int versionCode, String digest) {
        this.name = name;
        this.port = port;
        this.versionCode = versionCode;
        this.digest = digest;
    }
}
