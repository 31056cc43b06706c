/*
 * Immutable value read from one JSON object of the server list; its fields are set only in the
 * constructor.
 */
package cloud.freevpn.common.core.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server of the list, as the server-list server describes it.
 */
public class VPNServer {

    private final String host;
    private final String ip;
    private final int port;
    private final String region;
    private final String flagUrl;

    /**
     * Every key is required: a missing one makes getString or getInt throw JSONException, and
     * ServerListUpdater's parse then fails for the whole list.
     */
    public VPNServer(JSONObject json) throws JSONException {
        host = json.getString("host");
        ip = json.getString("ip");
        port = json.getInt("port");
        region = json.getString("region");
        flagUrl = json.getString("flag_url");
    }

    public String getHost() {
        return host;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getRegion() {
        return region;
    }

    public String getFlagUrl() {
        return flagUrl;
    }
}
