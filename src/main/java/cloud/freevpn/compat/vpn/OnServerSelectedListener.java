/*
 * Callback for a choice in the server list, carrying the chosen row's ServerItem.
 */
package cloud.freevpn.compat.vpn;

import cloud.freevpn.common.core.bean.ServerItem;

public interface OnServerSelectedListener {

    void onServerSelected(ServerItem item);
}
