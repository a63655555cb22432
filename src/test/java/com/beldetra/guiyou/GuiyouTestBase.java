package com.beldetra.guiyou;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.CampusServer;
import stubs.ForumServer;

/**
 * Runs the app under Robolectric against the two server stand-ins of stubs/, started once per
 * sandbox on free loopback ports, with their base-URL settings pointed at them, and brought back
 * to their seed data before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GuiyouTestBase {

    protected static ForumServer forum;
    protected static CampusServer campus;

    @Before
    public void startStandIns() throws IOException {
        if (forum == null) {
            forum = (ForumServer) new ForumServer(new File("stubs/forum.json")).start(0);
            campus = (CampusServer) new CampusServer(new File("stubs/campus.json")).start(0);
            System.setProperty("guiyou.byr.url", forum.url());
            System.setProperty("guiyou.campus.url", campus.url());
        }
        forum.reset();
        campus.reset();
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

    /** Runs the main looper until the condition holds, while requests and background tasks end. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
}
