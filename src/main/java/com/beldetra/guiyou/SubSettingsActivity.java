/*
 * Shows one group of account preferences chosen by the "category" extra from SettingsActivity: it
 * sets the title and loads the matching preference XML, and it closes itself for any other value.
 * When the Guiyou dark_mode flag is set, it covers the window with the same translucent overlay
 * that SettingsActivity uses.
 */
package com.beldetra.guiyou;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.WindowManager;
import android.widget.TextView;

// 二级设置
public class SubSettingsActivity extends PreferenceActivity {

    /**
     * The overlay in the window manager, or null when none is added.
     */
    private TextView darkView;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String category = getIntent().getStringExtra("category");
        // byr, byjw and buptlib are the values SettingsActivity sends.
        if (category.equals("byr")) {
            setTitle("北邮人论坛");
            addPreferencesFromResource(R.xml.pref_byr);
        } else if (category.equals("byjw")) {
            setTitle("北邮教务");
            addPreferencesFromResource(R.xml.pref_byjw);
        } else if (category.equals("buptlib")) {
            setTitle("北邮图书馆");
            addPreferencesFromResource(R.xml.pref_buptlib);
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 黑暗模式
        Guiyou application = (Guiyou) getApplication();
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The flag is checked on every resume, so the overlay matches the current setting each
        // time this screen comes to the front.
        if (application.dark_mode) {
            if (darkView == null) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                        WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                darkView = new TextView(this);
                darkView.setBackgroundColor(0x99000000);
                mWindowManager.addView(darkView, lp);
            }
        } else {
            if (darkView != null) {
                mWindowManager.removeView(darkView);
                darkView = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dark mode overlay lives in the window manager, not in the activity's own views.
        if (darkView != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(darkView);
        }
        super.onDestroy();
    }
}
