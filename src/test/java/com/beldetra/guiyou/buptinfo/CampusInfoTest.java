/*
 * Tests the campus information screens: parcel search for the main and Hongfu campuses, phone
 * search, the no-results toast and the water-times list. Screens are reached through the slide
 * menu of WaterInfoActivity or opened directly, searches go through submitSearch, and results are
 * compared as the row strings rows returns. The water test changes the campus state between two
 * openings to show that a reopened screen keeps its earlier times and only a pull fetches them
 * again.
 */
package com.beldetra.guiyou.buptinfo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ListView;

import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Test;

public class CampusInfoTest extends GuiyouTestBase {

    @Test
    public void parcelSearchForTheMainAndTheHongfuCampus() throws Exception {
        WaterInfoActivity start = open(WaterInfoActivity.class);

        // Slide-menu rows 2 and 3 both open PostSearchActivity and differ only in the campus, as
        // the two titles show.
        PostSearchActivity main = fromSlideMenu(start, 2, PostSearchActivity.class);
        assertEquals("本部邮件查询", main.getTitle().toString());
        submitSearch(main, "张伟");
        ListView list = waitForRows(list(main, R.id.searchList));
        assertEquals(Arrays.asList("张伟 | 请凭学生证领取 | EMS | 2014/03/10", "张伟 |  | 韵达 | 2014/03/12"), rows(list));
        clickRow(list, 0);
        assertEquals("序号EMS1001\n姓名：张伟\n日期：2014/03/10\n邮箱地址：学十楼 302\n收信单位：信息与通信工程学院\n"
                + "邮件类型：EMS\n备注：请凭学生证领取", latestDialog());

        PostSearchActivity hongfu = fromSlideMenu(start, 3, PostSearchActivity.class);
        assertEquals("宏福邮件查询", hongfu.getTitle().toString());
        submitSearch(hongfu, "hf0102");
        assertEquals(Arrays.asList("王芳 | 请尽快领取 | 圆通 | 2014/03/13"), rows(waitForRows(list(hongfu, R.id.searchList))));
        assertTrue("opened without a campus, the screen closes", open(PostSearchActivity.class).isFinishing());
    }

    @Test
    public void phoneSearchAndAnEntrysDetails() throws Exception {
        PhoneSearchActivity phones = fromSlideMenu(open(WaterInfoActivity.class), 1, PhoneSearchActivity.class);
        submitSearch(phones, "宏福");
        ListView list = waitForRows(list(phones, R.id.searchList));
        assertEquals(Arrays.asList("宏福校区管理办公室 | 010-80792200"), rows(list));
        clickRow(list, 0);
        assertEquals("宏福校区管理办公室\n电话：010-80792200\n地址：宏福校区行政楼\n房间：201\n备注：宏福校区综合事务", latestDialog());
    }

    @Test
    public void searchesWithoutResultsAreToasted() {
        // CAMPUS "hongfu" selects the Hongfu data, which has no match for this name although the
        // main campus has two.
        submitSearch(open(PostSearchActivity.class, "CAMPUS", "hongfu"), "张伟");
        waitFor("the message", () -> "没有找到与“张伟”相关的结果".equals(toast()));

        submitSearch(open(PhoneSearchActivity.class), "食堂");
        waitFor("the message", () -> "没有找到与“食堂”相关的结果".equals(toast()));
    }

    @Test
    public void waterTimesAreCachedAndRefreshedByAPull() throws Exception {
        PullToRefreshListView first = (PullToRefreshListView) open(WaterInfoActivity.class).findViewById(R.id.waterInfoList);
        assertEquals(Arrays.asList("学一至学五公寓 | 06:30-23:00", "学六至学十公寓 | 07:00-23:30", "学生浴室 | 12:00-22:30"),
                rows(waitForRows(first.getRefreshableView())));
        pull(first, true);
        waitFor("the refresh", () -> !first.isRefreshing());

        // Only the bath-house time changes, so the row to watch after the reopen is the third.
        campus.state().getJSONArray("water").getJSONObject(2).put("time", "13:00-23:00");
        PullToRefreshListView again = (PullToRefreshListView) open(WaterInfoActivity.class).findViewById(R.id.waterInfoList);
        // The reopened screen still shows 12:00-22:30, so its first load does not refetch; only
        // the pull below picks up 13:00-23:00.
        assertEquals("学生浴室 | 12:00-22:30", rows(waitForRows(again.getRefreshableView())).get(2));
        pull(again, true);
        waitFor("the refreshed times", () -> rows(again.getRefreshableView()).get(2).equals("学生浴室 | 13:00-23:00"));
    }
}
