package com.beldetra.guiyou;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class GuiyouListsTest extends GuiyouTestBase {

    @Test
    public void historyMostVisitedAndBlacklistAreReadBackAfterARestart() throws Exception {
        Guiyou app = (Guiyou) RuntimeEnvironment.getApplication();
        app.saveHistory("复习资料", "Study", 100);
        app.saveHistory("实习招聘", "Job", 200);
        app.saveMostVisited("学习交流", "Study");
        app.saveMostVisited("学习交流", "Study");
        app.saveBlacklist("alice1");
        app.saveBlacklist("bad,name");
        app.saveBlacklist("Bob");

        Guiyou restarted = restart(app);
        waitFor("the lists read back", () -> !restarted.getBlacklist().isEmpty());

        assertEquals("{\"history\":[{\"title\":\"实习招聘\",\"board\":\"Job\",\"id\":200},"
                + "{\"title\":\"复习资料\",\"board\":\"Study\",\"id\":100}],\"current\":1,\"count\":1}",
                restarted.getHistory(1).toString());
        assertEquals("[{\"title\":\"学习交流\",\"name\":\"Study\",\"count\":2}]", restarted.getMostVisited().toString());
        assertEquals("[Bob, alice1]", new TreeSet<>(restarted.getBlacklist()).toString());
    }

    @Test
    public void savingAsTheAppStartsKeepsWhatWasStored() throws Exception {
        Guiyou app = (Guiyou) RuntimeEnvironment.getApplication();
        app.saveHistory("复习资料", "Study", 100);
        app.saveMostVisited("学习交流", "Study");
        app.saveBlacklist("alice1");

        // A thread read, a board visited and a user blocked before the start has read the lists.
        Guiyou restarted = restart(app);
        restarted.saveHistory("实习招聘", "Job", 200);
        restarted.saveMostVisited("谈天说地", "Talking");
        restarted.saveBlacklist("Bob");
        // The blacklist is written last, on the serial executor that the other saves share.
        waitFor("the saves", () -> app.getSharedPreferences("byrblacklist", 0).getString("content", "").contains("Bob"));

        Guiyou again = restart(app);
        waitFor("the lists read back", () -> again.getBlacklist().size() == 2);
        assertEquals(2, again.getHistory(1).getJSONArray("history").length());
        assertEquals(2, again.getMostVisited().length());
        assertEquals("[Bob, alice1]", new TreeSet<>(again.getBlacklist()).toString());
    }

    /**
     * A restarted process makes a new application on the same storage; its start tasks run after
     * the saving ones, which share their serial executor.
     */
    private static Guiyou restart(Guiyou app) {
        Guiyou restarted = new Guiyou();
        ReflectionHelpers.callInstanceMethod(restarted, "attach", ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();
        return restarted;
    }
}
