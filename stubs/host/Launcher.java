import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.blankj.utilcode.util.SPUtils;
import com.syverex.shop.R;
import com.syverex.shop.VpnMgr;
import com.syverex.shop.WebApplication;
import com.syverex.shop.view.OneActivity;

import java.time.Duration;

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
 * flag shake in `fun` the user then shakes the phone eleven times; at the end the user presses back.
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
            System.out.println("The web view opened " + shadowOf(activity.mAgentWeb.getWebCreator().getWebView()).getLastLoadedUrl());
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
        for (String line : WebApplication.logList) {
            System.out.println("  " + line);
        }
        server.shutdown();
    }

    private static void printScreen(OneActivity activity, String none) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println(next == null ? none : "The screen shown: " + (next.getComponent() == null ? next : next.getComponent().getShortClassName()));
    }
}
