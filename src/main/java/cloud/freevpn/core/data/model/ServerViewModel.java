/*
 * Exposes CoreVpnService.SERVER read-only; it holds null until a handshake succeeds, and the
 * service does not clear it on disconnect.
 */
package cloud.freevpn.core.data.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import cloud.freevpn.common.core.bean.VPNServer;
import cloud.freevpn.core.service.CoreVpnService;

/** The server the core is connected to. */
public class ServerViewModel extends ViewModel {

    public LiveData<VPNServer> getServer() {
        return CoreVpnService.SERVER;
    }
}
