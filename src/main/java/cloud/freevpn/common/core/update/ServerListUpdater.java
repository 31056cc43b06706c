/*
 * Downloads the server list as a JSON array, checks that it parses, stores the raw text in
 * PrefStore and tells listeners. The stored text is the only copy: getServers parses it again on
 * every call, so ServerSelection, CoreVpnService and the screens see the last list that parsed.
 * update runs the network work on a new thread and hands its result back through MainHandler. The
 * singleton holds only the url read from resources.
 */
package cloud.freevpn.common.core.update;

import android.content.Context;

import com.infvpn.turbo.free.proxy.telmemex.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import cloud.freevpn.base.handler.MainHandler;
import cloud.freevpn.common.core.bean.VPNServer;
import cloud.freevpn.common.event.message.Events;
import cloud.freevpn.common.listener.UpdateListener;
import cloud.freevpn.common.pref.PrefStore;

/**
 * Fetches the server list from the server-list server (the server_list_url setting) and keeps it.
 */
public class ServerListUpdater {

    private static final String KEY_SERVERS = "server_list";
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static ServerListUpdater instance;

    /**
     * Read once from the server_list_url string resource.
     */
    private final String url;

    private ServerListUpdater(Context context) {
        url = context.getString(R.string.server_list_url);
    }

    public static synchronized ServerListUpdater getInstance(Context context) {
        if (instance == null) {
            // The context is used only to read the url string and is not kept.
            instance = new ServerListUpdater(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Calls onStart, then fetches on its own thread; the listener's result arrives on the main
     * thread after the list is stored and ServerListChangedEvent is posted.
     */
    public void update(final UpdateListener listener) {
        // onStart runs on the caller's thread before the fetch begins; every other callback is
        // posted to the main thread.
        listener.onStart();
        new Thread(() -> {
            // Stays -1 when no response code was read; any exception also resets it to -1, even
            // after a status was read.
            int status = -1;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    // \A matches only at the start of the input, so next() returns the whole body
                    // as one token; an empty body throws NoSuchElementException, which is caught
                    // below as a failure.
                    String json = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    // Parsed only to validate it: a malformed list throws JSONException before it
                    // is stored, so the old list stays.
                    parse(json);
                    // Stored before the event and onSuccess, so handlers that call getServers see
                    // the new list; this apply also fires preference listeners such as
                    // CountryFlagViewModel.
                    PrefStore.putString(KEY_SERVERS, json);
                    EventBus.getDefault().post(new Events.ServerListChangedEvent());
                    MainHandler.get().post(listener::onSuccess);
                    return;
                }
            } catch (IOException | JSONException | NoSuchElementException e) {
                status = -1;
            }
            final int errorStatus = status;
            // Reached for a status other than 200, which is passed on as is (for example 404), or
            // after an exception, which gives -1.
            MainHandler.get().post(() -> listener.onFailed(errorStatus));
        }).start();
    }

    /** The stored list, empty when none has been fetched. */
    public static List<VPNServer> getServers() {
        // Null when no list has ever been fetched, because PrefStore.getString defaults to null.
        String json = PrefStore.getString(KEY_SERVERS);
        try {
            // A new list is built on each call, so callers may change it without touching what is
            // stored.
            return json == null ? new ArrayList<>() : parse(json);
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Turns a JSON array of server objects into VPNServer objects in array order, which matters
     * because index 0 is the default and fast-mode server; one bad element fails the whole list.
     */
    private static List<VPNServer> parse(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<VPNServer> servers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            servers.add(new VPNServer(array.getJSONObject(i)));
        }
        return servers;
    }
}
