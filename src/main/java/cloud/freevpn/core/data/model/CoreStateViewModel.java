/*
 * Exposes CoreVpnService's static state LiveData read-only; every instance shares it, and it
 * starts as DISCONNECTED.
 */
package cloud.freevpn.core.data.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import cloud.freevpn.core.bean.CoreServiceState;
import cloud.freevpn.core.service.CoreVpnService;

public class CoreStateViewModel extends ViewModel {

    public LiveData<CoreServiceState> getState() {
        return CoreVpnService.STATE;
    }
}
