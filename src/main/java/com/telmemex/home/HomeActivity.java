/*
 * Runs the main VPN screen. It binds core-state, flag, server and fast-mode view models to a
 * connect button, a status text switcher and a slide-up server picker, and refreshes the server
 * list on event-bus messages. Each core state change updates the button and text, and also chooses
 * the flag source: the connected server's flag while connected, or the generic flag URL while
 * disconnected. A successful interstitial load creates a fast session, which is released when fast
 * mode stops or the activity is destroyed. onCreate must build view models, views and the slide-up
 * panel before it attaches observers and listeners.
 */
package com.telmemex.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import cloud.freevpn.base.handler.MainHandler;
import cloud.freevpn.base.util.ActivityUtils;
import cloud.freevpn.base.util.ToastUtils;
import cloud.freevpn.base.widget.MaterialRippleLayout;
import cloud.freevpn.common.app.AppLaunchHelper;
import cloud.freevpn.common.core.ServerSelection;
import cloud.freevpn.common.core.bean.ServerItem;
import cloud.freevpn.common.core.bean.VPNServer;
import cloud.freevpn.common.core.update.ServerListUpdater;
import cloud.freevpn.common.event.message.Events;
import cloud.freevpn.common.flag.model.CountryFlagViewModel;
import cloud.freevpn.common.image.FlagBitmapLoader;
import cloud.freevpn.common.listener.UpdateListener;
import cloud.freevpn.common.more.rating.RatingHelper;
import cloud.freevpn.common.pref.PrefStore;
import cloud.freevpn.common.stats.event.FastButtonEvent;
import cloud.freevpn.common.stats.event.NotificationEvent;
import cloud.freevpn.common.util.AnimUtils;
import cloud.freevpn.common.util.RtlUtils;
import cloud.freevpn.common.util.StartupDialogChecker;
import cloud.freevpn.common.widget.NoticeDialog;
import cloud.freevpn.compat.action.NotificationAction;
import cloud.freevpn.compat.action.StartupAction;
import cloud.freevpn.compat.config.CompatConfig;
import cloud.freevpn.compat.moremenu.SlideMenuBaseActivity;
import cloud.freevpn.compat.vpn.OnServerSelectedListener;
import cloud.freevpn.compat.vpn.VpnConnectionReportActivity;
import cloud.freevpn.compat.vpn.fast.FastMode;
import cloud.freevpn.compat.vpn.fast.FastSession;
import cloud.freevpn.compat.vpn.fast.FastTaskController;
import cloud.freevpn.compat.vpn.fast.model.FastAdState;
import cloud.freevpn.compat.vpn.fast.model.FastViewModel;
import cloud.freevpn.core.bean.CoreServiceState;
import cloud.freevpn.core.constants.CoreErrors;
import cloud.freevpn.core.constants.CoreStates;
import cloud.freevpn.core.control.StateTexts;
import cloud.freevpn.core.control.VpnController;
import cloud.freevpn.core.data.model.CoreStateViewModel;
import cloud.freevpn.core.data.model.ServerViewModel;

import com.infvpn.turbo.free.proxy.telmemex.R;
import com.telmemex.ad.InterstitialAdShower;
import com.telmemex.ad.NativeAdLoader;
import com.telmemex.dialog.ErrorDialog;
import com.telmemex.setup.ActivitySetup;
import com.telmemex.vpn.OnRcvScrollListener;
import com.telmemex.vpn.ServerListHelper;
import com.telmemex.vpn.widget.CustomGridLayout;
import com.telmemex.vpn.widget.CustomLinearLayout;
import com.telmemex.widget.CustomTextSwitcher;
import com.telmemex.widget.button.ActionProcessButton;
import com.telmemex.widget.sildeupview.SlideUp;
import com.telmemex.widget.sildeupview.SlideUpBuilder;
import com.yoadx.yoadx.ad.bean.AdBean;
import com.yoadx.yoadx.ad.manager.InterstitialAdManager;
import com.yoadx.yoadx.listener.AdLoadListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click handler for the connect button, refresh icon and flag image, and as the
 * server picker's selection callback.
 */
