/*
 * Callbacks for one ServerListUpdater.update run: onStart first, then either onSuccess or
 * onFailed, both posted to the main thread.
 */
package cloud.freevpn.common.listener;

public interface UpdateListener {

    void onStart();

    void onSuccess();

    /**
     * @param errorStatus the HTTP status, or -1 when the server could not be reached or read
     */
    void onFailed(int errorStatus);
}
