/*
 * Robolectric tests of mail, run as the account alice, which is set in the preferences before each
 * test. The static helpers wrap the screens: mails reads the box's list, choose switches the box
 * in the action bar and waits for it, opened waits for a mail's content, and send fills in a form
 * and confirms it. The tests cover unread marking, reading and deleting, paging and switching
 * boxes while an answer is held back, composing, replying and validation, refusals, and the time
 * shown in the list and in the mail. Several tests change forum.state() first to shape what the
 * forum answers.
 */
package com.beldetra.guiyou.byr;

import static com.beldetra.guiyou.byr.ForumReadingTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

public class MailTest extends GuiyouTestBase {

    @Before
    public void loginAlice() {
        setPrefs("byr_username", "alice", "byr_password", "alice123");
    }

    static ListView mails(MailBoxActivity box) {
        return ForumReadingTest.loaded((PullToRefreshListView) box.findViewById(R.id.mailBoxList));
    }

    /** Chooses a box in the action bar's list and waits for its rows, the first with the title. */
    static void choose(MailBoxActivity box, int position, String firstTitle) {
        // The adapter in use before the switch is kept, so the wait needs a new adapter as well as
        // the title. Without it, a previous box whose first row has the same title would end the
        // wait at once.
        ListAdapter before = mails(box).getAdapter();
        box.getSupportActionBar().setSelectedNavigationItem(position);
        // The row helper counts rows from 1, so row 1 is the first mail, as in the tests below.
        waitFor("the box", () -> mails(box).getAdapter() != before && firstTitle.equals(row(mails(box), 1, "title")));
    }

    static MailActivity opened(MailActivity mail) {
        // The content view is shown only once the mail has loaded, so fields read after this hold
        // the server's answer.
        waitFor("the mail", mail.contentView::isShown);
        return mail;
    }

    static void send(MailEditBaseActivity form, String user, String title, String content) {
        form.mUserView.setText(user);
        form.mTitleView.setText(title);
        form.mContentView.setText(content);
        clickMenu(form, R.id.mail_send);
        // Sending asks for confirmation; pressing the positive button lets the request, or the
        // form's own checks, run.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void boxesListedUnreadInBoldAMailReadAndDeleted() {
        MailBoxActivity box = open(MailBoxActivity.class);
        ListView mails = mails(box);
        // An unread mail has its title and sender wrapped in <b> in the list, while a read one, as
        // in row 3, is plain.
        assertEquals("<b>周末自习</b>", row(mails, 1, "title"));
        assertEquals("<b>bob</b>", row(mails, 1, "user"));
        assertEquals("资料收到了吗", row(mails, 3, "title"));

        clickRow(mails, 1);
        MailActivity mail = opened(follow(box, MailActivity.class));
        assertEquals("周末自习", mail.mailTitleView.getText().toString());
        assertEquals("bob(鲍勃)", mail.mailUserView.getText().toString());
        assertEquals("周六图书馆见？", mail.mailContentView.getText().toString());
        // Passing true reloads the box from the top (false asks for the next page, as below). The
        // first row comes back without bold now that the mail has been read.
        pull((PullToRefreshListView) box.findViewById(R.id.mailBoxList), true);
        waitFor("the mail read", () -> "周末自习".equals(row(mails(box), 1, "title")));

        clickMenu(mail, R.id.mail_discard);
        // Deleting asks first; after the positive button the mail screen finishes and a toast
        // reports success.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the deletion", mail::isFinishing);
        assertEquals("删除成功", toast());
        // Boxes are chosen by their position in the navigation list. The deleted mail, now read
        // and so plain, is expected first in the box at position 2, and choosing 1 and then 0
        // checks each box's own first row.
        choose(box, 2, "周末自习");
        assertEquals("旧通知", row(mails(box), 2, "title"));
        choose(box, 1, "Re: 资料收到了吗");
        choose(box, 0, "<b>数据结构提纲</b>");
    }

    @Test
    public void aBoxShowsOnlyItsOwnMailsAndKeepsThemWhenAPageIsRefused() throws Exception {
        JSONArray inbox = forum.state().getJSONObject("mails").getJSONObject("alice").getJSONArray("inbox");
        // Twenty read mails with indexes 4 to 23 are added, so the inbox needs more than one page,
        // and mail 23 is expected first.
        for (int i = 4; i <= 23; i++) {
            inbox.put(new JSONObject().put("index", i).put("user", "bob").put("title", "通知 " + i).put("content", "")
                    .put("post_time", 1700005000 + i).put("is_read", true));
        }
        MailBoxActivity box = open(MailBoxActivity.class);
        PullToRefreshListView pages = (PullToRefreshListView) box.findViewById(R.id.mailBoxList);
        assertEquals("通知 23", row(mails(box), 1, "title"));
        // The inbox's next page is asked for, and the outbox chosen, before the forum answers.
        synchronized (forum) {
            pull(pages, false);
            // The main looper runs for a second so that the pull's request goes out while the
            // forum is held, before the box changes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            box.getSupportActionBar().setSelectedNavigationItem(1);
        }
        // The wait needs the outbox's own first row with refreshing over. This means the late
        // inbox page must not have replaced the outbox rows or been mixed into them.
        waitFor("the outbox", () -> !pages.isRefreshing() && "Re: 资料收到了吗".equals(row(mails(box), 1, "title")));
        pull(pages, false);
        // The outbox has one page, so asking for the next one ends the refresh and leaves the rows
        // as they were.
        waitFor("its only page", () -> !pages.isRefreshing());
        assertEquals("Re: 资料收到了吗", row(mails(box), 1, "title"));

        // Changing the stored password makes the next reload be refused with the wrong-account
        // message, and the rows already shown are kept.
        forum.state().getJSONObject("users").getJSONObject("alice").put("password", "changed");
        pull(pages, true);
        waitFor("the refusal", () -> "用户名或密码错误".equals(toast()) && !pages.isRefreshing());
        assertEquals("Re: 资料收到了吗", row(mails(box), 1, "title"));
    }