public class HomeActivity extends SlideMenuBaseActivity implements View.OnClickListener,
        OnServerSelectedListener {

    /**
     * Preference key that autoStartFast checks and then sets to true, so fast mode is opened
     * automatically at most once while the stored flag stays set.
     */
    public static String didShowFastServerNewCardKey = "key_for_did_show_fast_server_new_card";

    /**
     * Set in onCreate before super.onCreate and cleared in onDestroy, so it is null whenever no
     * home screen is alive.
     */
    private static HomeActivity instance;
    /**
     * Kept so that showStartupDialog can skip creating a second notice while one is still on
     * screen.
     */
    private NoticeDialog dialog;

    private CustomTextSwitcher infoTextSwitcher;
    private ActionProcessButton operateButton;
    private MaterialRippleLayout fastOperationButton;
    private CustomGridLayout serverGridLayout;
    private TextView noServersText;
    private CustomLinearLayout slideListLayout;
    private RelativeLayout slideContentLayout;
    private ImageView countryFlagImage;
    private ImageView selectorFlagImage;
    private View slideUpView;
    private View slideBackView;
    /**
     * These stay null until initViewModels runs; toggleConnection and isActionBlocked treat a null
     * core-state model as "do nothing".
     */
    private CoreStateViewModel coreStateViewModel = null;
    private CountryFlagViewModel countryFlagViewModel = null;
    private ServerViewModel serverViewModel = null;
    private FastViewModel fastViewModel = null;
    private SlideUp slideUp;

    /**
     * Created at most once by createFastSession and cleared by releaseFastSession, so a non-null
     * value means a started, unreleased session.
     */
    private FastSession fastSession;
    /**
     * Taken from CompatConfig when the activity object is constructed and may be null, which is
     * why hideFastButtonAndStop checks it.
     */
    private FastTaskController fastTaskController = CompatConfig.getFastTaskController();

    /**
     * Returns null before onCreate and after onDestroy, so callers must handle a missing screen.
     */
    public static HomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate; for later intents delivered through onNewIntent,
        // handleIntentAction repeats this call itself.
        ActivitySetup.apply(this);
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        // The order matters: observers need the view models, setupSlideUp reads the bound views,
        // and both the server list's scroll listener and the flag click use slideUp.
        initViewModels();
        bindViews();
        setupSlideUp();
        setupServerList();

        observeViewModels();
        setupListeners();

        // Passing true tells the intent handler that ActivitySetup.apply has already run during
        // this creation.
        handleIntentAction(true, getIntent());

        new StartupAction(this).run();
        AppLaunchHelper.onHomeCreated(this);
        // Fills the native ad container in the home layout; the null third argument is passed
        // through to NativeAdLoader as is.
        NativeAdLoader.load(getApplicationContext(), findViewById(R.id.ll_ad_native_view), null);
        showStartupDialog();
        // Starts the interstitial load last; it is skipped in fast mode, and its success is what
        // creates the fast session.
        loadInterstitialAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, so returning from a screen that switched fast mode on or off
        // updates the icons and the ads area.
        applyFastTheme();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // false makes the action-2 branch call ActivitySetup.apply again, since onCreate did not
        // run for this intent.
        handleIntentAction(false, intent);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the activity is torn down so no MAIN-thread event reaches a destroyed
        // screen; the static instance and the fast session are cleared afterwards.
        unregisterFromEventBus();
        super.onDestroy();
        instance = null;
        releaseFastSession();
    }

    @Override
    public void onClick(View v) {
        // Only the connect button, refresh icon and flag image route here; the fast button and the
        // toolbar ads icon have their own listeners.
        switch (v.getId()) {
            case R.id.operate_btn:
                toggleConnection();
                break;
            case R.id.refresh_iv:
                fetchLatestServers();
                break;
            case R.id.img_country_flag:
                slideUp.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onServerSelected(ServerItem item) {
        // While the core service is busy or its state is unknown, the pick is ignored and the
        // panel stays open, because hide comes after this check.
        if (isActionBlocked()) {
            return;
        }
        slideUp.hide();
        // A null item, or one with an empty host or IP, closes the panel but saves nothing and
        // starts no connection.
        if (item == null) {
            return;
        }
        String host = item.getHost();
        String ip = item.getIp();
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(ip)) {
            return;
        }
        // Persists the choice first so that the list refresh and the connect call both see the new
        // server.
        ServerSelection.save(this, host, ip);
        ServerListHelper.refresh(this);
        VpnController.connect(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open picker instead of leaving the screen.
        if (slideUp.isVisible()) {
            slideUp.hide();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Delivered on the main thread because ServerListHelper.refresh updates views; registration
     * happens in setupListeners.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.ServerListChangedEvent event) {
        ServerListHelper.refresh(this);
    }

    private void loadInterstitialAd() {
        if (FastMode.isEnabled()) {
            return;
        }
        // When no ad loads, onAdFailed does nothing, so no fast session is created and FastAdState
        // stays as it was.
        InterstitialAdManager.getInstance().load(new AdLoadListener() {
            @Override
            public void onAdFailed() {

            }

            @Override
            public void onAdLoaded(Context context, AdBean adBean, String source, int weight) {
                // Marks the shared fast-ad state ready before creating the session, so the session
                // starts with the flag already set.
                FastAdState.getInstance().setReady(true);
                createFastSession();
            }
        });
    }

    // Intent
    private void handleIntentAction(boolean isInit, Intent intent) {
        // Reads the int extra "key_extra_action", which defaults to -1; -1 and any value not
        // matched below do nothing.
        if (intent == null) {
            return;
        }
        int intentAction = intent.getIntExtra("key_extra_action",
                -1);
        // When this arrives through onNewIntent, ActivitySetup.apply is reapplied before the
        // interstitial is shown.
        if (intentAction == 2) {
            if (!isInit) {
                ActivitySetup.apply(this);
            }
            InterstitialAdShower.show(this);
        } else if (intentAction == 3) {
            // Copies five extras into the report screen under new keys; missing strings arrive as
            // null and missing counters as 0.
            Intent reportIntent = new Intent(this, VpnConnectionReportActivity.class);
            reportIntent.putExtra("param_region_code", intent.getStringExtra("key_extra_region_code"));
            reportIntent.putExtra("param_server_ip", intent.getStringExtra("key_extra_server_ip"));
            reportIntent.putExtra("param_connected_milli_seconds", intent.getLongExtra("key_extra_connected_milli_seconds", 0));
            reportIntent.putExtra("param_upload_total", intent.getLongExtra("key_extra_upload_total", 0));
            reportIntent.putExtra("param_download_total", intent.getLongExtra("key_extra_download_total", 0));
            ActivityUtils.startActivity(this, reportIntent);
        } else if (intentAction == 5) {
            // Logs the notification open before running the notification action.
            NotificationEvent.logOpened();
            NotificationAction.run(this);
        } else if (intentAction == 6) {
            FastMode.open(this);
        }
    }

    private void observeViewModels() {
        // Each state first switches the flag source and then updates the button and text; a null
        // state is skipped entirely.
        coreStateViewModel.getState().observe(this, new Observer<CoreServiceState>() {
            @Override
            public void onChanged(@Nullable CoreServiceState serviceState) {
                if (serviceState == null) {
                    return;
                }
                // While connected, the flag comes from the connected server rather than the
                // generic flag URL.
                if (CoreStates.isConnected(serviceState.getState())) {
                    countryFlagViewModel.getFlagUrl().removeObserver(flagUrlObserver);
                    // LiveData ignores a second observe call with the same observer and owner, so
                    // repeated connected states do not stack observers.
                    serverViewModel.getServer().observe(HomeActivity.this, serverObserver);

                    // Asks the rating helper on every connected update; whether a prompt actually
                    // appears is left to RatingHelper.
                    RatingHelper.tryShow(HomeActivity.this);
                }
                // Intermediate states such as connecting match neither check, so the previous flag
                // source stays attached.
                if (CoreStates.isDisconnected(serviceState.getState())) {
                    serverViewModel.getServer().removeObserver(serverObserver);
                    countryFlagViewModel.getFlagUrl().observe(HomeActivity.this, flagUrlObserver);
                }
                handleCoreState(serviceState.getState(), serviceState.getErrorState(), serviceState.getRunningTime());
            }
        });
        // Obtained here rather than in initViewModels; it is activity-scoped like the other
        // models.
        fastViewModel = ViewModelProviders.of(this).get(FastViewModel.class);
        fastViewModel.getStartData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean started) {
                onFastStarted(started);
            }

            public void onFastStarted(Boolean started) {
                // A start event can open fast mode once through autoStartFast, and it reveals the
                // fast button.
                autoStartFast(started);
                showFastButton(started);
            }
        });

        fastViewModel.getStopData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean stopped) {
                onFastStopped(stopped);
            }

            public void onFastStopped(Boolean stopped) {
                // A stop event hides the button and releases any fast session.
                hideFastButton(stopped);
                releaseFastSession();
            }
        });
    }

    /**
     * Safe to call repeatedly: after the first release the field is null and later calls do
     * nothing.
     */
    private void releaseFastSession() {
        if (fastSession != null) {
            fastSession.release();
            fastSession = null;
        }
    }

    /**
     * Skipped while fast mode is already on, and when a session exists, so at most one session
     * runs at a time.
     */
    private void createFastSession() {
        if (FastMode.isEnabled()) {
            return;
        }
        if (fastSession == null) {
            fastSession = new FastSession(this);
            fastSession.start();
        }
    }

    /**
     * In fast mode the button is hidden at once; otherwise it is hidden after 300 ms only when
     * stopped is true, and false leaves it as it is.
     */
    private void hideFastButton(Boolean stopped) {
        if (FastMode.isEnabled()) {
            fastOperationButton.setVisibility(View.GONE);
            return;
        }
        if (stopped) {
            MainHandler.get().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fastOperationButton.setVisibility(View.GONE);
                }
            }, 300);
        }
    }

    /**
     * In fast mode the button stays hidden; when started is true it appears with the show
     * animation and a shown event is logged once per call.
     */
    private void showFastButton(Boolean started) {
        if (FastMode.isEnabled()) {
            fastOperationButton.setVisibility(View.GONE);
            return;
        }
        if (started) {
            fastOperationButton.setVisibility(View.VISIBLE);
            AnimUtils.playShow(fastOperationButton);
            FastButtonEvent.logShown();
        }
    }

    /**
     * Opens fast mode only when all three hold: fast mode is off, the one-time key is unset, and
     * started is true. The key is then set so later start events do not reopen it.
     */
    private void autoStartFast(Boolean started) {
        if (FastMode.isEnabled()) {
            return;
        }
        if (PrefStore.getBoolean(didShowFastServerNewCardKey)) {
            return;
        }
        if (started) {
            FastMode.open(this);
            PrefStore.putBoolean(didShowFastServerNewCardKey, true);
        }
    }

    /**
     * Hides the button after 300 ms through the main handler, but runs the controller task
     * immediately.
     */
    private void hideFastButtonAndStop() {
        MainHandler.get().postDelayed(new Runnable() {
            @Override
            public void run() {
                fastOperationButton.setVisibility(View.GONE);
            }
        }, 300);
        if (fastTaskController != null) {
            fastTaskController.execute();
        }
    }

    /**
     * Both branches depend on the current FastMode flag, so calling this again after the mode
     * changes updates the toolbar symbol, the ads area and the button icons.
     */
    private void applyFastTheme() {
        // The theme color tints both the toolbar symbol and the small button icon.
        int fillColor = getResources().getColor(CompatConfig.getThemeColorRes());
        ImageView appSymbolImg = getAppNameSymbolImg();
        appSymbolImg.setImageResource(R.mipmap.ic_fast);
        appSymbolImg.setColorFilter(fillColor);

        Drawable leftDrawable = getResources().getDrawable(R.mipmap.ic_fast_small);

        // SRC_ATOP recolors the icon's opaque pixels and keeps its transparent areas.
        leftDrawable.setColorFilter(fillColor, PorterDuff.Mode.SRC_ATOP);

        // Transparent copy keeps the button text centered
        Drawable rightDrawable = leftDrawable.getConstantState().newDrawable().mutate();
        // mutate() gives the copy its own state, so zero alpha here leaves leftDrawable fully
        // visible.
        rightDrawable.setAlpha(0);

        if (FastMode.isEnabled()) {
            // Fast
            getAdsExtendContainer().setVisibility(View.GONE);
            appSymbolImg.setVisibility(View.VISIBLE);

            // These slots are absolute left and right, so the visible icon goes in the left slot
            // under RTL and the right slot otherwise, with the invisible copy opposite it.
            if (RtlUtils.isRtl()) {
                operateButton.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
            } else {
                operateButton.setCompoundDrawablesWithIntrinsicBounds(rightDrawable, null, leftDrawable, null);
            }
            fastOperationButton.setVisibility(View.GONE);
        } else {
            getAdsExtendContainer().setVisibility(View.VISIBLE);
            appSymbolImg.setVisibility(View.GONE);

            // Outside fast mode both compound drawables are removed, so the text has no icon
            // padding.
            operateButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    private void setupListeners() {
        // EventBus throws if an object registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The toolbar ads icon opens fast mode instead of showing an ad.
        setOnClickRightAdsListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FastMode.open(HomeActivity.this);
            }
        });

        operateButton.setOnClickListener(this);

        countryFlagImage.setOnClickListener(this);

        ImageView refreshImage = findViewById(R.id.refresh_iv);
        // Tints the refresh icon with the primary color before it joins the shared click handler.
        refreshImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
        refreshImage.setOnClickListener(this);

        // The fast button hides itself and runs the fast task controller through
        // hideFastButtonAndStop.
        fastOperationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFastButtonAndStop();
            }
        });
    }

    private void unregisterFromEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Connects from a disconnected state and disconnects from a connected one; every other state
     * is ignored. The fast-mode flag is passed to VpnController before connecting so the
     * connection uses the current mode.
     */
    private void toggleConnection() {
        if (isActionBlocked()) {
            return;
        }
        if (coreStateViewModel == null) {
            return;
        }
        CoreServiceState serviceState = coreStateViewModel.getState().getValue();
        if (serviceState == null) {
            return;
        }
        if (CoreStates.isDisconnected(serviceState.getState())) {
            VpnController.setFastMode(FastMode.isEnabled());
            VpnController.connect(this);
        } else if (CoreStates.isConnected(serviceState.getState())) {
            VpnController.disconnect(this);
        }
    }

    private void bindViews() {
        setTitle(R.string.common_app_name);

        // Loads the toolbar's Lottie animation from "trophy.json", with 50F passed as its size
        // argument.
        setToolBarRightAdsLottieFile("trophy.json", 50F);

        slideBackView = findView(R.id.rl_slide_back);
        infoTextSwitcher = (CustomTextSwitcher) findView(R.id.info_tv);

        operateButton = (ActionProcessButton) findView(R.id.operate_btn);
        fastOperationButton = (MaterialRippleLayout) findView(R.id.fast_operation_btn);

        serverGridLayout = (CustomGridLayout) findView(R.id.custom_grid_server);
        noServersText = (TextView) findView(R.id.tv_no_servers);
        slideListLayout = (CustomLinearLayout) findView(R.id.custom_slide_list);
        slideContentLayout = (RelativeLayout) findView(R.id.rl_slide_content);
        slideUpView = findView(R.id.ll_slide_up);

        countryFlagImage = (ImageView) findView(R.id.img_country_flag);
        selectorFlagImage = (ImageView) findView(R.id.img_selector_flag);
    }

    private void setupSlideUp() {
        // Builds the picker so it starts hidden at the bottom with gestures enabled, and its slide
        // callback drives the fading below.
        slideUp = new SlideUpBuilder(slideUpView,
                slideListLayout).withListeners(new SlideUp.Listener.Events() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onSlide(float percent) {
                // Server views fade in over the second half of the slide
                if (ServerListHelper.hasServers(HomeActivity.this)) {
                    // Example: percent 50 gives alpha 0, 75 gives (25*2)/100 = 0.5, and 100 gives
                    // 1.0; anything below 50 stays at 0.
                    serverGridLayout.setAlpha((percent >= 50 ? (percent - 50) * 2 : 0) / 100f);
                } else {
                    noServersText.setAlpha((percent >= 50 ? (percent - 50) * 2 : 0) / 100f);
                }
                // The slide-up arrow image follows the same fade curve as the server views.
                findViewById(R.id.img_slide_up).setAlpha((percent >= 50 ? (percent - 50) * 2 : 0) / 100f);

                // The list fades the opposite way. Percent 20 gives 1.0, and lower values are
                // clamped to 1.0 below. Percent 45 gives (140-90)/100 = 0.5, and 70 or more gives
                // 0.
                float listAlpha = percent >= 70 ? 0f : (140 - 2 * percent) / 100f;
                if (listAlpha >= 1.0f) {
                    listAlpha = 1.0f;
                }
                slideListLayout.setAlpha(listAlpha);

                // Example: percent 40 gives 0.6, and any percent above 85 gives the 0.15 floor, so
                // the panel background never turns fully clear.
                float backgroundAlpha = 100 - percent < 15 ? 0.15f : (100 - percent) / 100f;
                if (backgroundAlpha >= 1.0f) {
                    backgroundAlpha = 1.0f;
                }
                // The layout background must be a GradientDrawable or this cast throws; an alpha
                // of 0.6 becomes an ARGB alpha of 153 on white.
                GradientDrawable shape = (GradientDrawable) slideContentLayout.getBackground();
                shape.setColor(Color.argb((int) (backgroundAlpha * 255), 255, 255, 255));
            }

            @Override
            public void onVisibilityChanged(int visibility) {

            }
        }).withStartGravity(Gravity.BOTTOM).withLoggingEnabled(true).withGesturesEnabled(true).withStartState(SlideUp.State.HIDDEN).build();

        // Both the backdrop and the server grid forward touches to the panel, so a drag on either
        // one moves it.
        slideBackView.setOnTouchListener(slideUp.getTouchListener());
        serverGridLayout.setSlideTouchListener(slideUp.getTouchListener());
    }

    private void setupServerList() {
        RecyclerView recyclerView = findViewById(R.id.vpn_server_selector_list_view);
        // Connects the recycler, grid and empty-state text to the helper, with this activity as
        // both context and selection listener.
        ServerListHelper.setup(recyclerView, serverGridLayout, noServersText, this, this);

        // Fills the list right after setup so the picker has its servers before the user opens it.
        ServerListHelper.refresh(this);

        // The scroll listener is only attached on API 23 and above; scrolling the list hides the
        // picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recyclerView.addOnScrollListener(new OnRcvScrollListener() {
                @Override
                public void onScrolled() {
                    slideUp.hide();
                }

                @Override
                public void onScrollIdle() {
                }
            });
        }
    }

    private void initViewModels() {
        // ViewModelProviders.of(this) scopes these to the activity, so they survive configuration
        // changes and are shared with anything else that uses the same owner.
        coreStateViewModel = ViewModelProviders.of(this).get(CoreStateViewModel.class);
        countryFlagViewModel = ViewModelProviders.of(this).get(CountryFlagViewModel.class);
        serverViewModel = ViewModelProviders.of(this).get(ServerViewModel.class);
    }

    /**
     * The checks run in this order and the first match wins; a state that matches none leaves the
     * button and text unchanged.
     */
    private void handleCoreState(int serviceState, int errorState, int runningTime) {
        if (CoreStates.isDisconnected(serviceState)) {
            showDisconnectedState(serviceState, errorState);
        } else if (CoreStates.isConnecting(serviceState)) {
            showConnecting(serviceState, runningTime);
        } else if (CoreStates.isPreparing(serviceState)) {
            showConnectingTips(serviceState);
        } else if (CoreStates.isConnected(serviceState)) {
            showConnectedState(serviceState);
        } else if (CoreStates.isDisconnecting(serviceState)) {
            showDisconnectingState(serviceState);
        }
    }

    /**
     * The button always shows the disconnected label first. With no error the button is reset; a
     * known error shows a dialog and puts the button in its error state. An unknown code shows no
     * dialog and is appended to the text, for example "[code=7]".
     */
    private void showDisconnectedState(int connectionState, int errorState) {
        operateButton.setText(getString(R.string.core_service_state_tips_disconnected));
        if (errorState == CoreErrors.NONE) {
            infoTextSwitcher.setText(StateTexts.getText(connectionState, 0, this));
            operateButton.reset();
        } else if (errorState == CoreErrors.CONNECT_TIMEOUT || errorState == CoreErrors.HANDSHAKE_TIMEOUT) {
            infoTextSwitcher.setText(getString(R.string.core_service_error_tips_common));
            ErrorDialog.show(this, R.string.core_service_error_tips_connection_timeout);
            operateButton.error();
        } else if (errorState == CoreErrors.PROCESS_EXIT) {
            infoTextSwitcher.setText(getString(R.string.core_service_error_tips_common));
            ErrorDialog.show(this, R.string.core_service_error_tips_process_exit_exception);
            operateButton.error();
        } else if (errorState == CoreErrors.NEED_REBOOT || errorState == CoreErrors.ESTABLISH_FAILED) {
            infoTextSwitcher.setText(getString(R.string.core_service_error_tips_common));
            ErrorDialog.show(this, R.string.core_service_error_tips_need_to_reboot_device);
            operateButton.error();
        } else if (errorState == CoreErrors.NOT_SUPPORTED) {
            infoTextSwitcher.setText(getString(R.string.core_service_error_tips_common));
            ErrorDialog.show(this, R.string.core_service_error_dialog_tips_not_support);
            operateButton.error();
        } else {
            infoTextSwitcher.setText(getString(R.string.core_service_error_tips_common) + " [code=" + errorState + "]");
            operateButton.error();
        }
    }

    private void showConnecting(int connectionState, int runningTime) {
        // Only the connecting state passes the running time to StateTexts, so its text can reflect
        // elapsed time; the other states pass 0.
        infoTextSwitcher.setText(StateTexts.getText(connectionState, runningTime, this));
        operateButton.start();
        operateButton.setText(getString(R.string.core_service_state_connecting));
    }

    private void showConnectingTips(int connectionState) {
        infoTextSwitcher.setText(StateTexts.getText(connectionState, 0, this));
        // Preparing reuses the progress animation but uses a different button label from the
        // connecting state.
        operateButton.start();
        operateButton.setText(getString(R.string.core_service_state_tips_connecting));
    }

    private void showConnectedState(int connectionState) {
        infoTextSwitcher.setText(StateTexts.getText(connectionState, 0, this));
        operateButton.setText(getString(R.string.core_service_state_tips_connected));
        // completed() puts the button in its finished state, and the label is set before it.
        operateButton.completed();
    }

    private void showDisconnectingState(int connectionState) {
        infoTextSwitcher.setText(StateTexts.getText(connectionState, 0, this));
        // Disconnecting shows the same progress animation as connecting.
        operateButton.start();
        operateButton.setText(getString(R.string.core_service_state_disconnecting));
    }

    /**
     * Created with the activity object and attached only while disconnected; the flag URL may be
     * null and is passed through to loadFlagBitmap.
     */
    private Observer<String> flagUrlObserver = new Observer<String>() {
        @Override
        public void onChanged(@Nullable String flagUrl) {
            loadFlagBitmap(flagUrl);
        }
    };

    /**
     * Attached only while connected; a null server is ignored, so the last flag stays on screen.
     */
    private Observer<VPNServer> serverObserver = new Observer<VPNServer>() {
        @Override
        public void onChanged(@Nullable VPNServer vpnServer) {
            if (vpnServer == null) {
                return;
            }
            loadFlagBitmap(vpnServer.getFlagUrl());
        }
    };

    /**
     * Loading runs on a new background thread, and only the two setImageBitmap calls go back to
     * the UI thread. A null loader or a null bitmap leaves both flags unchanged.
     */
    private void loadFlagBitmap(@Nullable final String flagUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FlagBitmapLoader flagLoader = FlagBitmapLoader.getInstance(HomeActivity.this);
                if (flagLoader == null) {
                    return;
                }

                final Bitmap flagBitmap = flagLoader.load(flagUrl);
                if (flagBitmap == null) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countryFlagImage.setImageBitmap(flagBitmap);
                        selectorFlagImage.setImageBitmap(flagBitmap);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows a loading indicator, and either callback closes it and shows a toast; onStart does
     * nothing.
     */
    private void fetchLatestServers() {
        showLoading("Fetching latest servers...", false);
        ServerListUpdater.getInstance(this).update(new UpdateListener() {
            @Override
            public void onSuccess() {
                cancelLoading();
                ToastUtils.show(HomeActivity.this, "Done");
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailed(int errorStatus) {
                cancelLoading();
                ToastUtils.show(HomeActivity.this, "Failed, please make sure Wi-Fi or data bundles has been enabled");
            }
        });
    }

    /**
     * Returns true, meaning the user action is blocked, when there is no view model, when no state
     * has arrived yet, or when CoreStates reports the current state as busy.
     */
    private boolean isActionBlocked() {
        if (coreStateViewModel == null) {
            return true;
        }
        CoreServiceState serviceState = coreStateViewModel.getState().getValue();
        if (serviceState == null) {
            return true;
        }
        return CoreStates.isBusy(this, serviceState.getState(), true);
    }

    private void showStartupDialog() {
        // StartupDialogChecker decides whether to call onShow; a new NoticeDialog is only created
        // when none is currently showing.
        StartupDialogChecker.check(new StartupDialogChecker.Callback() {
            @Override
            public void onShow() {
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                dialog = new NoticeDialog(HomeActivity.this, true);
                dialog.show();
            }
        });
    }
}
