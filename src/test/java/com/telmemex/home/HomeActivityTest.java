package com.telmemex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.infvpn.turbo.free.proxy.telmemex.R;
import com.telmemex.widget.CustomTextSwitcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.freevpn.common.app.AppLaunchHelper;
import cloud.freevpn.common.core.ServerSelection;
import cloud.freevpn.common.core.bean.ServerItem;
import cloud.freevpn.common.core.bean.VPNServer;
import cloud.freevpn.common.image.FlagBitmapLoader;
import cloud.freevpn.common.widget.NoticeDialog;
import cloud.freevpn.compat.vpn.VpnConnectionReportActivity;
import cloud.freevpn.compat.vpn.fast.FastMode;
import cloud.freevpn.compat.vpn.fast.FastModeActivity;
import cloud.freevpn.compat.vpn.fast.model.FastViewModel;
import cloud.freevpn.core.bean.CoreServiceState;
import cloud.freevpn.core.constants.CoreErrors;
import cloud.freevpn.core.constants.CoreStates;
import cloud.freevpn.core.service.CoreVpnService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private StandInServer servers;

    @Before
    public void disconnected() {
        setCoreState(CoreErrors.NONE);
    }

    @After
    public void close() throws Exception {
        // controller always holds the latest launch, so after the relaunch in the first test this
        // ends the second activity; that test ends the first one itself.
        controller.pause().stop().destroy();
        if (servers != null) {
            servers.stop();
        }
    }

    /**
     * Only the error varies and the state stays DISCONNECTED, so the activity's reaction depends
     * on the error code alone.
     */
    private static void setCoreState(int error) {
        CoreVpnService.STATE.setValue(new CoreServiceState(CoreStates.DISCONNECTED, error, 0));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds; each round idles the main looper so
        // results that background threads posted there are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the app's servers first when asked; the home screen then fetches the list itself. */
    private void launch(boolean withServers) throws Exception {
        // Created before setup() so its HTTP port and server ports are already open when the
        // activity fetches.
        if (withServers) {
            servers = new StandInServer(Paths.get("stubs/server"));
        }
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        if (withServers) {
            // Without servers this wait is skipped and the list stays empty.
            await(() -> list().getAdapter().getItemCount() == 2);
        }
        // Waited in both cases, so FastModeActivity has already been started by this signal when a
        // test begins.
        await(() -> FastViewModel.START_DATA.getValue() == Boolean.TRUE);
    }

    private <T extends View> T view(int id) {
        return home.findViewById(id);
    }

    private RecyclerView list() {
        return view(R.id.vpn_server_selector_list_view);
    }

    /** Robolectric's ViewAnimator shadow leaves the switcher's next view at child 1: every setText lands there. */
    private String info() {
        return ((TextView) ((CustomTextSwitcher) view(R.id.info_tv)).getChildAt(1)).getText().toString();
    }

    private String button() {
        return ((TextView) view(R.id.operate_btn)).getText().toString();
    }

    private static String dialogMessage() {
        // getLatestAlertDialog keeps returning the last dialog after it is dismissed, so callers
        // compare messages or instances, not presence.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The host's part: the core service that the app started is run. */
    private ServiceController<CoreVpnService> connect() {
        view(R.id.operate_btn).performClick();
        // Robolectric only records the start request, so the service is built from that recorded
        // intent and its onCreate and onStartCommand (flags 0, start id 1) are run here.
        return Robolectric.buildService(CoreVpnService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private String nextActivity() {
        // Takes the intent off Robolectric's queue, so each call sees the next one; the intent
        // must name a component.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static void drag(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp and x = 10; with fromY equal to toY the gesture
        // acts as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void launchShowsTheHomeScreenTheFlagsAndTheNoticeOnce() throws Exception {
        launch(true);
        assertEquals("Telmemex VPN", home.getSupportActionBar().getTitle());
        LottieAnimationView trophy = view(R.id.right_ads_lottie);
        // The composition may not be set right after launch, so it is polled.
        await(() -> trophy.getComposition() != null);
        assertEquals("Not connected", info());
        assertEquals(1, ((ViewGroup) view(R.id.ll_ad_native_view)).getChildCount());
        assertEquals(View.GONE, view(R.id.tv_no_servers).getVisibility());
        // Both flags come from bitmaps fetched over HTTP, so they are polled as well.
        await(() -> ((ImageView) view(R.id.img_country_flag)).getDrawable() != null
                && ((ImageView) view(R.id.img_selector_flag)).getDrawable() != null);
        assertNull(FlagBitmapLoader.getInstance(app).load(ServerSelection.get().getFlagUrl() + ".missing"));

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice instanceof NoticeDialog && notice.isShowing());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        launch(false);
        // The second launch created no alert dialog, so the accepted notice is not shown again.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void operateButtonAsksConsentThenConnectsAndDisconnectsThroughTheCore() throws Exception {
        launch(true);
        AppLaunchHelper.onHomeCreated(home);
        AppLaunchHelper.onHomeCreated(home);
        view(R.id.operate_btn).performClick();
        // Without consent the click starts no service, only an activity intent that names no
        // component.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity().getComponent());

        List<Integer> states = new ArrayList<>();
        Observer<CoreServiceState> recorder = state -> states.add(state.getState());
        // observeForever hands over the current value at once, which is where the first
        // DISCONNECTED in the expected list comes from.
        CoreVpnService.STATE.observeForever(recorder);
        // A null prepare result means consent is already given, so the next click starts
        // CoreVpnService.
        ShadowVpnService.setPrepareResult(null);
        ServiceController<CoreVpnService> core = connect();
        await(() -> button().equals("Connected"));
        assertEquals(app.getString(R.string.rating_message), dialogMessage());
        view(R.id.operate_btn).performClick();
        // Robolectric records the stop request without destroying the service, hence
        // core.destroy() to run its teardown before the button and states are checked.
        assertNotNull(shadowOf(app).getNextStoppedService());
        core.destroy();
        CoreVpnService.STATE.removeObserver(recorder);
        assertEquals("Connect", button());
        // One pass through each state in this order; a repeated or missing state fails the
        // comparison.
        assertEquals(List.of(CoreStates.DISCONNECTED, CoreStates.PREPARING, CoreStates.CONNECTING,
                CoreStates.CONNECTED, CoreStates.DISCONNECTING, CoreStates.DISCONNECTED), states);
    }

    @Test
    public void coreFaultsAndErrorsShowTheirDialogAndTheErrorButton() throws Exception {
        launch(true);
        ShadowVpnService.setPrepareResult(null);
        connect();
        await(() -> button().equals("Connected"));
        servers.stop();
        await(() -> dialogMessage().equals(app.getString(R.string.core_service_error_tips_process_exit_exception)));
        assertEquals(app.getColor(R.color.buttonError), ((ColorDrawable) view(R.id.operate_btn).getBackground()).getColor());
        // Nothing listens on the server port now, so this attempt must end in the timeout dialog.
        connect();
        String timeout = app.getString(R.string.core_service_error_tips_connection_timeout);
        await(() -> dialogMessage().equals(timeout));

        // The port is free again after servers.stop(); this socket accepts connections into its
        // backlog of 1 but never greets, so the app stays in Connecting until it times out.
        try (ServerSocket silent = new ServerSocket(ServerSelection.get().getPort(), 1, InetAddress.getLoopbackAddress())) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            connect();
            await(() -> button().equals("Connecting"));
            view(R.id.operate_btn).performClick();
            // A click while connecting is refused with the busy toast and starts nothing.
            assertEquals(app.getString(R.string.core_service_state_tips_busy), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedService());
            // One second of main-looper time moves the elapsed-time text to 1s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("Connecting… 1s", info());
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && dialogMessage().equals(timeout));
        }
        servers = null;
        // Each row pairs a core error code with the dialog message it must show; NEED_REBOOT and
        // ESTABLISH_FAILED share the reboot text.
        int[][] errors = {{CoreErrors.NEED_REBOOT, R.string.core_service_error_tips_need_to_reboot_device},
                {CoreErrors.ESTABLISH_FAILED, R.string.core_service_error_tips_need_to_reboot_device},
                {CoreErrors.NOT_SUPPORTED, R.string.core_service_error_dialog_tips_not_support}};
        for (int[] error : errors) {
            // setValue on the main thread reaches observers at once, so the dialog can be checked
            // on the next line.
            setCoreState(error[0]);
            assertEquals(app.getString(error[1]), dialogMessage());
        }
        // A code outside the table brings no dialog; the info text shows the raw code.
        setCoreState(9);
        assertEquals("Connection failed [code=9]", info());
    }

    @Test
    public void refreshFetchesTheListBehindALoadingDialog() throws Exception {
        launch(false);
        assertEquals(View.VISIBLE, view(R.id.tv_no_servers).getVisibility());
        assertEquals(View.GONE, view(R.id.custom_grid_server).getVisibility());
        servers = new StandInServer(Paths.get("stubs/server"));
        view(R.id.refresh_iv).performClick();
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        await(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog is gone once the Done toast appears.
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, view(R.id.custom_grid_server).getVisibility());

        servers.stop();
        servers = null;
        view(R.id.refresh_iv).performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed"));
    }

    @Test
    public void serverPanelOpensByTapOrDragClosesAndPicksAServer() throws Exception {
        launch(true);
        View bar = view(R.id.custom_slide_list);
        View panel = view(R.id.ll_slide_up);
        // Same start and end y, so this taps the bar: the panel opens, the bar goes transparent
        // and the grid fully opaque.
        drag(bar, 500, 500);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(0f, bar.getAlpha(), 0);
        assertEquals(1f, view(R.id.custom_grid_server).getAlpha(), 0);
        home.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(1f, bar.getAlpha(), 0);
        // An upward drag from 800 to 100 on the bar opens the panel; a downward drag on the back
        // area closes it.
        drag(bar, 800, 100);
        assertEquals(View.VISIBLE, panel.getVisibility());
        drag(view(R.id.rl_slide_back), 100, 900);
        assertEquals(View.INVISIBLE, panel.getVisibility());

        view(R.id.img_country_flag).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Child 1 is the second row; picking it closes the panel and selects host de1.
        list().getChildAt(1).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals("de1", ServerSelection.get().getHost());
        // Picking opens no screen of the app; the only started intent names no component.
        assertNull(shadowOf(app).getNextStartedActivity().getComponent());
        // The list is redrawn until the picked row's text starts with the check mark.
        await(() -> list().getChildCount() == 2 && ((TextView) list().getChildAt(1)).getText().toString().startsWith("✓"));

        // org.json accepts the unquoted keys and single quotes here; a server with an empty host
        // must leave the selection on de1.
        VPNServer noHost = new VPNServer(new JSONObject("{host:'',ip:'127.0.0.1',port:1,region:'',flag_url:''}"));
        home.onServerSelected(new ServerItem(noHost));
        assertEquals("de1", ServerSelection.get().getHost());
    }

    @Test
    public void intentActionsRunTheirJobs() throws Exception {
        launch(false);
        controller.newIntent(new Intent().putExtra("key_extra_action", 2));
        assertEquals("Placeholder interstitial ad", dialogMessage());

        controller.newIntent(new Intent().putExtra("key_extra_action", 3).putExtra("key_extra_region_code", "DE")
                .putExtra("key_extra_server_ip", "127.0.0.1").putExtra("key_extra_connected_milli_seconds", 5000L));
        // Built from the intent the action started, so the extras reach the report screen.
        VpnConnectionReportActivity report = Robolectric.buildActivity(VpnConnectionReportActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // 5000 milliseconds shows as 5 s; no traffic was counted, so both totals are 0 bytes.
        assertEquals("Region: DE\nServer: 127.0.0.1\nConnected: 5 s\nUpload: 0 bytes\nDownload: 0 bytes",
                ((TextView) ((ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

        // Consent is given first, so action 5 starts CoreVpnService directly.
        ShadowVpnService.setPrepareResult(null);
        controller.newIntent(new Intent().putExtra("key_extra_action", 5));
        assertEquals(CoreVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.newIntent(new Intent().putExtra("key_extra_action", 6));
        assertEquals(FastModeActivity.class.getName(), nextActivity());
    }

    @Test
    public void fastModeOpensOnceOnTheStartSignalAndTheFastButtonTurnsItOn() throws Exception {
        launch(false);
        // The start signal awaited in launch() had already opened FastModeActivity.
        assertEquals(FastModeActivity.class.getName(), nextActivity());
        View fastButton = view(R.id.fast_operation_btn);
        assertEquals(View.VISIBLE, fastButton.getVisibility());
        // A second start signal opens nothing more.
        FastViewModel.START_DATA.setValue(true);
        assertNull(shadowOf(app).getNextStartedActivity());

        fastButton.performClick();
        // The button hides only after 300 ms of queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, fastButton.getVisibility());
        assertTrue(FastMode.isEnabled());
        assertFalse(FastViewModel.START_DATA.getValue());
        // After a pause and resume, fast mode shows in the views: the app symbol is visible, the
        // ads container hidden, and the operate button has a drawable on its right (index 2).
        controller.pause().resume();
        assertEquals(View.VISIBLE, home.getAppNameSymbolImg().getVisibility());
        assertEquals(View.GONE, home.getAdsExtendContainer().getVisibility());
        assertNotNull(((TextView) view(R.id.operate_btn)).getCompoundDrawables()[2]);

        // performClick runs the listener even though the container is GONE; the FastModeActivity
        // it starts is built from that intent.
        home.getAdsExtendContainer().performClick();
        // Clicking the screen's first content view must turn fast mode off and finish the screen.
        FastModeActivity screen = Robolectric.buildActivity(FastModeActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(FastMode.isEnabled());
        assertTrue(screen.isFinishing());
    }
}
