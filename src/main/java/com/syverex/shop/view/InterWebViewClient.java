package com.syverex.shop.view;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The page's web view client: it serves the page's GET requests through OkHttp with an HTTP cache in
 * the external cache dir, which OneActivity empties when the start url changes.
 */
public class InterWebViewClient extends WebViewClient {
    public final Cache cache;
    private final OkHttpClient client;
    private AgentWeb agentWeb;

    /** url: the page that opens. */
    public InterWebViewClient(Activity activity, String url) {
        cache = new Cache(new File(activity.getExternalCacheDir(), "cache"), 50L * 1024 * 1024);
        client = new OkHttpClient.Builder().cache(cache).build();
    }

    public void initClient(AgentWeb agentWeb) {
        this.agentWeb = agentWeb;
    }

    /** Null, so that the web view loads the request itself, for other methods and schemes and on an I/O error. */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!"GET".equals(request.getMethod()) || !url.startsWith("http")) {
            return null;
        }
        CookieManager cookies = CookieManager.getInstance();
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        String cookie = cookies.getCookie(url);
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        try {
            Response response = client.newCall(builder.build()).execute();
            for (String setCookie : response.headers("Set-Cookie")) {
                cookies.setCookie(url, setCookie);
            }
            Map<String, String> headers = new HashMap<>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            MediaType type = response.body().contentType();
            return new WebResourceResponse(type == null ? "text/html" : type.type() + "/" + type.subtype(),
                    type == null || type.charset() == null ? null : type.charset().name(),
                    response.code(), response.message().isEmpty() ? "OK" : response.message(),
                    headers, response.body().byteStream());
        } catch (IOException e) {
            return null;
        }
    }
}
