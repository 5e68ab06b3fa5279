package com.syverex.shop.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.syverex.shop.WebApplication;

/**
 * Shows the kept log lines (WebApplication.logList). OneActivity opens it on shaking.
 */
public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setTextIsSelectable(true);
        synchronized (WebApplication.logList) {
            text.setText(TextUtils.join("\n", WebApplication.logList));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    @Override
    protected void onDestroy() {
        // lets a new series of shakes open the screen again
        OneActivity.isLogging = false;
        super.onDestroy();
    }
}
