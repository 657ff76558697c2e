/*
 * Immutable record of one resolved service. BoardDiscovery keys it by service name and type, and
 * BoardListCallback labels buttons from it.
 */
package app.setup;

/** A board service found on the Wi-Fi and resolved to its address. */
public final class DiscoveredBoard {
    public final String host;
    public final int port;
    public final String serviceName;
    public final String serviceType;

    public DiscoveredBoard(String host, int port, String serviceName, String serviceType) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }
}
