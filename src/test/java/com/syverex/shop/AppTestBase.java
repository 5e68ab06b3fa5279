/*
 * Base of the Robolectric tests. A MockWebServer answers each request from the routes map by its
 * encoded path and records it, and ModeActivity swaps in a Resources whose fun string is the
 * test's mode. Before each test the server starts on a fixed port and resetState clears
 * singletons, static fields and Timber trees. After each test the VPN is stopped and the server
 * shut down. Helpers build config bodies, launch the activity and poll the main looper until a
 * condition holds.
 */
package com.syverex.shop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syverex.shop.model.ServerUtils;
import com.syverex.shop.view.OneActivity;

import de.blinkt.openvpn.OpenVpnApi;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import timber.log.Timber;

/**
 * Serves the routes that a test puts on 127.0.0.1:18080, where the url strings point, and launches
 * OneActivity with the `fun` that the test gives. Static state that lives on between tests in one
 * process is reset before each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Concurrent collections, because the dispatcher runs on the mock server's threads while the
     * test thread reads and writes them.
     */
    protected final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();

    /** OneActivity reading `fun` as the test sets it. */
    public static class ModeActivity extends OneActivity {
        /**
         * Static so that it is set before buildActivity creates the instance; each launch
         * overwrites it.
         */
        static String mode = "";
        private Resources resources;

        @Override
        public Resources getResources() {
            // Wraps the real resources once, on first use, and returns the same wrapper on every
            // later call.
            if (resources == null) {
                Resources real = super.getResources();
                resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public CharSequence getText(int id) {
                        // Only the fun string is replaced; every other id comes from the real
                        // resources.
                        return id == R.string.fun ? mode : super.getText(id);
                    }
                };
            }
            return resources;
        }
    }

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // Routes match on the encoded path alone, so query strings never change which
                // response is chosen, and an unmatched path gets a 404.
                MockResponse response = routes.get(request.getRequestUrl().encodedPath());
                return response != null ? response : new MockResponse().setResponseCode(404).setBody("not found");
            }
        });
        // A fixed port, because the url strings in the tests are written with it.
        server.start(InetAddress.getByName("127.0.0.1"), 18080);
        resetState();
    }

    /** What a new process of the app would start with. */
    protected void resetState() throws Exception {
        OneActivity.webUrl = "";
        OneActivity.isLogging = false;
        // Data mode is the default; tests that need the file cache switch it off after the reset.
        VpnMgr.dataMode = true;
        // Nulls VpnMgr's private static ins field by reflection, so no manager from an earlier
        // test is carried over.
        Field vpnMgr = VpnMgr.class.getDeclaredField("ins");
        vpnMgr.setAccessible(true);
        vpnMgr.set(null, null);
        // Clears any prepare result that a test set on the VPN service shadow.
        ShadowVpnService.setPrepareResult(null);
        ServerUtils.getInstance().putServer(new ArrayList<>());
        // Drops the LocalBroadcastManager singleton, so receivers registered in earlier tests do
        // not get this test's broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Points the utility library at this test's application.
        com.blankj.utilcode.util.Utils.init(RuntimeEnvironment.getApplication());
        List<Timber.Tree> forest = Timber.forest();
        // Uproots every tree but the one planted last, so exactly one tree stays in the forest.
        for (Timber.Tree old : forest.subList(0, forest.size() - 1)) {
            Timber.uproot(old);
        }
        WebApplication.logList.clear();
    }

    @After
    public void stopServer() throws Exception {
        // Stops any VPN a test started before the server it used goes away.
        OpenVpnApi.stop();
        server.shutdown();
    }

    protected static MockResponse body(String text) {
        return new MockResponse().setBody(text);
    }

    protected static String base64(String text) {
        // NO_WRAP keeps the encoding on one line, with no line breaks inside the config body.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /** The config at url: md5 page and aes lines; as over a network, it answers after onCreate is done. */
    protected void config(String page, String lines) {
        // The body is md5: plus the Base64 of the page, then *aes: plus the Base64 of the lines,
        // each part ended by *.
        routes.put("/config", body("md5:" + base64(page) + "*aes:" + base64(lines) + "*")
                .setHeadersDelay(300, TimeUnit.MILLISECONDS));
    }

    protected ActivityController<ModeActivity> controller;

    protected OneActivity launch(String mode) {
        ModeActivity.mode = mode;
        // setup() runs create, start, postCreate, resume and visible; the controller is kept so
        // tests can later pause, resume or destroy the activity.
        controller = Robolectric.buildActivity(ModeActivity.class).setup();
        return controller.get();
    }

    /** Lets background work and main-thread posts run until the condition holds, for 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of a 50 ms sleep make the 10 s limit; idling the main looper after each sleep
        // lets posted callbacks run, and the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The url that the web view opened, once it opens. */
    protected static String opened(OneActivity activity) throws InterruptedException {
        // Waits for mAgentWeb to be assigned, then reads from the web view's shadow the last url
        // loaded into it.
        waitFor(() -> activity.mAgentWeb != null);
        return shadowOf(activity.mAgentWeb.getWebCreator().getWebView()).getLastLoadedUrl();
    }

    protected boolean logged(String part) {
        // Matches on a substring, so any kept line that contains the text counts, such as a
        // message with a prefix or a stack trace.
        for (int i = 0; i < WebApplication.logList.size(); i++) {
            if (WebApplication.logList.get(i).contains(part)) {
                return true;
            }
        }
        return false;
    }
}
