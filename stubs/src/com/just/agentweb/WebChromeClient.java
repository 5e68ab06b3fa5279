package com.just.agentweb;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Stand-in for AgentWeb's WebChromeClient: drives the indicator from the load progress.
 */
public class WebChromeClient extends android.webkit.WebChromeClient {
    BaseIndicatorView indicator;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (indicator == null) {
            return;
        }
        if (newProgress < 100) {
            indicator.show();
            indicator.setProgress(newProgress);
        } else {
            indicator.hide();
        }
    }

    /** The file chooser that WebView calls by name before Android 5.0. */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
    }
}
