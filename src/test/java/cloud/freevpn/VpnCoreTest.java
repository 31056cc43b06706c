package cloud.freevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.Observer;

import com.infvpn.turbo.free.proxy.telmemex.R;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.freevpn.common.core.ServerSelection;
import cloud.freevpn.common.core.update.ServerListUpdater;
import cloud.freevpn.common.event.message.Events;
import cloud.freevpn.common.flag.model.CountryFlagViewModel;
import cloud.freevpn.common.image.FlagBitmapLoader;
import cloud.freevpn.common.listener.UpdateListener;
import cloud.freevpn.core.bean.CoreServiceState;
import cloud.freevpn.core.constants.CoreErrors;
import cloud.freevpn.core.constants.CoreStates;
import cloud.freevpn.core.control.StateTexts;
import cloud.freevpn.core.control.VpnController;
import cloud.freevpn.core.service.CoreVpnService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VpnCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private StandInServer servers;

    @After
    public void stopServers() throws Exception {
        if (servers != null) {
            servers.stop();
        }
    }

    @Subscribe
    public void onListChanged(Events.ServerListChangedEvent event) {
        calls.add("event");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void awaitState(int state, int error) throws InterruptedException {
        await(() -> CoreVpnService.STATE.getValue().getState() == state
                && CoreVpnService.STATE.getValue().getErrorState() == error);
    }

    private List<String> update() throws InterruptedException {
        calls.clear();
        ServerListUpdater.getInstance(app).update(new UpdateListener() {
            public void onStart() {
                calls.add("start");
            }

            public void onSuccess() {
                calls.add("success");
            }

            public void onFailed(int errorStatus) {
                calls.add("failed " + errorStatus);
            }
        });
        await(() -> calls.size() > 1 && !calls.get(calls.size() - 1).equals("event"));
        return calls;
    }

    private void startServersWithList() throws Exception {
        servers = new StandInServer(Paths.get("stubs/server"));
        update();
        ShadowVpnService.setPrepareResult(null);
    }

    /** The host's part: the started core service is run. */
    private ServiceController<CoreVpnService> connect() {
        VpnController.connect(app);
        return Robolectric.buildService(CoreVpnService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void listUpdateStoresAndPostsTheListOrGivesTheStatus() throws Exception {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.HTTP_PORT), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        http.start();
        assertEquals(List.of("start", "failed 503"), update());
        http.stop(0);
        assertEquals(List.of("start", "failed -1"), update());
        assertTrue(ServerListUpdater.getServers().isEmpty());

        CountryFlagViewModel flags = new CountryFlagViewModel();
        EventBus.getDefault().register(this);
        servers = new StandInServer(Paths.get("stubs/server"));
        assertEquals(List.of("start", "event", "success"), update());
        EventBus.getDefault().unregister(this);
        assertEquals("us1", ServerListUpdater.getServers().get(0).getHost());
        assertTrue(flags.getFlagUrl().getValue().endsWith("/us.png"));

        ServerSelection.save(app, "de1", "127.0.0.1");
        String flagUrl = flags.getFlagUrl().getValue();
        assertTrue(flagUrl.endsWith("/de.png"));
        assertNotNull(FlagBitmapLoader.getInstance(app).load(flagUrl));
        assertNull(FlagBitmapLoader.getInstance(app).load(flagUrl.replace("de.png", "none.png")));
    }

    @Test
    public void connectAsksConsentThenConnectsToTheSelectionAndDisconnects() throws Exception {
        List<Integer> states = new ArrayList<>();
        Observer<CoreServiceState> recorder = state -> states.add(state.getState());
        CoreVpnService.STATE.observeForever(recorder);
        VpnController.connect(app);
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());

        startServersWithList();
        ServerSelection.save(app, "de1", "127.0.0.1");
        ServiceController<CoreVpnService> core = connect();
        awaitState(CoreStates.CONNECTED, CoreErrors.NONE);
        assertEquals("de1", CoreVpnService.SERVER.getValue().getHost());
        VpnController.disconnect(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        core.destroy();
        CoreVpnService.STATE.removeObserver(recorder);
        assertEquals(List.of(CoreStates.DISCONNECTED, CoreStates.PREPARING, CoreStates.CONNECTING,
                CoreStates.CONNECTED, CoreStates.DISCONNECTING, CoreStates.DISCONNECTED), states);
    }

    @Test
    public void faultsEndDisconnectedWithTheirError() throws Exception {
        startServersWithList();
        connect();
        awaitState(CoreStates.CONNECTED, CoreErrors.NONE);
        servers.stop();
        awaitState(CoreStates.DISCONNECTED, CoreErrors.PROCESS_EXIT);
        connect();
        awaitState(CoreStates.DISCONNECTED, CoreErrors.CONNECT_TIMEOUT);

        try (ServerSocket silent = new ServerSocket(ServerSelection.get().getPort(), 1, InetAddress.getLoopbackAddress())) {
            connect();
            awaitState(CoreStates.CONNECTING, CoreErrors.NONE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            CoreServiceState state = CoreVpnService.STATE.getValue();
            assertEquals("Connecting… 2s", StateTexts.getText(state.getState(), state.getRunningTime(), app));
            awaitState(CoreStates.DISCONNECTED, CoreErrors.HANDSHAKE_TIMEOUT);
        }
        servers = null;
    }

    @Test
    public void onlyTheStepsBetweenStatesAreBusyAndSaySoWhenAsked() {
        assertFalse(CoreStates.isBusy(app, CoreStates.DISCONNECTED, true));
        assertFalse(CoreStates.isBusy(app, CoreStates.CONNECTED, true));
        assertTrue(CoreStates.isBusy(app, CoreStates.PREPARING, false));
        assertTrue(CoreStates.isBusy(app, CoreStates.DISCONNECTING, false));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(CoreStates.isBusy(app, CoreStates.CONNECTING, true));
        assertEquals(app.getString(R.string.core_service_state_tips_busy), ShadowToast.getTextOfLatestToast());
    }
}
