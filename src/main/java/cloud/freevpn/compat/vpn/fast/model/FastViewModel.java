/*
 * The two signals live in static fields, so every FastViewModel instance and direct users such as
 * FastSession share them; both hold null until first set.
 */
package cloud.freevpn.compat.vpn.fast.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/** The fast session's start and stop signals, set on the main thread. */
public class FastViewModel extends ViewModel {

    public static final MutableLiveData<Boolean> START_DATA = new MutableLiveData<>();
    public static final MutableLiveData<Boolean> STOP_DATA = new MutableLiveData<>();

    public LiveData<Boolean> getStartData() {
        return START_DATA;
    }

    public LiveData<Boolean> getStopData() {
        return STOP_DATA;
    }
}
