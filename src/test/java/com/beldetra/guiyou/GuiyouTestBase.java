package com.beldetra.guiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.widget.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.CampusServer;
import stubs.ForumServer;
import stubs.StubServer;

/**
 * Runs the app under Robolectric against the two server stand-ins of stubs/, started once per
 * sandbox on free loopback ports, with their base-URL settings pointed at them, and brought back
 * to their seed data before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GuiyouTestBase {

    protected static ForumServer forum;
    protected static CampusServer campus;
    /** The stand-ins taken off the network by a test, with their ports. */
    private static final Map<StubServer, Integer> disconnected = new HashMap<>();

    @Before
    public void startStandIns() throws IOException {
        if (forum == null) {
            forum = (ForumServer) new ForumServer(new File("stubs/forum.json")).start(0);
            campus = (CampusServer) new CampusServer(new File("stubs/campus.json")).start(0);
            System.setProperty("guiyou.byr.url", forum.url());
            System.setProperty("guiyou.campus.url", campus.url());
        }
        for (Map.Entry<StubServer, Integer> down : disconnected.entrySet()) {
            down.getKey().start(down.getValue());
        }
        disconnected.clear();
        forum.reset();
        campus.reset();
        // The application reads its settings and sets its alarm in background tasks when it
        // starts; a test begins once they have ended, as a user finds the app started.
        Guiyou app = (Guiyou) RuntimeEnvironment.getApplication();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the application's start", () -> app.threads_per_page != 0 && pool.getActiveCount() == 0
                && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Robolectric ends each test with Application.onTerminate, and Guiyou.onTerminate ends the
     * process with System.exit, which would end the test run; the app only calls it on its own
     * exit, so it is kept from running here.
     */
    @After
    public void keepTestProcess() {
        RuntimeEnvironment.application = null;
    }

    /** Takes the stand-in off the network, as a lost connection does, until the next test begins. */
    public static void disconnect(StubServer server) {
        disconnected.put(server, server.port());
        server.stop();
    }

    /** Opens the activity with the given extras (name, value, ...) and shows it. */
    public static <T extends Activity> T open(Class<T> activity, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return Robolectric.buildActivity(activity, intent).setup().visible().get();
    }

    /** Stores settings (key, value, ...) in the default preferences, as the settings screens do. */
    public static void setPrefs(String... keysAndValues) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the row at the position of the list (a pull-to-refresh list counts its header as 0). */
    public static void clickRow(ListView list, int position) {
        settle();
        assertTrue("the list shows", list.isShown());
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    /**
     * Drags a finger over the middle of the list, through its window, down from its top (down) or,
     * scrolled to its end, up from its bottom, past the refresh threshold.
     */
    public static void pull(PullToRefreshListView list, boolean down) {
        settle();
        ListView rows = list.getRefreshableView();
        for (int i = 0; !down && i < 20 && rows.canScrollList(1); i++) {
            rows.scrollListBy(rows.getHeight());
            settle();
        }
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        float from = at[1] + list.getHeight() / 2f;
        stroke(list.getRootView(), x, from, x, from + (down ? 400 : -400), 40);
    }

    /**
     * Puts a finger on the middle line of the activity's screen and moves it from one point to
     * another, given as parts of the screen's width, in ten steps; the same two points make a tap.
     */
    public static void drag(Activity activity, float from, float to) {
        settle();
        View screen = activity.getWindow().getDecorView();
        float y = screen.getHeight() / 2f;
        stroke(screen, from * screen.getWidth(), y, to * screen.getWidth(), y, 10);
        settle();
    }

    /** Puts a finger down on the window's root view at one point, moves it to the other in steps 10 ms apart and lifts it. */
    private static void stroke(View screen, float x0, float y0, float x1, float y1, int steps) {
        long time = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * (steps + 1), MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The activity's options menu, made and prepared as the action bar does. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Selects an item of the activity's options menu, as a tap on it does. */
    public static void clickMenu(Activity activity, int id) {
        MenuItem item = optionsMenu(activity).findItem(id);
        assertNotNull("menu item " + id, item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** Taps a button of the dialog shown last. */
    public static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, frames and delayed tasks included, for a moment. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, while requests and background tasks end. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What each data row of the list shows (its texts joined by " | "), header and footer rows left out. */
    public static List<String> rows(ListView list) {
        settle();
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            List<String> texts = new ArrayList<String>();
            collectTexts(adapter.getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Types the query into the action bar's search view of the activity and submits it. */
    public static void submitSearch(Activity activity, String query) {
        View view = optionsMenu(activity).getItem(0).getActionView();
        while (!(view instanceof SearchView)) {
            view = ((ViewGroup) view).getChildAt(0); // the action bar's wrapper
        }
        ((SearchView) view).setQuery(query, true);
    }

    /** The list with the id on the activity's screen (of a pull-to-refresh list, its refreshable list). */
    public static ListView list(Activity activity, int id) {
        View list = activity.findViewById(id);
        return list instanceof PullToRefreshListView ? ((PullToRefreshListView) list).getRefreshableView() : (ListView) list;
    }

    /** Waits until the list shows rows, and returns it. */
    public static ListView waitForRows(ListView list) {
        waitFor("the rows of the list", () -> !rows(list).isEmpty());
        return list;
    }

    /** The title and message of the dialog shown last, on two lines. */
    public static String latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    /** Opens and shows the activity that the given one started last, with the intent it sent. */
    public static <T extends Activity> T follow(Activity from, Class<T> activity) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().visible().get();
    }

    /** Opens the activity's left slide menu by a drag when it is hidden, taps its entry and opens the screen it starts. */
    public static <T extends Activity> T fromSlideMenu(Activity on, int entry, Class<T> activity) {
        ListView menu = (ListView) on.findViewById(R.id.slide_menu_listview);
        if (!menu.isShown()) {
            drag(on, 0.25f, 0.75f);
        }
        clickRow(menu, entry);
        return follow(on, activity);
    }
}
