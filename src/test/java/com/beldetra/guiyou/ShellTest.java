package com.beldetra.guiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetra.guiyou.byr.BoardSearchActivity;
import com.beldetra.guiyou.byr.FavoriteActivity;
import com.beldetra.guiyou.byr.HistoryActivity;
import com.beldetra.guiyou.byr.MailBoxActivity;
import com.beldetra.guiyou.byr.MostVisitedActivity;
import com.beldetra.guiyou.byr.ReferListActivity;
import com.beldetra.guiyou.byr.SectionActivity;
import com.beldetra.guiyou.byr.ToptenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShellTest extends GuiyouTestBase {

    @Test
    public void launcherOpensThroughTheManifestWithItsApplication() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.beldetra.guiyou");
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
        assertEquals(View.GONE, panel.getVisibility());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, panel.getVisibility());

        Class<?>[] screens = { ToptenActivity.class, SectionActivity.class, HistoryActivity.class,
                MostVisitedActivity.class, FavoriteActivity.class, MailBoxActivity.class,
                ReferListActivity.class, ReferListActivity.class, BoardSearchActivity.class };
        assertEquals(screens.length, menu.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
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
}
