/*
 * Keeps a LiveData of the flag url for the server ServerSelection resolves, and recomputes it on
 * any settings change. It listens to every PrefStore key, not only the selection and list keys, so
 * each write reruns ServerSelection.get, which parses the stored list again. Registration in the
 * constructor is paired with removal in onCleared.
 */
package cloud.freevpn.common.flag.model;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cloud.freevpn.common.core.ServerSelection;
import cloud.freevpn.common.core.bean.VPNServer;
import cloud.freevpn.common.pref.PrefStore;

/**
 * The flag url of the selected server, updated when the selection or the stored list changes.
 */
public class CountryFlagViewModel extends ViewModel implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final MutableLiveData<String> flagUrl = new MutableLiveData<>();

    public CountryFlagViewModel() {
        PrefStore.registerListener(this);
        update();
    }

    public LiveData<String> getFlagUrl() {
        return flagUrl;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        update();
    }

    @Override
    protected void onCleared() {
        PrefStore.unregisterListener(this);
    }

    private void update() {
        VPNServer server = ServerSelection.get();
        String url = server == null ? null : server.getFlagUrl();
        // Only a changed url is set, so writes to unrelated keys do not call observers; the url is
        // null when the list is empty.
        if (!TextUtils.equals(url, flagUrl.getValue())) {
            flagUrl.setValue(url);
        }
    }
}
