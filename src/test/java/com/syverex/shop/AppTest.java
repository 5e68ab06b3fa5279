/*
 * Robolectric tests of the kept log, the crash handler, the shake gesture that opens the log
 * screen and the vpn-mode splash. The log test writes more lines than are kept, then checks that
 * the oldest are dropped. The shake test calls the activity's sensor callback directly with spaced
 * accelerometer events. It checks that the log screen opens on the eleventh shake, that no further
 * screen starts while one is open, and that one more shake opens it again after it is destroyed.
 */
package com.syverex.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syverex.shop.view.LogActivity;
import com.syverex.shop.view.OneActivity;
import com.syverex.shop.view.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import timber.log.Timber;

public class AppTest extends AppTestBase {

    @Test
    public void theLogKeepsTheNewest1000LinesAndACrashIsLoggedAndHandedOn() {
        for (int i = 0; i < 1005; i++) {
            Timber.i("line %d", i);
        }
        assertEquals(1000, WebApplication.logList.size());
        assertEquals("line 5", WebApplication.logList.get(0));

        Throwable[] handedOn = new Throwable[1];
        // Must come before new CrashHandler(), because the handler reads the default handler into
        // its field when it is constructed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        RuntimeException crash = new RuntimeException("boom");
        new CrashHandler().uncaughtException(Thread.currentThread(), crash);
        // Timber logs the throwable's stack trace along with the message, and the trace begins
        // with the exception's class and message.
        assertTrue(logged("java.lang.RuntimeException: boom"));
        assertSame(crash, handedOn[0]);
    }

    /**
     * Each event follows a real 110 ms sleep, so consecutive events are at least that far apart in
     * wall-clock time.
     */
    private static void shake(OneActivity activity, int times) throws InterruptedException {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < times; i++) {
            Thread.sleep(110);
            activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{15, 0, 0}).build());
        }
    }

    @Test
    public void elevenShakesOpenTheLogScreenAgainOnceItHasClosed() throws Exception {
        // The config has to answer so the page opens, and the test waits for that before shaking.
        config("http://127.0.0.1:18080/page", "");
        OneActivity activity = launch("shake");
        opened(activity);
        shake(activity, 10);
        // Ten shakes are not yet enough to start any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shake(activity, 1);
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());

        ActivityController<LogActivity> screen = Robolectric.buildActivity(LogActivity.class, log).setup();
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        TextView text = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        // The log screen shows lines written earlier in the run, here the entry for the page that
        // opened.
        assertTrue(text.getText().toString().contains("Enter:http://127.0.0.1:18080/page"));
        shake(activity, 1);
        // While the log screen is alive a further shake starts nothing, since
        // OneActivity.isLogging is cleared only in LogActivity.onDestroy.
        assertNull(shadowOf(activity).getNextStartedActivity());
        screen.destroy();
        shake(activity, 1);
        assertEquals(LogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vpnModeShowsTheSplashScreen() {
        // In vpn mode the launch itself starts the splash screen, which is read back as the next
        // started activity.
        Intent splash = shadowOf(launch("vpn")).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity screen = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertEquals("Loading…", ((TextView) screen.findViewById(R.id.sp_txt)).getText().toString());
    }
}
