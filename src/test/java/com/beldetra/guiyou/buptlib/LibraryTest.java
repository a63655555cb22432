/*
 * Tests the library screens against the JSON state behind campus: the missing-account prompt,
 * paged book search, loans and their renewal, borrowing history, rankings, server messages and the
 * due reminder posted at application start. signIn stores the library account the screens read,
 * and day formats a date relative to today to match the due_in_days offsets in that state.
 * reminderAtStart reruns the application's onCreate with reminders switched on and waits until a
 * notification exists. Tests that edit campus.state() do so before the screen opens or before a
 * pull, so the next request sees the change.
 */
package com.beldetra.guiyou.buptlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetra.guiyou.Guiyou;
import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.SubSettingsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LibraryTest extends GuiyouTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String day(int fromToday) {
        // Zero-padded yyyy/MM/dd from the local date the test runs on, the form due and history
        // dates are shown in.
        return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

    private static void signIn() {
        setPrefs("buptlib_username", "2013210001", "buptlib_password", "lib123");
    }

    /** Starts the application as it starts on the phone, with due reminders on, and returns the reminder it posts. */
    private static Notification reminderAtStart() {
        Guiyou app = (Guiyou) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so onCreate already sees the reminder flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_notification", true).commit();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without clearing, a notification left by an earlier call in the same test would end the
        // wait below at once with a stale reminder.
        manager.cancelAll();
        // Calling onCreate again reruns the start-up work that posts the reminder.
        app.onCreate();
        waitFor("the due reminder", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getNotification(14);
    }

    @Test
    public void withoutAnAccountThePromptLeadsToSettingsAndTheScreenLoadsOnceItIsFilled() {
        BorrowingHistoryActivity history = open(BorrowingHistoryActivity.class);
        assertEquals("提示\n您尚未设置图书馆帐号，请到「设置」中设置图书馆帐号", latestDialog());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(history).getNextStartedActivity();
        SubSettingsActivity screen = Robolectric.buildActivity(SubSettingsActivity.class, settings).setup().get();
        assertEquals("北邮图书馆", screen.getTitle().toString());
        signIn();
        // Delivering RESULT_OK once an account is stored makes the waiting screen load; the second
        // half shows RESULT_OK with the account still empty finishes the screen instead.
        shadowOf(history).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(5, rows(waitForRows(list(history, R.id.booksList))).size());

        // An empty username counts as no account, just as a missing one does.
        setPrefs("buptlib_username", "");
        BorrowingBooksActivity books = open(BorrowingBooksActivity.class);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(books).receiveResult(shadowOf(books).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(books.isFinishing());
    }

    @Test
    public void bookSearchPagesByPullAndOpensABooksStatus() throws Exception {
        signIn();
        BookSearchActivity search = open(BookSearchActivity.class);
        submitSearch(search, "程序设计");
        PullToRefreshListView pages = (PullToRefreshListView) search.findViewById(R.id.searchList);
        ListView list = waitForRows(pages.getRefreshableView());
        // The first page holds 20 results.
        assertEquals(20, rows(list).size());

        pull(pages, false);
        // Page 2 replaces the list rather than appending to it: 2 rows, not 22.
        waitFor("page 2", () -> rows(list).size() == 2);
        pull(pages, false);
        // A pull past the last page toasts, ends the refresh and leaves page 2 in place.
        waitFor("the pull past the last page", () -> "已到最后一页".equals(toast()) && !pages.isRefreshing());
        assertEquals(Arrays.asList("程序设计竞赛入门 | 刘汝佳 | 可借1本", "MATLAB程序设计 | 刘卫国 | 可借1本"), rows(list));
        // A pull with true returns to the first page; with false, as above, it moves to the next.
        pull(pages, true);
        waitFor("page 1", () -> rows(list).size() == 20);

        clickRow(list, 1);
        BookStatusActivity status = follow(search, BookStatusActivity.class);
        ListView copies = waitForRows((ListView) status.findViewById(R.id.bookStatusList));
        assertEquals("C程序设计 TP312C/T234 谭浩强  清华大学出版社  2010 馆藏1本，可借1本", text(status, R.id.bookTitle) + " "
                + text(status, R.id.bookId) + " " + text(status, R.id.bookInfo) + " " + text(status, R.id.bookStatus));
        assertEquals(Arrays.asList("西土城校区图书馆 | 01200011 | 在架"), rows(copies));
    }

    @Test
    public void aNewKeywordDropsThePageStillComingForTheLastOne() throws Exception {
        signIn();
        JSONArray books = campus.state().getJSONArray("books");
        // Twenty copies of entry 5 titled 三体 1 to 三体 20 join the one 三体 already there, so the
        // keyword matches 21 books: a full first page of 20 and a second page holding only 三体 20.
        for (int i = 1; i <= 20; i++) {
            // The toString round trip makes an independent copy, so put changes only the new
            // entry.
            books.put(new JSONObject(books.getJSONObject(5).toString()).put("title", "三体 " + i));
        }
        BookSearchActivity search = open(BookSearchActivity.class);
        submitSearch(search, "程序设计");
        PullToRefreshListView pages = (PullToRefreshListView) search.findViewById(R.id.searchList);
        ListView list = waitForRows(pages.getRefreshableView());
        // The next page is asked for, and a new keyword submitted, before the library answers.
        synchronized (campus) {
            pull(pages, false);
            // Idling the main looper lets the pull send its request before the keyword changes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            submitSearch(search, "三体");
        }
        // Requiring a finished refresh and a first row of 三体 keeps a late page 2 of the old
        // keyword, which has 2 rows, from passing the wait.
        waitFor("the new keyword's first page", () -> !pages.isRefreshing() && rows(list).size() == 20
                && rows(list).get(0).startsWith("三体 |"));
        pull(pages, false);
        // One row on the second page shows paging restarted for the new keyword.
        waitFor("its second page", () -> rows(list).size() == 1);
        assertEquals(Arrays.asList("三体 20 | 刘慈欣 | 可借1本"), rows(list));
    }

    @Test
    public void borrowedBooksALoansDetailsAndItsRenewal() {
        signIn();
        BorrowingBooksActivity books = open(BorrowingBooksActivity.class);
        ListView list = waitForRows(list(books, R.id.booksList));
        assertEquals(Arrays.asList("算法导论 | 应还日期：" + day(2), "三体 | 应还日期：" + day(25),
                "深入理解计算机系统 | 应还日期：" + day(-5), "Java 编程思想 | 应还日期：" + day(12)), rows(list));
        // clickRow positions on this list run one ahead of rows indexes: position 2 opens 三体,
        // which rows lists at index 1.
        clickRow(list, 2);
        assertEquals("图书信息\n书名：三体\n条码：01100061\n典藏部门：西土城校区图书馆\n状态：借出\n应还日期：" + day(25), latestDialog());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button on the details leads to a renewal confirmation, and its positive
        // button sends the renewal.
        assertTrue(latestDialog().startsWith("图书续借\n"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the renewal", () -> latestDialog().startsWith("续借成功"));
        assertEquals("续借成功\n成功续借30天", latestDialog());
        // After the reload the due date is 30 days from today, not 30 days after the old day-25
        // date.
        waitFor("the reloaded loans", () -> rows(list).get(1).equals("三体 | 应还日期：" + day(30)));
    }

    @Test
    public void renewingAnOverdueLoanIsRefused() {
        signIn();
        BorrowingBooksActivity books = open(BorrowingBooksActivity.class);
        ListView list = waitForRows(list(books, R.id.booksList));
        // Position 3 is the loan at rows index 2, five days overdue.
        clickRow(list, 3);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the refusal", () -> "图书已超期，不能续借".equals(toast()));
        // Waiting for the progress view to go makes the check below see the reloaded list, which
        // is unchanged.
        waitFor("the reloaded loans", () -> books.progressView.getVisibility() == View.GONE);
        assertEquals("深入理解计算机系统 | 应还日期：" + day(-5), rows(list).get(2));
    }

    @Test
    public void borrowingHistoryAndAnEntrysDetails() {
        signIn();
        BorrowingHistoryActivity history = open(BorrowingHistoryActivity.class);
        ListView list = waitForRows(list(history, R.id.booksList));
        assertEquals(Arrays.asList("Java 编程思想 | 续借", "围城 | 还书", "Java 编程思想 | 还书", "围城 | 借书",
                "Java 编程思想 | 借书"), rows(list));
        clickRow(list, 2);
        // Position 2 is rows index 1, the return of 围城, dated 40 days ago.
        assertEquals("操作信息\n书名：围城\n条码：01100071\n操作：还书\n日期：" + day(-40), latestDialog());
    }

    @Test
    public void rankingsAndATappedTitleSearched() throws Exception {
        signIn();
        SearchRankingActivity searched = open(SearchRankingActivity.class);
        ListView list = waitForRows(list(searched, R.id.rankingList));
        assertEquals(Arrays.asList("Java | 15次检索 | 1", "三体 | 9次检索 | 2", "算法 | 7次检索 | 3", "数据结构 | 6次检索 | 4",
                "程序设计 | 4次检索 | 5", "围城 | 2次检索 | 6"), rows(list));
        clickRow(list, 1);
        BookSearchActivity search = follow(searched, BookSearchActivity.class);
        assertEquals(Arrays.asList("三体 | 刘慈欣 | 可借1本"), rows(waitForRows(list(search, R.id.searchList))));

        BorrowRankingActivity borrowed = open(BorrowRankingActivity.class);
        list = waitForRows(list(borrowed, R.id.rankingList));
        assertEquals("Java 编程思想 | 3次借阅 | 1", rows(list).get(0));
        assertEquals("计算机网络 | 1次借阅 | 6", rows(list).get(5));
        clickRow(list, 0);
        search = follow(borrowed, BookSearchActivity.class);
        assertEquals(3, rows(waitForRows(list(search, R.id.searchList))).size());

        list = waitForRows(list(open(SearchRankingActivity.class), R.id.rankingList));
        // Each search made above counts toward the ranking: 三体 goes from 9 to 10 and Java from 15
        // to 16.
        assertEquals(Arrays.asList("Java | 16次检索 | 1", "三体 | 10次检索 | 2"), rows(list).subList(0, 2));
    }

    @Test
    public void serverMessagesAreToasted() {
        signIn();
        submitSearch(open(BookSearchActivity.class), "不存在的书");
        waitFor("the message", () -> "没有找到与“不存在的书”相关的图书".equals(toast()));

        // Only the password changes, so the refusal comes from the server, not from the
        // missing-account prompt.
        setPrefs("buptlib_password", "wrong");
        open(BorrowingBooksActivity.class);
        waitFor("the refusal", () -> "用户名或密码错误".equals(toast()));
    }

    @Test
    public void theStartPostsTheDueReminderWhichOpensTheBorrowedBooks() {
        signIn();
        Notification reminder = reminderAtStart();
        assertEquals("您借阅的图书即将到期", shadowOf(reminder).getContentTitle());
        Intent opens = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(BorrowingBooksActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void theReminderCountsADueDateTomorrowAsComingWhateverTheHour() throws Exception {
        signIn();
        JSONObject first = campus.state().getJSONArray("readers").getJSONObject(0).getJSONArray("loans").getJSONObject(0);
        // due_in_days 1, 0 and -1 give the three titles: due soon, due today, overdue; 1 must
        // count as coming even late in the day.
        first.put("due_in_days", 1);
        assertEquals("您借阅的图书即将到期", shadowOf(reminderAtStart()).getContentTitle());
        first.put("due_in_days", 0);
        assertEquals("您借阅的图书已经到期", shadowOf(reminderAtStart()).getContentTitle());
        first.put("due_in_days", -1);
        assertEquals("您借阅的图书已经过期", shadowOf(reminderAtStart()).getContentTitle());
    }
}
