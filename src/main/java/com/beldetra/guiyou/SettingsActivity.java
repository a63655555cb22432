/*
 * Shows the main preference screen from R.xml.preference. In onPostCreate it attaches listeners:
 * one clears the image cache in the background, three open SubSettingsActivity with a category
 * extra, and the others react to dark mode and notification changes. Dark mode is shown as a
 * translucent black view laid over the window, added or removed in onResume according to the flag
 * held in the Guiyou application. Notification changes are saved at once and then used to schedule
 * or cancel the same repeating alarm that Guiyou manages.
 */
package com.beldetra.guiyou;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

// 显示设置界面

public class SettingsActivity extends PreferenceActivity {

    /**
     * The overlay currently added to the window manager, or null when none is added. onResume and
     * onDestroy check it so the view is not added twice or removed when absent.
     */
    private TextView darkView;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
    }

    /**
     * 初始化各设置项的监听器
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Returning false from these click listeners leaves the click unconsumed, so the
        // preference's own click handling still runs.
        Preference cleanCache = findPreference("pref_clean_cache");
        cleanCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new CleanCacheTask().execute();
                return false;
            }
        });

        Preference byrSettings = findPreference("pref_byr");
        byrSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplicationContext(), SubSettingsActivity.class);
                // The category extra selects which preference XML SubSettingsActivity loads, so
                // these values must match the ones it checks.
                intent.putExtra("category", "byr");
                startActivity(intent);
                return false;
            }
        });

        Preference byjwSettings = findPreference("pref_byjw");
        byjwSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplicationContext(), SubSettingsActivity.class);
                intent.putExtra("category", "byjw");
                startActivity(intent);
                return false;
            }
        });

        Preference buptlibSettings = findPreference("pref_buptlib");
        buptlibSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplicationContext(), SubSettingsActivity.class);
                intent.putExtra("category", "buptlib");
                startActivity(intent);
                return false;
            }
        });

        // 更改黑暗模式
        Preference darkMode = findPreference("dark_mode");
        darkMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The application field is set directly so that onResume, and any screen that
                // reads the field, sees the new value at once.
                boolean value = (Boolean) newValue;
                Guiyou application = (Guiyou) getApplication();
                application.dark_mode = value;
                onResume(); // 更改黑暗模式
                // Returning true lets the preference store the new value.
                return true;
            }
        });

        // 更改提醒设置
        Preference checkNotification = findPreference("check_notification");
        checkNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Change listeners run before the new value is saved, so it is stored first for
                // the settings read inside.
                preference.getEditor().putBoolean(preference.getKey(), (Boolean) newValue).commit();
                updateNotificationSettings();
                return true;
            }
        });
        Preference checkNotificationFrequency = findPreference("check_notification_frequency");
        checkNotificationFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The list preference supplies its value as a string of minutes. It is stored as a
                // string because updateNotificationSettings parses it.
                preference.getEditor().putString(preference.getKey(), (String) newValue).commit();
                updateNotificationSettings();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // 黑暗模式
        Guiyou application = (Guiyou) getApplication();
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (application.dark_mode) {
            if (darkView == null) {
                // The overlay is neither focusable nor touchable, so input passes through to the
                // preferences beneath it. Its color 0x99000000 is black at alpha 0x99 of 0xFF,
                // about 60 percent.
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

    /**
     * Reads the saved preferences rather than the Guiyou fields. It uses the same request code 0
     * and receiver intent as Guiyou, so enabling replaces the existing alarm and disabling cancels
     * it.
     */
    private void updateNotificationSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean check_notification = settings.getBoolean("check_notification",false);
        int check_notification_frequency = Integer.parseInt(settings.getString("check_notification_frequency",
                "5"));

        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, new Intent(this, CheckNotificationReceiver.class), 0);
        if (check_notification) {
            // The interval is in milliseconds: a stored 10 gives 10 * 60 * 1000 = 600000.
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), check_notification_frequency * 60 * 1000, sender);
        } else {
            alarm.cancel(sender);
        }
    }

    /**
     * 清理缓存
     */
    class CleanCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(getApplicationContext(),
                    "正在清除", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only the entries listed directly in the cache directory are deleted. File.delete
            // does not remove a directory that still has contents.
            File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
            for (File file : cacheDir.listFiles()) {
                file.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Toast.makeText(getApplicationContext(),
                    "清除完毕", Toast.LENGTH_SHORT).show();
        }
    }
}
