package com.syverex.shop.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ProgressBar;

import com.just.agentweb.BaseIndicatorView;

/**
 * The thin bar over the top of the page that shows its load progress.
 */
public class CoolIndicatorLayout extends BaseIndicatorView {
    private final ProgressBar bar;

    public CoolIndicatorLayout(Context context) {
        super(context);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (3 * getResources().getDisplayMetrics().density)));
    }

    /**
     * Colours the bar so that it shows on the page background: dark blue on white, light blue on black.
     */
    public void initView(boolean isWhite) {
        bar.setProgressTintList(ColorStateList.valueOf(isWhite ? 0xFF1565C0 : 0xFF4FC3F7));
    }

    @Override
    public void setProgress(int newProgress) {
        bar.setProgress(newProgress);
    }
}
