/*
 * Stores the user's chosen server as a host and ip pair in PrefStore and resolves it back against
 * the stored server list. Because the pair is matched rather than a list position, a refreshed
 * list keeps the choice as long as the same server is still in it.
 */
package cloud.freevpn.common.core;

import android.content.Context;

import java.util.List;

import cloud.freevpn.common.core.bean.VPNServer;
import cloud.freevpn.common.core.update.ServerListUpdater;
import cloud.freevpn.common.pref.PrefStore;

/**
 * The server the user picked, kept by host and ip.
 */
public class ServerSelection {

    private static final String KEY_HOST = "selected_server_host";
    private static final String KEY_IP = "selected_server_ip";

    /**
     * Each put is its own apply, so preference listeners hear two changes, and the first one sees
     * the new host with the old ip.
     */
    public static void save(Context context, String host, String ip) {
        PrefStore.putString(KEY_HOST, host);
        PrefStore.putString(KEY_IP, ip);
    }

    /**
     * The picked server, or the first one when none is picked or it has left the list; null when
     * the list is empty.
     */
    public static VPNServer get() {
        List<VPNServer> servers = ServerListUpdater.getServers();
        String host = PrefStore.getString(KEY_HOST);
        String ip = PrefStore.getString(KEY_IP);
        for (VPNServer server : servers) {
            // Both must match. With nothing saved, host and ip are null, equals is false for every
            // server, and the first server is used.
            if (server.getHost().equals(host) && server.getIp().equals(ip)) {
                return server;
            }
        }
        return servers.isEmpty() ? null : servers.get(0);
    }
}
