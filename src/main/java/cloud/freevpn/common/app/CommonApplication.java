/*
 * Application subclass that sets up PrefStore at process start, before any activity or service
 * reads settings.
 */
package cloud.freevpn.common.app;

import android.app.Application;

import cloud.freevpn.common.pref.PrefStore;

public class CommonApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PrefStore.init(this);
    }
}
