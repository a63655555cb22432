package com.beldetra.guiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends GuiyouTestBase {

    /** Waits until the application's start tasks have read the settings and set or cancelled the alarm. */
    static void started() {
        Guiyou app = (Guiyou) RuntimeEnvironment.getApplication();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the start tasks", () -> app.threads_per_page == 20 && pool.getActiveCount() == 0
                && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Taps the row of the settings screen with the title. */
    static void tap(PreferenceActivity screen, String title) {
        settle();
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) {
                clickRow(list, i);
                return;
            }
        }
        fail("no row " + title);
    }

    /** Picks the entry of the list dialog shown last. */
    static void choose(String entry) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(String.valueOf(list.getItemAtPosition(i)))) {
                clickRow(list, i);
                settle();
                return;
            }
        }
        fail("no entry " + entry);
    }

    /** Minutes between the checks of the repeating alarm set for CheckNotificationReceiver; 0 if none. */
    static long alarmMinutes() {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(CheckNotificationReceiver.class.getName())) {
                return alarm.interval / 60000;
            }
        }
        return 0;
    }

    @Test
    public void notificationsSetTheRepeatingCheckAtTheChosenFrequencyAndOffCancelsIt() {
        started();
        SettingsActivity settings = open(SettingsActivity.class);
        tap(settings, "消息提醒");
        assertEquals(5, alarmMinutes());
        tap(settings, "提醒检查间隔");
        choose("15分钟");
        assertEquals(15, alarmMinutes());
        tap(settings, "消息提醒");
        assertEquals(0, alarmMinutes());
    }
}
