/*
 * Tests the academic screens, records by category, GPA and exams, against the student data in
 * campus.state(). signIn stores the username and password the screens read; when either is empty,
 * a prompt sends the user to the academic settings screen, and the screen loads or finishes
 * according to the result delivered back. Screens are opened directly or through the slide menu,
 * whose rows 0 to 4 lead to current, all passed and failed records, GPA and exams. Server
 * refusals, empty answers and a lost connection each end in a toast.
 */
package com.beldetra.guiyou.byjw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.SubSettingsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AcademicTest extends GuiyouTestBase {

    private static void signIn(String username, String password) {
        setPrefs("byjw_username", username, "byjw_password", password);
    }

    @Test
    public void withoutAnAccountThePromptLeadsToSettingsAndTheScreenLoadsOnceItIsFilled() {
        GpaActivity gpa = open(GpaActivity.class);
        assertEquals("提示\n您尚未设置教务帐号，请到「设置」中设置教务帐号", latestDialog());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(gpa).getNextStartedActivity();
        SubSettingsActivity screen = Robolectric.buildActivity(SubSettingsActivity.class, settings).setup().get();
        assertEquals("北邮教务", screen.getTitle().toString());
        signIn("2012210001", "jw123");
        // RESULT_OK with the account now stored makes the waiting screen load its four GPA rows.
        shadowOf(gpa).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(4, rows(waitForRows(list(gpa, R.id.gpaList))).size());

        // An empty password alone is enough for the prompt.
        setPrefs("byjw_password", "");
        ExamsActivity exams = open(ExamsActivity.class);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // RESULT_OK while the password is still empty closes the screen rather than loading.
        shadowOf(exams).receiveResult(shadowOf(exams).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(exams.isFinishing());
    }

    @Test
    public void recordsFromTheSlideMenuAndACoursesDetails() throws Exception {
        signIn("2012210001", "jw123");
        GpaActivity start = open(GpaActivity.class);

        // Rows 0 to 2 all open RecordsActivity and differ in title and rows: 5 current, 10 passed,
        // 3 failed.
        RecordsActivity current = fromSlideMenu(start, 0, RecordsActivity.class);
        assertEquals("本学期成绩", current.getTitle().toString());
        assertEquals("数据结构 | 85 | 3学分 | 必修", rows(waitForRows(list(current, R.id.recordsList))).get(0));
        assertEquals(5, rows(list(current, R.id.recordsList)).size());

        RecordsActivity all = fromSlideMenu(start, 1, RecordsActivity.class);
        assertEquals("所有及格成绩", all.getTitle().toString());
        assertEquals(10, rows(waitForRows(list(all, R.id.recordsList))).size());

        RecordsActivity failed = fromSlideMenu(start, 2, RecordsActivity.class);
        assertEquals("不及格成绩", failed.getTitle().toString());
        ListView failedList = waitForRows(list(failed, R.id.recordsList));
        assertEquals(Arrays.asList("思想道德修养与法律基础 | 55 | 2学分 | 必修", "高等数学(下) | 58 | 5.5学分 | 必修",
                "数字电路与逻辑设计 | 45 | 4学分 | 必修"), rows(failedList));
        // Position 2 is rows index 1, because clickRow positions on this list run one ahead.
        clickRow(failedList, 2);
        assertEquals("2012-2013学年第二学期\n课程号：3411110050\n课程名：高等数学(下)\n英文名：Advanced Mathematics II\n"
                + "学分：5.5\n属性：必修\n成绩：58", latestDialog());
    }

    @Test
    public void gpaByEachMethod() throws Exception {
        signIn("2012210001", "jw123");
        GpaActivity gpa = fromSlideMenu(open(ExamsActivity.class), 3, GpaActivity.class);
        // Four ways of averaging the same grades.
        assertEquals(Arrays.asList("加权平均分 | 72.07", "算术平均分 | 73.69", "标准4.0 | 1.75", "北大4.0 | 2.09"),
                rows(waitForRows(list(gpa, R.id.gpaList))));
    }

    @Test
    public void examsAndAnExamsDetails() throws Exception {
        signIn("2012210001", "jw123");
        ExamsActivity exams = fromSlideMenu(open(GpaActivity.class), 4, ExamsActivity.class);
        ListView list = waitForRows(list(exams, R.id.examsList));
        assertEquals(Arrays.asList("数据结构 | 本部 教三楼 301", "数字电路与逻辑设计 | 本部 教四楼 105", "高等数学(下) | 宏福 宏福教学楼 A204"),
                rows(list));
        // Position 3 is rows index 2, a makeup exam, as the dialog title shows.
        clickRow(list, 3);
        assertEquals("高等数学(下)补考\n课程：高等数学(下)\n校区：宏福\n教学楼：宏福教学楼\n教室：A204\n考试周次：第1周\n"
                + "考试星期：星期一\n考试时间：08:30-10:30\n座位：5\n准考证号：20140201005", latestDialog());
    }

    @Test
    public void serverMessagesAreToasted() {
        signIn("2012210001", "wrong");
        GpaActivity gpa = open(GpaActivity.class);
        // A refused login finishes the screen instead of leaving it empty.
        waitFor("the refusal", () -> gpa.isFinishing());
        assertEquals("用户名或密码错误", toast());

        // The second student has no failed courses and no exams, so both screens get empty
        // answers.
        signIn("2012210002", "jw456");
        RecordsActivity records = open(RecordsActivity.class, "CATEGORY", "failed");
        waitFor("the message", () -> "没有不及格的课程".equals(toast()));
        // The empty answer leaves the list empty rather than showing stale rows.
        assertTrue(rows(list(records, R.id.recordsList)).isEmpty());

        open(ExamsActivity.class);
        waitFor("the message", () -> "暂无考试安排".equals(toast()));

        // Without a network the exams screen shows its empty list, which a pull can reload.
        disconnect(campus);
        ExamsActivity offline = open(ExamsActivity.class);
        waitFor("the failure", () -> toast() != null && toast().startsWith("请求失败"));
        // The progress view is gone and the list shown, so the screen stays usable for a pull.
        assertEquals(View.GONE, offline.progressView.getVisibility());
        assertTrue(offline.findViewById(R.id.examsList).isShown());
    }

    @Test
    public void aTapAfterAPullShowsTheCourseOfTheRefreshedRow() throws Exception {
        signIn("2012210001", "jw123");
        RecordsActivity records = open(RecordsActivity.class, "CATEGORY", "current");
        ListView list = waitForRows(list(records, R.id.recordsList));
        JSONArray semesters = campus.state().getJSONArray("students").getJSONObject(0).getJSONArray("semesters");
        // Semester index 2 is the current one here; dropping its first course makes 离散数学 the new
        // first row.
        semesters.getJSONObject(2).getJSONArray("courses").remove(0);

        pull((PullToRefreshListView) records.findViewById(R.id.recordsList), true);
        waitFor("the refreshed records", () -> rows(list).get(0).startsWith("离散数学"));
        // Position 1 maps to the refreshed row 0, so the dialog must name the refreshed course,
        // not the dropped one.
        clickRow(list, 1);
        assertTrue(latestDialog(), latestDialog().contains("课程名：离散数学"));
    }
}
