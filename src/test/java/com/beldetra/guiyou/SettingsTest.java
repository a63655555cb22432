/*
 * Drives the settings screens through their preference rows and dialogs, then reads the results
 * back from the default preferences, the client classes, the window manager and the alarm manager.
 * Rows are found by their visible titles, so a renamed title breaks these tests. The tests cover
 * stored values, cache clearing, the dark-mode overlay on current and later screens, and the
 * repeating notification alarm and its interval.
 */
package com.beldetra.guiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.beldetra.guiyou.utils.ByrClient;
import com.beldetra.guiyou.utils.GuiyouClient;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class SettingsTest extends GuiyouTestBase {

    /** Taps the row of the settings screen with the title. */
    private static void tap(PreferenceActivity screen, String title) {
        // Settling first lets the preference list lay out its rows, so the count and item lookups
        // below see them.
        settle();
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf turns a null title into "null", so the comparison never throws.
            if (title.equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) {
                clickRow(list, i);
                return;
            }
        }
        fail("no row " + title);
    }

    /** The titles of the rows of the settings screen. */
    private static String titles(PreferenceActivity screen) {
        settle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getListView().getCount(); i++) {
            titles.add(String.valueOf(((Preference) screen.getListView().getItemAtPosition(i)).getTitle()));
        }
        return titles.toString();
    }

    /** Taps the text setting with the title, types the text into its dialog and confirms it. */
    private static void type(PreferenceActivity screen, String title, String text) {
        tap(screen, title);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText(text);
        // The positive button is what makes the preference store the text typed into its edit
        // field.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Whether the dim overlay of dark mode lies over the activity's window. */
    private static boolean dimmed(Activity activity) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            // The dark-mode overlay is recognised as a window-manager view that has this activity
            // as its context and the plain application window type.
            if (view.getContext() == activity && ((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION) {
                return true;
            }
        }
        return false;
    }

    /** Picks the entry of the list dialog shown last. */
    private static void choose(String entry) {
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
    private static long alarmMinutes() {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(CheckNotificationReceiver.class.getName())) {
                // The interval is in milliseconds, so an interval of 300000 gives 5.
                return alarm.interval / 60000;
            }
        }
        // 0 means no scheduled alarm targets the receiver, which is the state after notifications
        // are turned off.
        return 0;
    }

    @Test
    public void settingsShowAndStoreEveryPreferenceCleanTheCacheAndOpenTheAccountScreens() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class);
        // The main screen's rows in order; the first three open account screens, and the last
        // clears the cache.
        assertEquals("[北邮人论坛, 北邮教务, 北邮图书馆, 夜间模式, 消息提醒, 提醒检查间隔, 退出后停止提醒, 清除缓存]",
                titles(settings));

        // An empty file in the image loader's cache directory gives the clean action something to
        // delete; the directory must be empty afterwards.
        File cache = StorageUtils.getCacheDirectory(settings);
        assertTrue(new File(cache, "image").createNewFile());
        tap(settings, "清除缓存");
        // The first toast appears at once, and the second only once the background clearing ends,
        // hence the wait.
        assertEquals("正在清除", toast());
        waitFor("the cache emptied", () -> "清除完毕".equals(toast()));
        assertEquals(0, cache.list().length);

        // Each entry holds the row on the main screen, the title of its login setting on the sub
        // screen, and the rows that sub screen shows.
        String[][] accounts = { { "北邮人论坛", "用户名", "[用户名, 密码, 显示客户端名称, 图片质量, 引用方式, 每页文章数, 每页主题数]" },
                { "北邮教务", "学号", "[学号, 密码]" }, { "北邮图书馆", "借书证号", "[借书证号, 密码, 到期提醒天数]" } };
        for (String[] account : accounts) {
            tap(settings, account[0]);
            // The tap only records the intent it starts, so the sub screen is built and shown from
            // that intent.
            SubSettingsActivity screen = Robolectric.buildActivity(SubSettingsActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().visible().get();
            assertEquals(account[0], screen.getTitle().toString());
            assertEquals(account[2], titles(screen));
            // Typed values are the account title plus 号 for the login and 密 for the password, so
            // each stored key can be matched to its screen.
            type(screen, account[1], account[0] + "号");
            type(screen, "密码", account[0] + "密");
        }
        // A TreeMap sorts the keys, so this comparison does not depend on the preference map's
        // order; untouched settings appear with their stored values, such as threads_per_page=20.
        assertEquals("{articles_per_page=10, book_delay=3, buptlib_password=北邮图书馆密, buptlib_username=北邮图书馆号, "
                + "byjw_password=北邮教务密, byjw_username=北邮教务号, byr_password=北邮人论坛密, byr_username=北邮人论坛号, "
                + "check_notification=false, check_notification_frequency=5, dark_mode=false, display_client_name=true, "
                + "image_type=2, quote_type=0, stop_notification_after_exit=true, threads_per_page=20}",
                new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(settings).getAll()).toString());
        // Fresh clients read the same preferences, showing that the typed logins reach both client
        // classes.
        ByrClient forumClient = new ByrClient(settings);
        GuiyouClient campusClient = new GuiyouClient(settings);
        assertEquals("北邮人论坛号 北邮人论坛密 北邮教务号 北邮教务密 北邮图书馆号 北邮图书馆密", String.join(" ",
                forumClient.getUsername(), forumClient.getPassword(), campusClient.getByjwUsername(),
                campusClient.getByjwPassword(), campusClient.getBuptlibUsername(), campusClient.getBuptlibPassword()));
    }

    @Test
    public void darkModeDimsTheSettingsAndTheScreensOpenedNextUntilTurnedOff() {
        SettingsActivity settings = open(SettingsActivity.class);
        tap(settings, "夜间模式");
        // Turning dark mode on dims the screen that is already open, without reopening it.
        assertTrue(dimmed(settings));
        // A screen created afterwards must carry the overlay from its own setup.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        assertTrue(dimmed(about.get()));

        tap(settings, "夜间模式");
        assertFalse(dimmed(settings));
        // The screen that is already open is expected to drop its overlay once it is paused and
        // resumed.
        about.pause().resume();
        assertFalse(dimmed(about.get()));
    }

    @Test
    public void notificationsSetTheRepeatingCheckAtTheChosenFrequencyAndOffCancelsIt() {
        SettingsActivity settings = open(SettingsActivity.class);
        tap(settings, "消息提醒");
        // Turning notifications on sets the repeating check at the stored frequency of 5 minutes.
        assertEquals(5, alarmMinutes());
        tap(settings, "提醒检查间隔");
        // Picking 15分钟 from the list dialog must change the interval of the receiver's alarm to 15
        // minutes.
        choose("15分钟");
        assertEquals(15, alarmMinutes());
        tap(settings, "消息提醒");
        // Turning notifications off again leaves no alarm for the receiver.
        assertEquals(0, alarmMinutes());
    }
}
