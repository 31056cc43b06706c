/*
 * Robolectric tests for WebViewManager and what surrounds it: the page bridge, click handling,
 * payload and bounds, and reports to a monitor service. A monitor is simulated by installing its
 * package in the shadow PackageManager and binding the component to a MonitorService binder.
 * Main-looper work runs only when a test calls idle. @After uninstalls the package and resets the
 * manager, because getInstance hands every test the same object.
 */
package com.cyratra.android.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.cyratra.android.MonitorClient;
import com.cyratra.android.monitor.MobileLoaderChange;
import com.cyratra.android.monitor.SdkFeature;
import com.cyratra.android.utils.SdkInfoHelper;
import com.cyratra.monitor.MonitorService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest {
	private static final String CONTENT = "https://example.com/c";
	private final Application app = RuntimeEnvironment.getApplication();
	private final WebViewManager manager = WebViewManager.getInstance();
	private final ComponentName monitorName = SdkInfoHelper.getMonitorConfig(app);
	/**
	 * Listeners append to this list, so each test can check both the order and the content of the
	 * callbacks.
	 */
	private final List<String> calls = new ArrayList<>();

	@After
	public void resetManager() {
		shadowOf(app.getPackageManager()).removePackage(monitorName.getPackageName());
		// The chained re-init also clears the click listener and sets the log level back to ERROR
		// for the next test.
		manager.init(app).setOnClickListener(null).setLogLevel(Log.ERROR);
		manager.setAllowNonOrganicClickOverride(Map.of());
	}

	private static void idle() {
		// Runs every task already posted to the paused main looper, including JsBridge callbacks
		// and Messenger deliveries.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastJs(WebView webView) {
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	private WebView registered() throws InterruptedException {
		WebView webView = new WebView(app);
		manager.registerWebViewWithListener(webView, new RenderListener() {
			@Override
			public void onRenderSuccess(WebView view, String placementName, int height) {
				// Records whether the callback ran on the main looper, so a result like success
				// p1300true (placement p1, height 300, true) proves the thread hop.
				calls.add("success " + placementName + height + (Looper.myLooper() == Looper.getMainLooper()));
			}

			@Override
			public void onRenderFailure(WebView view, String placementName, String reason) {
				calls.add("failure " + placementName + reason);
			}
		});
		// the device name lookup runs on its own thread, then answers on the main looper
		for (int i = 0; i < 500 && lastJs(webView) == null; i++) {
			// Polls at most 500 times, about five seconds, until the page has received its first
			// script.
			Thread.sleep(10);
			idle();
		}
		assertEquals("taboolaMobile.webviewRegistered()", lastJs(webView));
		return webView;
	}

	private static JsBridge bridge(WebView webView) {
		return (JsBridge) shadowOf(webView).getJavascriptInterface(WebViewManager.JS_INTERFACE_NAME);
	}

	private MonitorService startMonitor(String mobileLoaderUrl) {
		HashMap<Integer, SdkFeature> features = new HashMap<>();
		features.put(1, new MobileLoaderChange(mobileLoaderUrl));
		MonitorService monitor = new MonitorService(features);
		PackageInfo info = new PackageInfo();
		info.packageName = monitorName.getPackageName();
		// Installing the package is what lets the manager see a monitor;
		// initWithoutMonitorBindsNothing leaves it out and expects no binding.
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app).setComponentNameAndServiceForBindService(monitorName, monitor.onBind(null));
		manager.init(app);
		// Runs the service connection and the queued REGISTER delivery before the test inspects
		// the monitor.
		idle();
		return monitor;
	}

	private static Message last(MonitorService monitor) {
		// Idles first, because Messenger messages reach the service through the main looper.
		idle();
		return monitor.received.get(monitor.received.size() - 1);
	}

	@Test
	public void initWithoutMonitorBindsNothing() {
		manager.init(app);
		assertFalse(manager.isEnabled());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void initWithMonitorRegistersAndTakesFeatureSet() {
		MonitorService monitor = startMonitor("http://127.0.0.1:1/loader.js");
		assertTrue(manager.isEnabled());
		assertEquals(MonitorClient.REGISTER, monitor.received.get(0).what);
		assertTrue(monitor.received.get(0).getData().getString("SDK_INFO").contains(app.getPackageName()));
		// Feature set entry 1 comes back as the manager's MobileLoaderChange, holding the url
		// passed to startMonitor.
		assertEquals("http://127.0.0.1:1/loader.js", manager.getMobileLoaderChange().getMobileLoaderUrl());
		manager.unregisterWebView(new WebView(app));
		// The unregister error goes through Logger.error, whose reportError arrives as the
		// monitor's last message under MESSAGE.
		assertEquals("unregisterWebView: WebView is not registered", last(monitor).getData().getString("MESSAGE"));
	}

	@Test
	public void registerTellsPageAndUnregisterDetaches() throws Exception {
		WebView webView = registered();
		JsBridge bridge = bridge(webView);
		manager.registerWebView(webView);
		// Registering the same view a second time keeps the first bridge object instead of adding
		// another.
		assertEquals(bridge, bridge(webView));
		manager.unregisterWebView(webView);
		assertNull(bridge(webView));
		manager.unregisterWebView(webView);
		// Counts the lines under the WebViewManager tag after both repeated calls, with the level
		// at ERROR.
		assertEquals(2, ShadowLog.getLogsForTag("WebViewManager").size());
	}

	@Test
	public void renderAndResizeReachListenersOnMainThread() throws Exception {
		WebView webView = registered();
		manager.setOnResizeListener(webView, (view, placementName, height) -> calls.add("resize " + placementName + height));
		// The calls come from a plain thread, as they would from the WebView's bridge thread;
		// nothing runs until idle, so the order checked afterwards is the posting order.
		Thread page = new Thread(() -> {
			bridge(webView).onRenderSuccess("p1", 300);
			bridge(webView).onRenderFailure("p2", "timeout");
			bridge(webView).onResize("p1", 420);
		});
		page.start();
		page.join();
		idle();
		assertEquals(List.of("success p1300true", "failure p2timeout", "resize p1420"), calls);
	}

	@Test
	public void clickListenerAnswerDecidesWhetherSdkOpensUrl() throws Exception {
		JsBridge bridge = bridge(registered());
		// calls.add returns true, so the listener answers true only for itemId "open": "keep"
		// stops the SDK, while "open" lets it start an ACTION_VIEW intent.
		manager.setOnClickListener((placementName, itemId, clickUrl, isOrganic) -> calls.add(itemId) && itemId.equals("open"));
		bridge.onItemClick("p1", "keep", CONTENT + 1, true);
		bridge.onItemClick("p1", "open", CONTENT + 2, true);
		idle();
		assertEquals(List.of("keep", "open"), calls);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(CONTENT + 2, opened.getDataString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void nonOrganicOverridePrefersRegistrationValue() throws Exception {
		WebView webView = registered();
		// This listener always answers false, so any click it sees opens nothing.
		manager.setOnClickListener((placementName, itemId, clickUrl, isOrganic) -> calls.add(itemId) && false);
		// A non-organic click with the manager flag off skips the listener, so the SDK opens
		// CONTENT + 1.
		bridge(webView).onItemClick("p1", "managerOff", CONTENT + 1, false);
		idle();
		manager.setAllowNonOrganicClickOverride(Map.of("allowNonOrganicClickOverride", "true"));
		bridge(webView).onItemClick("p1", "managerOn", CONTENT + 2, false);
		idle();
		// The registration's false now outweighs the manager's true, so registrationOff skips the
		// listener and opens CONTENT + 3.
		manager.setExtraProperties(webView, Map.of("allowNonOrganicClickOverride", "false"));
		bridge(webView).onItemClick("p1", "registrationOff", CONTENT + 3, false);
		idle();
		assertEquals(List.of("managerOn"), calls);
		// Only managerOn reached the listener and it opened nothing; the two started urls come
		// back latest first.
		assertEquals(CONTENT + 3, shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals(CONTENT + 1, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void payloadCarriesAdditionalDataDeviceAndExtraProperties() throws Exception {
		WebView webView = registered();
		manager.setExtraProperties(webView, Map.of("isUsedInTaboolaWidget", "true", "mediatedVia", "mediator", "page", "home"));
		JSONObject payload = new JSONObject(bridge(webView).getPayload());
		// With no device extra property, the payload carries the text "undefined".
		assertEquals("undefined", payload.getString("device"));
		assertEquals("home", payload.getString("page"));
		// mediatedVia from the extra properties appears inside additional_data as mediated_via,
		// with keys named as SdkInfoHelper.getAdditionalData names them.
		assertEquals("mediator", payload.getJSONObject("additional_data").getString("mediated_via"));
		assertEquals(app.getPackageName(), payload.getJSONObject("additional_data").getString("app_package"));
		manager.setExtraProperties(webView, Map.of("device", "given"));
		assertEquals("given", new JSONObject(bridge(webView).getPayload()).getString("device"));
	}

	@Test
	public void visibleBoundsAndExternalRectsOnScroll() throws Exception {
		WebView webView = registered();
		JSONObject bounds = new JSONObject(bridge(webView).getVisibleBounds());
		assertTrue(bounds.getJSONObject("nativeWindowRect").getInt("width") > 0);
		// Fires the view tree's scroll callback directly; while the page hasn't enabled external
		// rects, no script is sent, so the last one is still webviewRegistered.
		ReflectionHelpers.callInstanceMethod(webView.getViewTreeObserver(), "dispatchOnScrollChanged");
		assertEquals("taboolaMobile.webviewRegistered()", lastJs(webView));
		bridge(webView).setExternalRectsEnabled(true);
		// Advances the paused main looper's clock by one second, so delayed tasks due by then run
		// before the next scroll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ReflectionHelpers.callInstanceMethod(webView.getViewTreeObserver(), "dispatchOnScrollChanged");
		assertTrue(lastJs(webView).startsWith("taboolaMobile.notifyExternalRects({\"webViewRect\""));
	}

	@Test
	public void monitorServesMobileLoaderGetsTrcRequestsAndDrivesPage() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back below with
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/loader.js", exchange -> {
			exchange.sendResponseHeaders(200, 8);
			exchange.getResponseBody().write("loader()".getBytes());
			exchange.close();
		});
		server.start();
		MonitorService monitor = startMonitor("http://127.0.0.1:" + server.getAddress().getPort() + "/loader.js");
		WebView webView = registered();
		// The request for the loader url is answered with the body fetched from the url the
		// monitor supplied.
		byte[] loader = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://cdn.example.com/mobile-loader.js").getData().readAllBytes();
		server.stop(0);
		assertEquals("loader()", new String(loader));
		// Null means the WebView loads the request itself; its decoded url, with %20 turned into a
		// space, is still reported to the monitor.
		assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://trc.cyratra.com/json?u=a%20b"));
		assertEquals("https://trc.cyratra.com/json?u=a b", last(monitor).getData().getString("URL"));

		bridge(webView).reportImpression(CONTENT);
		last(monitor);
		// Monitor commands come back as JavaScript run in the page, with the placement name quoted
		// and the properties JSON passed unchanged.
		monitor.editProperties("p1", "{\"mode\":\"dark\"}");
		idle();
		assertEquals("taboolaMobile.editProperties(\"p1\", {\"mode\":\"dark\"})", lastJs(webView));
		monitor.highlightPlacement("p1");
		idle();
		assertEquals("taboolaMobile.highlightPlacement(\"p1\")", lastJs(webView));
	}

	@Test
	public void reportsReachMonitorOnlyWhenEnabled() throws Exception {
		// No monitor is installed yet, so this report goes nowhere.
		bridge(registered()).reportClose(CONTENT);
		idle();
		MonitorService monitor = startMonitor(null);
		JsBridge bridge = bridge(registered());
		bridge.reportImpression(CONTENT);
		String uuid = last(monitor).getData().getString("UUID");
		bridge.reportClick(CONTENT);
		assertEquals(204, last(monitor).what);
		bridge.reportEvent(CONTENT, "scroll", "50");
		assertEquals("scroll", last(monitor).getData().getString("ACTION"));
		bridge.reportClose(CONTENT);
		assertEquals(206, last(monitor).what);
		// The close carries the same UUID that the impression got for the same content url.
		assertEquals(uuid, last(monitor).getData().getString("UUID"));
	}

	@Test
	public void logLevelFiltersDebugLines() {
		manager.setLogLevel(Log.DEBUG).unregisterWebView(new WebView(app));
		// At DEBUG the unregister writes two lines for the tag; back at ERROR the same call adds
		// only one, because the debug line is filtered out.
		assertEquals(2, ShadowLog.getLogsForTag("WebViewManager").size());
		manager.setLogLevel(Log.ERROR).unregisterWebView(new WebView(app));
		assertEquals(3, ShadowLog.getLogsForTag("WebViewManager").size());
	}
}
