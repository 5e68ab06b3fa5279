package com.syverex.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.syverex.shop.view.InterWebViewClient;
import com.syverex.shop.view.OneActivity;

import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okio.Okio;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class WebViewTest extends AppTestBase {
    /**
     * Loopback url; the cache test routes its path /page, and appending "2" gives a different
     * start url.
     */
    private static final String PAGE = "http://127.0.0.1:18080/page";

    /**
     * Fails the test at once when the activity opened any url other than the requested one, so
     * later steps never act on a wrong page.
     */
    private OneActivity openPage(String page) throws Exception {
        config(page, "");
        OneActivity activity = launch("");
        assertEquals(page, opened(activity));
        return activity;
    }

    private static WebView webView(OneActivity activity) {
        return activity.mAgentWeb.getWebCreator().getWebView();
    }

    /**
     * Minimal request for calling the clients directly: only the url and the main-frame flag vary,
     * and it always reports a GET with no headers, no redirect and no gesture.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void theIndicatorFollowsTheLoadAndAFailedPageShowsTheErrorLayout() throws Exception {
        WebView web = webView(openPage(PAGE));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ViewGroup parent = (ViewGroup) web.getParent();
        // The page may never load http content into an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // Child 1 of the parent is the indicator: at 40 it must be visible, and at 100 it must be
        // gone.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, parent.getChildAt(1).getVisibility());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, parent.getChildAt(1).getVisibility());

        // A failing sub-resource such as an image must not add the error view, so the parent keeps
        // two children; only the main-frame failure adds a third child holding the error text.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(PAGE + "/a.png", false), null);
        assertEquals(2, parent.getChildCount());
        shadowOf(web).getWebViewClient().onReceivedError(web, request(PAGE, true), null);
        assertEquals("The page could not be loaded.", ((TextView) parent.getChildAt(2)).getText().toString());
    }

    @Test
    public void theCacheIsEmptiedOnlyWhenTheStartUrlChanges() throws Exception {
        // The max-age=600 header makes the response storable, so passing through the client must
        // count one cache write.
        routes.put("/page", new MockResponse().setBody("shop").setHeader("Cache-Control", "max-age=600"));
        OneActivity first = openPage(PAGE);
        InterWebViewClient client = (InterWebViewClient) shadowOf(webView(first)).getWebViewClient();
        // Called directly so the response passes through the client's cache, which the write count
        // below checks.
        WebResourceResponse page = client.shouldInterceptRequest(webView(first), request(PAGE, true));
        assertEquals("shop", Okio.buffer(Okio.source(page.getData())).readUtf8());
        assertEquals(1, client.cache.writeSuccessCount());
        // Destroyed before the relaunch; the next client must still find the stored entry because
        // the start url is the same.
        controller.destroy();

        InterWebViewClient same = (InterWebViewClient) shadowOf(webView(openPage(PAGE))).getWebViewClient();
        assertTrue(same.cache.size() > 0);
        controller.destroy();
        // Only the start url differs here (PAGE + "2"), and that alone must leave the new client's
        // cache empty.
        InterWebViewClient other = (InterWebViewClient) shadowOf(webView(openPage(PAGE + "2"))).getWebViewClient();
        assertEquals(0, other.cache.size());
    }

    @Test
    public void aPageGetsTheChosenFilesOrNullOnCancel() throws Exception {
        // Granted first, so the next activity started for result is the chooser itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OneActivity activity = openPage(PAGE);
        com.just.agentweb.WebChromeClient chrome = (com.just.agentweb.WebChromeClient) shadowOf(webView(activity)).getWebChromeClient();
        // One-element holders let the lambdas store what they receive, since lambdas can capture
        // only effectively final locals.
        Uri[][] files = new Uri[1][];
        Uri[] file = new Uri[1];
        Uri picked = Uri.parse("content://media/images/7");

        // True means the page's callback was taken and will be answered through onActivityResult
        // with the chooser's request code.
        assertTrue(chrome.onShowFileChooser(webView(activity), value -> files[0] = value, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, files[0]);
        // files[0] still holds the earlier pick, so the null assert below proves that the cancel
        // did call back, and with null.
        chrome.onShowFileChooser(webView(activity), value -> files[0] = value, null);
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertNull(files[0]);

        // The single-uri callback of the older openFileChooser path receives the picked uri
        // itself, not an array.
        ValueCallback<Uri> old = value -> file[0] = value;
        chrome.openFileChooser(old);
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, file[0]);
    }

    @Test
    public void backGoesBackInThePageElseToTheBackgroundAndTheLifeCycleReachesTheWebView() throws Exception {
        OneActivity activity = openPage(PAGE);
        WebView web = webView(activity);
        // Two history entries give exactly one step back, so only the first back press can go back
        // in the page.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory(PAGE + "/item");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With history left, the key is consumed and the task stays in front.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // With no history left, onKeyDown returns false and the task moves to the background
        // instead of the activity finishing.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Each controller step must reach the WebView's own pause, resume and destroy.
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