    @Test
    public void aMailNotYetLoadedHasNoReply() {
        // While the forum is held the mail cannot load, so the reply item must start no activity.
        synchronized (forum) {
            MailActivity mail = open(MailActivity.class, "BOX", "inbox", "INDEX", 3);
            clickMenu(mail, R.id.mail_reply);
            assertNull(shadowOf(mail).getNextStartedActivity());
        }
    }

    @Test
    public void mailSentFromTheBoxAndAProfileAndAMailAnswered() {
        MailBoxActivity box = open(MailBoxActivity.class);
        mails(box);
        clickMenu(box, R.id.mail_compose);
        MailSendActivity compose = follow(box, MailSendActivity.class);
        // A recipient of one space counts as empty: all three fields get their error and nothing
        // is sent.
        send(compose, " ", "", "");
        assertEquals("收信人不能为空", compose.mUserView.getError().toString());
        assertEquals("标题不能为空", compose.mTitleView.getError().toString());
        assertEquals("内容不能为空", compose.mContentView.getError().toString());
        send(compose, "bob", "周日打球", "下午三点，体育馆");
        waitFor("the mail", compose::isFinishing);
        assertEquals("发送成功", toast());

        UserActivity carol = open(UserActivity.class, "ID", "carol");
        waitFor("the profile", () -> carol.contentView.isShown());
        clickMenu(carol, R.id.user_mail);
        // Mail started from a profile has that profile's user already filled in as the recipient.
        assertEquals("carol", follow(carol, MailSendActivity.class).mUserView.getText().toString());

        MailActivity mail = opened(open(MailActivity.class, "BOX", "inbox", "INDEX", 2));
        clickMenu(mail, R.id.mail_reply);
        MailReplyActivity reply = follow(mail, MailReplyActivity.class);
        assertEquals("Re: 数据结构提纲", reply.mTitleView.getText().toString());
        assertEquals("bob", reply.mUserView.getText().toString());
        // The reply quotes the original: a header line naming the sender, then each line of the
        // original prefixed with ": ".
        assertEquals("\n【 在 bob 的来信中提到: 】 \n: [b]第一章[/b] 线性表\n: [b]第二章[/b] 树 [em4]",
                reply.mContentView.getText().toString());
        // The new text goes before the quote, and the same title and recipient are sent back.
        send(reply, "bob", reply.mTitleView.getText().toString(), "收到，谢谢" + reply.mContentView.getText());
        waitFor("the answer", reply::isFinishing);
        assertEquals("发送成功", toast());

        setPrefs("byr_username", "bob", "byr_password", "bob123");
        // With bob's account set, his box shows the reply first and the earlier mail second, both
        // unread and so in bold.
        ListView bobs = mails(open(MailBoxActivity.class));
        assertEquals("<b>Re: 数据结构提纲</b>", row(bobs, 1, "title"));
        assertEquals("<b>alice</b>", row(bobs, 1, "user"));
        assertEquals("<b>周日打球</b>", row(bobs, 2, "title"));
    }

    @Test
    public void refusedMailShowsTheServersReasonOverTheFormWithoutASpinner() {
        MailSendActivity compose = open(MailSendActivity.class);
        send(compose, "nobody", "你好", "在吗");
        waitFor("the refusal", () -> "收件人不存在".equals(toast()));
        // After a refusal the server's message is shown as a toast, the spinner is gone, the form
        // is visible again and the screen stays open.
        assertFalse("the spinner is shown", compose.progressView.isShown());
        assertTrue("the form is hidden", compose.mContentView.isShown());
        assertFalse(compose.isFinishing());
    }

    @Test
    public void upAsksBeforeTheDraftIsDropped() {
        MailSendActivity compose = open(MailSendActivity.class, "USER", "bob");
        // The recipient comes filled in through the intent, so pressing Up must ask before the
        // draft is dropped; the positive button then closes the screen.
        shadowOf(compose).clickMenuItem(android.R.id.home);
        assertFalse("the draft was dropped without asking", compose.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(compose.isFinishing());
    }

    @Test
    public void listShowsTheTimeAsTheOpenedMailDoes() throws Exception {
        Calendar twentyPastMidnight = Calendar.getInstance();
        // Twenty past midnight is where a 12-hour clock would read 12:20, and both the list and
        // the mail are expected to read 00:20:00. Calendar.getInstance keeps the current
        // milliseconds, and dividing by 1000 drops them to give whole seconds.
        twentyPastMidnight.set(2023, Calendar.NOVEMBER, 15, 0, 20, 0);
        forum.state().getJSONObject("mails").getJSONObject("alice").getJSONArray("inbox").getJSONObject(0)
                .put("post_time", twentyPastMidnight.getTimeInMillis() / 1000);
        MailBoxActivity box = open(MailBoxActivity.class);
        ListView mails = mails(box);
        // The changed mail, index 0 of the inbox, is expected in row 3, which is the row then
        // opened.
        assertEquals("2023/11/15 00:20:00", row(mails, 3, "datetime"));
        clickRow(mails, 3);
        MailActivity mail = opened(follow(box, MailActivity.class));
        assertEquals("2023/11/15 00:20:00", mail.mailDatetimeView.getText().toString());
    }
}
