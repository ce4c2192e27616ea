/*
 * Shows the terms screen with the same lock-screen and secure window flags as the call screen,
 * picking a theme before the layout is inflated. A stored "night" preference decides the theme;
 * without one, the current hour decides, so 22:00 gives iloeNaughty and 14:00 gives iloePassion.
 */
package ru.obbeto.chat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;

public class iloeTerms extends AppCompatActivity {
    private boolean nightMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE
                , WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences sp = getSharedPreferences("iloeSettings", MODE_PRIVATE);
        if (sp.contains("night")) {
            nightMode = sp.getBoolean("night", nightMode);
        } else {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // hour > 19 covers 20 to 23 and hour < 6 covers 0 to 5, so night runs from 20:00 to
            // 05:59.
            if (hour > 19 || hour < 6) {nightMode = true;}
        }
        // The theme is set before setContentView, because views inflated earlier would not pick it
        // up.
        setTheme(nightMode ? R.style.iloeNaughty : R.style.iloePassion);
        setContentView(R.layout.iloeterms);
    }
}
