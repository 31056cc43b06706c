/*
 * Drives the core's published state through a connection attempt to one server. onStartCommand
 * picks the server, moves to PREPARING and starts a once-a-second CONNECTING tick on the main
 * thread; a worker thread then runs connect, which blocks through the TCP connect, the first-line
 * handshake, and holding the socket until it closes. Every STATE and SERVER change is posted to
 * the main thread, and the stopped flag lets only the first of the worker's end or onDestroy
 * publish the final DISCONNECTED.
 */
package cloud.freevpn.core.service;

import android.content.Intent;
import android.net.VpnService;

import androidx.lifecycle.MutableLiveData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import cloud.freevpn.base.handler.MainHandler;
import cloud.freevpn.common.core.ServerSelection;
import cloud.freevpn.common.core.bean.VPNServer;
import cloud.freevpn.common.core.update.ServerListUpdater;
import cloud.freevpn.core.bean.CoreServiceState;
import cloud.freevpn.core.constants.CoreErrors;
import cloud.freevpn.core.constants.CoreStates;

/**
 * The VPN core's service. The tunnel (the packet engine and the device's VPN interface) is not
 * rebuilt: the service runs the core's states and a handshake with the chosen server, then holds
 * that connection open in the tunnel's place. No interface is established, no packet is moved.
 */
public class CoreVpnService extends VpnService {

    public static final String EXTRA_FAST_MODE = "extra_fast_mode";
    /**
     * Limits in milliseconds for the TCP connect and for the arrival of the first handshake line.
     */
    public static final int CONNECT_TIMEOUT_MS = 10000;
    public static final int HANDSHAKE_TIMEOUT_MS = 5000;

    /** Set on the main thread only. */
    public static final MutableLiveData<CoreServiceState> STATE = new MutableLiveData<>(
            new CoreServiceState(CoreStates.DISCONNECTED, CoreErrors.NONE, 0));
    public static final MutableLiveData<VPNServer> SERVER = new MutableLiveData<>();

    /**
     * One socket per service instance; connect closes it through try-with-resources, and onDestroy
     * closes it to unblock a worker waiting in connect or read.
     */
    private final Socket socket = new Socket();
    /**
     * Read and written on the main thread only; once true, later updates posted by the worker are
     * dropped.
     */
    private boolean stopped;
    /**
     * Seconds shown while CONNECTING, counting up from 0 for this service instance.
     */
    private int connectingSeconds;

    private final Runnable connectingTick = new Runnable() {
        @Override
        public void run() {
            if (!stopped) {
                // Post-increment, so the first tick publishes 0, the next 1, and so on, one per
                // second, until setState removes this Runnable.
                STATE.setValue(new CoreServiceState(CoreStates.CONNECTING, CoreErrors.NONE, connectingSeconds++));
                MainHandler.get().postDelayed(this, 1000);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the extra, means normal mode.
        boolean fastMode = intent != null && intent.getBooleanExtra(EXTRA_FAST_MODE, false);
        List<VPNServer> servers = ServerListUpdater.getServers();
        // Fast mode takes the first stored server whatever the user picked; otherwise it takes the
        // saved pick, else the first server, or null when the list is empty.
        VPNServer server = fastMode && !servers.isEmpty() ? servers.get(0) : ServerSelection.get();
        // PREPARING is published now and replaced by CONNECTING 0 as soon as the posted tick runs.
        setState(CoreStates.PREPARING, CoreErrors.NONE);
        MainHandler.get().post(connectingTick);
        new Thread(() -> {
            // With no server, the network is skipped and the attempt ends as CONNECT_TIMEOUT.
            int error = server == null ? CoreErrors.CONNECT_TIMEOUT : connect(server);
            MainHandler.get().post(() -> {
                // If onDestroy already ran, it has published DISCONNECTED with no error, and this
                // result is dropped.
                if (!stopped) {
                    stopped = true;
                    // The error tells why the connection ended; for example, a connection that
                    // reached CONNECTED and was then dropped by the server gives PROCESS_EXIT.
                    setState(CoreStates.DISCONNECTED, error);
                    stopSelf();
                }
            });
        }).start();
        // The system does not restart the service if the process dies.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only when the worker has not finished; otherwise the final state is already published.
        if (!stopped) {
            stopped = true;
            setState(CoreStates.DISCONNECTING, CoreErrors.NONE);
            try {
                // Closing the socket makes the worker's blocking connect or read throw, which ends
                // its thread; its posted result then finds stopped set and is dropped.
                socket.close();
            } catch (IOException ignored) {
            }
            setState(CoreStates.DISCONNECTED, CoreErrors.NONE);
        }
        super.onDestroy();
    }

    /** Runs until the connection ends; returns the error of the step it ended in. */
    private int connect(VPNServer server) {
        // The code is moved forward before each step, so a failure or close inside a step reports
        // that step: CONNECT_TIMEOUT while connecting, then HANDSHAKE_TIMEOUT while waiting for
        // the first line, then PROCESS_EXIT while holding.
        int error = CoreErrors.CONNECT_TIMEOUT;
        // Try-with-resources closes the shared socket when this method returns, however it ends.
        try (Socket connection = socket) {
            connection.connect(new InetSocketAddress(server.getIp(), server.getPort()), CONNECT_TIMEOUT_MS);
            error = CoreErrors.HANDSHAKE_TIMEOUT;
            // A first line must arrive within 5000 ms, or the read throws SocketTimeoutException,
            // which is an IOException.
            connection.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // A server that closes before sending a line gives null here, and the result stays
            // HANDSHAKE_TIMEOUT.
            if (in.readLine() != null) {
                // 0 turns the read timeout off, so an idle connection can be held with no time
                // limit.
                connection.setSoTimeout(0);
                MainHandler.get().post(() -> {
                    // Checked on the main thread because onDestroy may have run after the worker
                    // posted this.
                    if (!stopped) {
                        SERVER.setValue(server);
                        setState(CoreStates.CONNECTED, CoreErrors.NONE);
                    }
                });
                error = CoreErrors.PROCESS_EXIT;
                // read returns -1 when the server closes, and a close from onDestroy makes it
                // throw instead; either way the result is PROCESS_EXIT.
                while (in.read() != -1) {
                    // held open until the server drops it or onDestroy closes it
                }
            }
        } catch (IOException ignored) {
        }
        return error;
    }

    private void setState(int state, int error) {
        // Removing the tick first keeps a pending tick from overwriting the new state with
        // CONNECTING; the tick publishes directly, not through this method, and every state set
        // here has runningTime 0.
        MainHandler.get().removeCallbacks(connectingTick);
        STATE.setValue(new CoreServiceState(state, error, 0));
    }
}
