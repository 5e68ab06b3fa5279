/*
 * End-to-end tests of the vpn-line mode (fun "vvpn") against the mock server. The config's lines
 * part points at a line list whose servers have their configs downloaded and tried in order. UP's
 * remote is the mock server's own port and DOWN's is a port with nothing on it, so in these tests
 * only UP connects. The tests check which server is kept, the download's headers and query, the
 * time reports sent to /saveTime, and that the page opens however the lines fail.
 */
package com.syverex.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.SPUtils;
import com.syverex.shop.view.OneActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VpnTest extends AppTestBase {
    private static final String PAGE = "http://127.0.0.1:18080/page";
    private static final String UP = "client\nremote 127.0.0.1 18080\n";
    private static final String DOWN = "client\nremote 127.0.0.1 18081\n";

    /** A line list whose n-th server, ip 127.0.0.n, has its config at the n-th url. */
    private void lines(String... configUrls) {
        // Server i, counted from 0, gets channel c plus i, so the third server has channel c2,
        // which its download query later carries.
        StringBuilder json = new StringBuilder("{\"code\":\"0\",\"data\":[");
        for (int i = 0; i < configUrls.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"ip\":\"127.0.0.").append(i + 1)
                    .append("\",\"url\":\"").append(configUrls[i]).append("\",\"channel\":\"c").append(i).append("\"}");
        }
        routes.put("/lines/channel/list", body(json + "]}"));
        // The config's aes part is the /lines/ base, so the line list is requested at its
        // channel/list path.
        config(PAGE, "http://127.0.0.1:18080/lines/");
    }

    private List<RecordedRequest> requestsTo(String path) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest request : requests) {
            if (request.getPath().startsWith(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private String reportedTimes() {
        StringBuilder times = new StringBuilder();
        for (RecordedRequest report : requestsTo("/saveTime")) {
            // A report becomes F when its time is -1 and S otherwise, so FFS reads as two failures
            // and then a success.
            times.append(report.getRequestUrl().queryParameter("time").equals("-1") ? "F" : "S");
        }
        return times.toString();
    }

    @Test
    public void aFailingServerMovesOnToTheNextAndTheOneThatConnectsOpensThePageAndIsKept() throws Exception {
        // a's config is a JSON error body and b's remote has no server behind it, so only c, whose
        // remote is the mock server, connects.
        routes.put("/vpn/a", body("{\"code\":500}"));
        routes.put("/vpn/b", body(DOWN));
        routes.put("/vpn/c", body(UP));
        lines("http://127.0.0.1:18080/vpn/a", "http://127.0.0.1:18080/vpn/b", "http://127.0.0.1:18080/vpn/c");
        OneActivity activity = launch("vvpn");

        assertEquals(PAGE, opened(activity));
        assertTrue(logged("成功"));
        // The ip of the server that connected is stored under SELECT in the VPN_Check preferences.
        assertEquals("127.0.0.3", SPUtils.getInstance("VPN_Check").getString("SELECT"));
        assertEquals("syverex", requestsTo("/lines/").get(0).getRequestUrl().queryParameter("group"));
        RecordedRequest download = requestsTo("/vpn/c").get(0);
        // The download url has client=android and the server's channel appended as its query.
        assertEquals("/vpn/c?client=android&channel=c2", download.getPath());
        assertEquals("shop-app", download.getHeader("AppId"));
        assertEquals("shop-secret", download.getHeader("AppSecret"));
        // Reports come from background work, so the test polls until all three have arrived.
        waitFor(() -> reportedTimes().equals("FFS"));
        RecordedRequest report = requestsTo("/saveTime").get(2);
        assertEquals("Syverex Shop", report.getRequestUrl().queryParameter("app"));
        assertEquals("syverex:127.0.0.3", report.getRequestUrl().queryParameter("remark"));

        // The test expects one more success report after the activity pauses and resumes.
        controller.pause().resume();
        waitFor(() -> reportedTimes().equals("FFSS"));
        // The report is expected to carry -1 as its time whatever number is passed, with the given
        // remark.
        OneActivity.saveTime(false, 42, "manual");
        waitFor(() -> requestsTo("/saveTime").size() == 5);
        assertEquals("/saveTime?app=Syverex%20Shop&time=-1&type=android&remark=manual", requestsTo("/saveTime").get(4).getPath());
    }

    @Test
    public void whenEveryServerFailsThePageOpensAllTheSame() throws Exception {
        routes.put("/vpn/b", body("{\"code\":500}"));
        // a's config url is on a port with no server and b's config is an error body, so neither
        // connects; b being downloaded once shows no server is retried.
        lines("http://127.0.0.1:18081/vpn/a", "http://127.0.0.1:18080/vpn/b");

        assertEquals(PAGE, opened(launch("vvpn")));
        assertTrue(logged("失败"));
        assertEquals(1, requestsTo("/vpn/b").size());
    }

    @Test
    public void aStateBeforeAnyServerIsIgnoredAndWithoutNetworkTheServerIsPassedOver() throws Exception {
        routes.put("/vpn/a", body(UP));
        lines("http://127.0.0.1:18080/vpn/a");
        // Delays the line list by 2 s so that the broadcast below arrives before any server is
        // tried.
        routes.get("/lines/channel/list").setHeadersDelay(2, TimeUnit.SECONDS);
        OneActivity activity = launch("vvpn");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("connectionState").putExtra("state", "DISCONNECTED"));
        // With no active network, netCheck reports false, and the only server is expected to be
        // passed over without a second download.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertEquals(PAGE, opened(activity));
        assertTrue(logged("失败"));
        assertEquals(1, requestsTo("/vpn/a").size());
    }

    @Test
    public void aLineListThatFailsOrIsMissingOpensThePage() throws Exception {
        // lines() with no arguments still writes the config, and removing the route makes the list
        // request get a 404.
        lines();
        routes.remove("/lines/channel/list");
        assertEquals(PAGE, opened(launch("vvpn")));
        assertTrue(logged("失败"));

        controller.destroy();
        WebApplication.logList.clear();
        // The second launch uses a config whose lines part is empty, so there is no line list to
        // ask for.
        config(PAGE, "");
        assertEquals(PAGE, opened(launch("vvpn")));
        assertTrue(logged("失败"));
    }

    @Test
    public void withoutDataModeTheConfigIsCachedAsAFileAndReused() throws Exception {
        // Off data mode the config is written to a file, so the storage permissions are granted
        // first.
        VpnMgr.dataMode = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        routes.put("/vpn/a", body(UP));
        lines("http://127.0.0.1:18080/vpn/a");
        assertEquals(PAGE, opened(launch("vvpn")));
        // The cache file is named as Server.getOvpn gives it, the ip plus .ovpn, under download in
        // the public Downloads folder.
        File cached = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "download/127.0.0.1.ovpn");
        assertEquals(UP, new String(Files.readAllBytes(cached.toPath())));

        controller.destroy();
        // resetState turns data mode back on, so it is switched off again before the second
        // launch.
        resetState();
        VpnMgr.dataMode = false;
        // With the download route gone, the second connection can only succeed from the cached
        // file.
        routes.remove("/vpn/a");
        assertEquals(PAGE, opened(launch("vvpn")));
        assertTrue(logged("成功"));
    }
}
