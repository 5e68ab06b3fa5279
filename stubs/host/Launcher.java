import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.syverex.shop.R;
import com.syverex.shop.VpnMgr;
import com.syverex.shop.WebApplication;
import com.syverex.shop.view.OneActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start, no test: stands in for Android's launcher. It starts OneActivity under Robolectric with
 * the app's manifest and resources, against StubServer, on a phone with an accelerometer, as a user who
 * allows storage and the VPN, waits up to 30 s for the background requests and prints what the user sees and the app's kept log lines. With the
 * page open, the user uploads an image to it, then a load of it fails; with the flag shake in `fun`
 * the user shakes the phone eleven times; at the end the user presses back.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        MockWebServer server = StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        OneActivity activity = Robolectric.buildActivity(OneActivity.class).setup().get();
        for (int i = 0; i < 300 && activity.mAgentWeb == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
            if (consent != null && consent.requestCode == VpnMgr.REQ_CODE) {
                // the user allows the VPN once; the system remembers it
                shadowOf(activity).getNextStartedActivity();
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
            } else if (shadowOf(activity).peekNextStartedActivity() != null) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("mode (string fun): '" + activity.getString(R.string.fun) + "'");
        if (activity.mAgentWeb != null) {
            WebView web = activity.mAgentWeb.getWebCreator().getWebView();
            System.out.println("The web view opened " + shadowOf(web).getLastLoadedUrl());
            // the page asks for an image and the user picks one
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> System.out.println("The page got the file " + Arrays.toString(uris)), null);
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            System.out.println("The screen shown: " + chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
            activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
            // the engine reports that the next load of the page failed
            shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(shadowOf(web).getLastLoadedUrl()); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
            }, null);
            View error = activity.mAgentWeb.getWebCreator().getWebParentLayout().getChildAt(2);
            System.out.println("A failed load shows: " + (error instanceof TextView ? ((TextView) error).getText() : "nothing"));
        } else {
            printScreen(activity, "The splash is still shown");
        }
        if (activity.isVVpn) {
            System.out.println("The VPN line kept: " + SPUtils.getInstance("VPN_Check").getString("SELECT"));
        }
        if (activity.isShake) {
            Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            for (int i = 0; i < 11; i++) {
                Thread.sleep(150);
                activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{15, 0, 0}).build());
            }
            printScreen(activity, "Eleven shakes opened nothing");
        }
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("The back key: " + (shadowOf(activity).isTaskMovedToBack() ? "the app went to the background" : "the web view went back"));
        System.out.println("Kept log lines:");
        synchronized (WebApplication.logList) {
            for (String line : WebApplication.logList) {
                System.out.println("  " + line);
            }
        }
        server.shutdown();
    }

    private static void printScreen(OneActivity activity, String none) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println(next == null ? none : "The screen shown: " + (next.getComponent() == null ? next : next.getComponent().getShortClassName()));
    }
}
