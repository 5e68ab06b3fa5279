/*
 * Tests how OneActivity picks and shows its start page from the config the base class serves. They
 * cover the config url that answers, a home.php page whose sign field carries the Base64 page url,
 * a list of page urls with one dead, the bundled page of quick mode, and the white and noTime
 * flags. They also check that the splash image stays up until three seconds of main-looper time
 * have passed.
 */
package com.syverex.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.syverex.shop.view.OneActivity;

import java.time.Duration;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class StartConfigTest extends AppTestBase {
    private static final String PAGE = "http://127.0.0.1:18080/page";

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void defaultModeOpensThePageOfTheConfigThatAnswersThenTheSplashFades() throws Exception {
        // /config-none answers with text that is no config, which the test expects to see logged
        // while /config still opens the page.
        routes.put("/config-none", body("maintenance"));
        config(PAGE, "");
        OneActivity activity = launch("");

        assertEquals(PAGE, opened(activity));
        assertTrue(logged("错误: 2222:maintenance"));
        // Waits for a failure callback to be logged before checking the splash state.
        waitFor(() -> logged(" onFailure: "));
        View container = activity.findViewById(R.id.container);
        assertEquals(Color.BLACK, background(container));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sp_img).getVisibility());
        // Moves the main looper's clock on by three seconds, enough for the splash image to be
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sp_img).getVisibility());
        assertEquals(View.VISIBLE, activity.mAgentWeb.getWebCreator().getWebParentLayout().getVisibility());
    }

    @Test
    public void homePhpIsAskedForThePageWithTheLaunchDetails() throws Exception {
        config("http://127.0.0.1:18080/home.php", "");
        // home.php answers JSON whose sign is the Base64 of the real page url plus ?from=home, and
        // that decoded url is what the test expects to open.
        routes.put("/home.php", body("{\"sign\":\"" + base64(PAGE + "?from=home") + "\"}"));

        assertEquals(PAGE + "?from=home", opened(launch("")));
        RecordedRequest home = null;
        for (RecordedRequest request : requests) {
            // Keeps the last request made to home.php, in case it was asked more than once.
            home = request.getPath().startsWith("/home.php") ? request : home;
        }
        assertEquals("Syverex Shop", home.getRequestUrl().queryParameter("way"));
        // Passing null as the Context is fine because getLocalIpAddress never reads it.
        assertEquals(IPUtils.getLocalIpAddress(null), home.getRequestUrl().queryParameter("ip"));
        assertEquals("android", home.getRequestUrl().queryParameter("type"));
        assertEquals("1", home.getRequestUrl().queryParameter("val"));
    }

    @Test
    public void ofSeveralPageUrlsTheOneThatAnswersOpens() throws Exception {
        // The first url uses a port where no mock server listens, so it fails and is logged as
        // broken before the second one opens.
        config("http://127.0.0.1:18081/dead," + PAGE, "");
        routes.put("/page", body("shop"));

        assertEquals(PAGE, opened(launch("")));
        assertTrue(logged("broken url: http://127.0.0.1:18081/dead"));
    }

    @Test
    public void quickModeOpensTheBundledPage() throws Exception {
        assertEquals("file:///android_asset/index.html", opened(launch("quick")));
    }

    @Test
    public void whiteAndNoTimeFlagsGiveAWhiteFullScreen() throws Exception {
        config(PAGE, "");
        OneActivity activity = launch("white noTime");

        opened(activity);
        assertEquals(Color.WHITE, background(activity.findViewById(R.id.container)));
        assertEquals(Color.WHITE, background(activity.mAgentWeb.getWebCreator().getWebParentLayout()));
        // Checks that the fullscreen bit is set among the window's flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
