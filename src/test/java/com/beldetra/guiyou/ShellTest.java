/*
 * Exercises the app's shell in Robolectric: the manifest's launcher entry, the left slide menu,
 * the right-hand main menu, the About screen, menu drags and the first Back press. Most checks
 * read the intent a tap queued from the shadow activity, so a target screen runs only where a test
 * builds it. topLevelScreens stores both accounts before opening one screen of each kind.
 * tapMainMenu pairs one row click with one popped intent, so each tap consumes exactly what it
 * started. Menus are judged open or closed by their list views' visibility or isShown.
 */
package com.beldetra.guiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetra.guiyou.buptinfo.BulletinListActivity;
import com.beldetra.guiyou.buptlib.BookSearchActivity;
import com.beldetra.guiyou.byjw.RecordsActivity;
import com.beldetra.guiyou.byr.BoardSearchActivity;
import com.beldetra.guiyou.byr.FavoriteActivity;
import com.beldetra.guiyou.byr.HistoryActivity;
import com.beldetra.guiyou.byr.MailBoxActivity;
import com.beldetra.guiyou.byr.MostVisitedActivity;
import com.beldetra.guiyou.byr.ReferListActivity;
import com.beldetra.guiyou.byr.SectionActivity;
import com.beldetra.guiyou.byr.ThreadActivity;
import com.beldetra.guiyou.byr.ToptenActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class ShellTest extends GuiyouTestBase {

    @Test
    public void launcherOpensThroughTheManifestWithItsApplication() {
        // The intent comes from the package manager's view of the manifest, so the class check
        // below tests the declared launcher rather than a class the test picked.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.beldetra.guiyou");
        // setup runs create, start and resume, so the title and application are read as after a
        // real start.
        Activity activity = Robolectric.buildActivity(ToptenActivity.class, launch).setup().get();
        assertEquals(ToptenActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.getApplication() instanceof Guiyou);
        assertEquals("十大话题", activity.getTitle().toString());
    }

    @Test
    public void leftMenuEntriesOpenTheirScreensAndHomeTogglesIt() {
        ToptenActivity activity = Robolectric.buildActivity(ToptenActivity.class).setup().get();
        ListView menu = (ListView) activity.findViewById(R.id.slide_menu_listview);
        View panel = menu;
        // The left menu starts hidden, and the Home item of the action bar is what toggles it.
        assertEquals(View.GONE, panel.getVisibility());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Two adjacent rows both open ReferListActivity, so the nine rows name eight distinct
        // classes.
        Class<?>[] screens = { ToptenActivity.class, SectionActivity.class, HistoryActivity.class,
                MostVisitedActivity.class, FavoriteActivity.class, MailBoxActivity.class,
                ReferListActivity.class, ReferListActivity.class, BoardSearchActivity.class };
        // Matching the adapter count makes the loop cover every row and catches an added or
        // dropped entry.
        assertEquals(screens.length, menu.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // Each click queues one intent and getNextStartedActivity pops it, so row i is checked
            // only against its own intent.
            menu.performItemClick(menu.getChildAt(i), i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("贵邮", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    /** A screen of each top-level kind (forum, academic, library, campus), with the accounts they need. */
    private static BaseActivity[] topLevelScreens() {
        // Both the academic and the library account are stored, so RecordsActivity and
        // BookSearchActivity load instead of showing the missing-account prompt the academic and
        // library tests check.
        setPrefs("byjw_username", "2012210001", "byjw_password", "jw123",
                "buptlib_username", "2013210001", "buptlib_password", "lib123");
        return new BaseActivity[] { open(ToptenActivity.class), open(RecordsActivity.class, "CATEGORY", "current"),
                open(BookSearchActivity.class), open(BulletinListActivity.class) };
    }

    /** Taps the entry of the right-hand main menu and returns what it started. */
    private static Intent tapMainMenu(BaseActivity activity, int position) {
        // clickRow and the other helpers here come from GuiyouTestBase.
        clickRow((ListView) activity.findViewById(R.id.main_menu_listview), position);
        // Null when the row started no activity, as the update-check row does below.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainMenuEntriesDoTheirJobsAndHomeTogglesTheLeftMenuOfTopLevelScreens() {
        for (BaseActivity screen : topLevelScreens()) {
            // Every top-level kind carries the same nine-row main menu.
            assertEquals(9, ((ListView) screen.findViewById(R.id.main_menu_listview)).getCount());
            View left = screen.findViewById(R.id.slide_menu_listview);
            // Two Home presses in a row must open and then close the left menu again.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(View.VISIBLE, left.getVisibility());
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(View.GONE, left.getVisibility());
        }

        // The main menu comes in from the right, as a drag to the left over the screen brings it.
        ToptenActivity topten = open(ToptenActivity.class);
        View mainMenu = topten.findViewById(R.id.main_menu_listview);
        assertFalse(mainMenu.isShown());
        // From three quarters across to one quarter is a leftward drag, which opens only the main
        // menu.
        drag(topten, 0.75f, 0.25f);
        assertTrue(mainMenu.isShown());
        assertFalse(topten.findViewById(R.id.slide_menu_listview).isShown());
        // Rows 0 to 4 start these screens in order; rows 5 to 8 do other jobs and are checked one
        // at a time below.
        Class<?>[] screens = { ToptenActivity.class, RecordsActivity.class, BookSearchActivity.class,
                BulletinListActivity.class, SettingsActivity.class };
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), tapMainMenu(topten, i).getComponent().getClassName());
        }
        // Row 1 passes CATEGORY "current", the same extra topLevelScreens opens RecordsActivity
        // with.
        assertEquals("current", tapMainMenu(topten, 1).getStringExtra("CATEGORY"));
        // Row 5 starts nothing; it checks for updates and reports by toast, first that it is
        // checking, then the answer.
        assertNull(tapMainMenu(topten, 5));
        assertEquals("正在检查更新", toast());
        waitFor("the update check", () -> "已是最新版本".equals(toast()));
        assertEquals(AboutActivity.class.getName(), tapMainMenu(topten, 6).getComponent().getClassName());
        Intent mail = tapMainMenu(topten, 7);
        // The mail row uses ACTION_SENDTO with a mailto URI instead of a component, and joining
        // action and data into one string shows both on failure.
        assertEquals(Intent.ACTION_SENDTO + " mailto:developer@guiyou.example", mail.getAction() + " " + mail.getData());

        Intent donating = tapMainMenu(topten, 8);
        assertEquals(DonateActivity.class.getName(), donating.getComponent().getClassName());
        // The donate intent is built into a real activity so the page it loads can be checked.
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, donating).setup().get();
        // The WebView is the first child of the content frame, so the donate screen sets it
        // directly as its content.
        WebView page = (WebView) ((ViewGroup) donate.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded URL carries the same address as the mail row, as its account parameter.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("account=developer@guiyou.example"));
    }

    @Test
    public void dragsOpenAndCloseTheMenusOfAThreadScreen() {
        ThreadActivity thread = open(ThreadActivity.class, "THREAD_ID", 100, "THREAD_BOARD", "Study");
        View left = thread.findViewById(R.id.slide_menu_listview);
        View main = thread.findViewById(R.id.main_menu_listview);
        // A drag from 0.25 to 0.75 is rightward and opens the left menu; one that starts and ends
        // at the same point acts as a tap.
        drag(thread, 0.25f, 0.75f);
        assertTrue(left.isShown());
        drag(thread, 0.95f, 0.95f); // a tap beside it
        assertFalse(left.isShown());
        drag(thread, 0.75f, 0.25f);
        assertTrue(main.isShown());
        // A rightward drag while the main menu is open closes it.
        drag(thread, 0.25f, 0.75f); // back toward its edge
        assertFalse(main.isShown());
    }

    @Test
    public void firstBackOnATopLevelScreenTogglesTheMenuAndShowsTheExitHint() {
        // The app times the presses with System.currentTimeMillis, which reads the test clock here,
        // starting near zero; it is moved past the two seconds a device's clock is always past.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        for (BaseActivity screen : topLevelScreens()) {
            // Clearing toasts per screen makes toast() read only the hint this screen shows.
            ShadowToast.reset();
            // Only a key-down is dispatched; the hint and the menu toggle must come from that
            // alone.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.slide_menu_listview).getVisibility());
            assertEquals("再按一次退出程序", toast());
        }
    }
}
