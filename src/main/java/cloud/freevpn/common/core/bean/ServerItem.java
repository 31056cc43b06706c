/*
 * Wraps one VPNServer for a list row and exposes only its host and ip, the pair
 * ServerSelection.save stores.
 */
package cloud.freevpn.common.core.bean;

/**
 * A row of the server list.
 */
public class ServerItem {

    private final VPNServer server;

    public ServerItem(VPNServer server) {
        this.server = server;
    }

    public String getHost() {
        return server.getHost();
    }

    public String getIp() {
        return server.getIp();
    }
}
