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
        app.saveHistroy("复习资料", "Study", 100);
        app.saveHistroy("实习招聘", "Job", 200);
        app.saveMostVisited("学习交流", "Study");
        app.saveMostVisited("学习交流", "Study");
        app.saveBlacklist("alice1");
        app.saveBlacklist("bad,name");
        app.saveBlacklist("Bob");

        // A restarted process makes a new application on the same storage; its start tasks run
        // after the saving ones, which share their serial executor.
        Guiyou restarted = new Guiyou();
        ReflectionHelpers.callInstanceMethod(restarted, "attach", ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();
        waitFor("the lists read back", () -> !restarted.getBlacklist().isEmpty());

        assertEquals("{\"history\":[{\"title\":\"实习招聘\",\"board\":\"Job\",\"id\":200},"
                + "{\"title\":\"复习资料\",\"board\":\"Study\",\"id\":100}],\"current\":1,\"count\":1}",
                restarted.getHistory(1).toString());
        assertEquals("[{\"title\":\"学习交流\",\"name\":\"Study\",\"count\":2}]", restarted.getMostVisited().toString());
        assertEquals("[Bob, alice1]", new TreeSet<>(restarted.getBlacklist()).toString());
    }
}
