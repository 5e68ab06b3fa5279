package com.just.agentweb;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for AgentWeb's indicator type: a view over the top of the page that shows the load
 * progress while a page loads.
 */
public abstract class BaseIndicatorView extends FrameLayout {

    public BaseIndicatorView(Context context) {
        super(context);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public abstract void setProgress(int newProgress);
}
