/*
 * Shows the splash layout and fills its text view with the time string resource, which the tests
 * expect to read as a loading message.
 */
package com.syverex.shop.view;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.syverex.shop.R;

/**
 * The splash screen of vpn mode.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView spTxt = findViewById(R.id.sp_txt);
        spTxt.setText(getResources().getText(R.string.time));
    }
}
