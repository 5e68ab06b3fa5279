package com.just.agentweb;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Stand-in for the AgentWeb library, which no registry serves: only what OneActivity calls. One object
 * is the builder, the settings, the creator and the life cycle, so each getter below returns it.
 * It puts a WebView with the indicator on top in a parent layout inside the given view group, hands
 * the WebView the given clients and loads the url. Security and other-page settings are accepted and
 * have no effect.
 */
public class AgentWeb {

    public enum SecurityType { DEFAULT_CHECK, STRICT_CHECK }

    private final Activity activity;
    private ViewGroup parent;
    private ViewGroup.LayoutParams parentParams;
    private BaseIndicatorView indicator;
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;
    private int errorLayout;
    private WebView webView;
    private FrameLayout webParentLayout;
    private boolean errorShown;

    private AgentWeb(Activity activity) {
        this.activity = activity;
    }

    public static AgentWeb with(Activity activity) {
        return new AgentWeb(activity);
    }

    public AgentWeb setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams params) {
        this.parent = parent;
        this.parentParams = params;
        return this;
    }

    public AgentWeb setCustomIndicator(BaseIndicatorView indicator) {
        this.indicator = indicator;
        return this;
    }

    public AgentWeb setWebChromeClient(WebChromeClient client) {
        webChromeClient = client;
        return this;
    }

    public AgentWeb setWebViewClient(WebViewClient client) {
        webViewClient = client;
        return this;
    }

    /** The layout shown over the page when the main frame fails to load; the click id is not used. */
    public AgentWeb setMainFrameErrorView(int layoutRes, int clickId) {
        errorLayout = layoutRes;
        return this;
    }

    public AgentWeb setSecurityType(SecurityType type) {
        return this;
    }

    public AgentWeb setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
        return this;
    }

    public AgentWeb interceptUnkownUrl() {
        return this;
    }

    public AgentWeb createAgentWeb() {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webParentLayout = new FrameLayout(activity);
        webParentLayout.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        if (indicator != null) {
            webParentLayout.addView(indicator, new FrameLayout.LayoutParams(-1, -2));
            indicator.hide();
        }
        parent.addView(webParentLayout, parentParams);
        webViewClient.agentWeb = this;
        webView.setWebViewClient(webViewClient);
        webChromeClient.indicator = indicator;
        webView.setWebChromeClient(webChromeClient);
        return this;
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        webView.loadUrl(url);
        return this;
    }

    void showMainFrameError() {
        if (errorShown || errorLayout == 0) {
            return;
        }
        errorShown = true;
        webParentLayout.addView(LayoutInflater.from(activity).inflate(errorLayout, webParentLayout, false));
    }

    public AgentWeb getAgentWebSettings() {
        return this;
    }

    public WebSettings getWebSettings() {
        return webView.getSettings();
    }

    public AgentWeb getWebCreator() {
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getWebParentLayout() {
        return webParentLayout;
    }

    /** The back key goes back in the page history where it can. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public AgentWeb getWebLifeCycle() {
        return this;
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    public void onDestroy() {
        webParentLayout.removeView(webView);
        webView.destroy();
    }
}
