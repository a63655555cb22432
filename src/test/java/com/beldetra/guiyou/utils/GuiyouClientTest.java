/*
 * Checks that GuiyouClient's calendar call returns the semester name, its start date formatted as
 * yyyy/MM/dd, and the current teaching week.
 */
package com.beldetra.guiyou.utils;

import static org.junit.Assert.*;

import com.beldetra.guiyou.GuiyouTestBase;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GuiyouClientTest extends GuiyouTestBase {

    @Test
    public void calendarInfoGivesTheSemesterItsStartAndTheWeek() throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
        new GuiyouClient(RuntimeEnvironment.getApplication()).getCalendarInfo(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject results) {
                answer.set(results);
            }
        });
        waitFor("the calendar", () -> answer.get() != null);
        assertEquals("2013-2014学年第二学期", answer.get().getString("semester"));
        // The start is expected 45 days before today. Since 45 days is six whole weeks and three
        // days, and week 1 begins on the start date, today falls in week 7.
        assertEquals(LocalDate.now().minusDays(45).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), answer.get().getString("start_date"));
        assertEquals(7, answer.get().getInt("week"));
    }
}
