/*
 * Checks the main menu's update row twice: with the version the campus state serves, it toasts
 * that the app is latest and opens no dialog, and once that version is raised it offers the new
 * one in a dialog whose positive button opens the store page for the package.
 */
package com.beldetra.guiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.beldetra.guiyou.byr.ToptenActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UpdateCheckTest extends GuiyouTestBase {

    @Test
    public void checkUpdateFromTheMainMenuSaysLatestOrOffersTheNewVersion() throws Exception {
        ToptenActivity screen = open(ToptenActivity.class);
        ListView mainMenu = (ListView) screen.findViewById(R.id.main_menu_listview);
        drag(screen, 0.75f, 0.25f);
        assertEquals("检查更新", rows(mainMenu).get(5));
        clickRow(mainMenu, 5);
        assertEquals("正在检查更新", toast());
        waitFor("the answer", () -> "已是最新版本".equals(toast()));
        assertNull(ShadowDialog.getLatestDialog());

        // Raising version_number in the update entry the row reads turns the next check from
        // "latest" into an offer of version 1.1.
        campus.state().getJSONObject("update").put("version_number", 2).put("version_name", "1.1");
        clickRow(mainMenu, 5);
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("更新提示\n发现新版本 1.1，是否更新？", latestDialog());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.beldetra.guiyou", store.getDataString());
    }
}
