/*
 * Tests composing, replying, editing and deleting articles. openPost builds an ArticlePostActivity
 * straight from an intent; other tests reach a form from the menu of a board, thread, article or
 * mention screen and then follow the started activity. send() is the shared path: it fills the
 * fields, taps send and confirms the dialog. Rejected input leaves an error on a field and keeps
 * the form open. An accepted post finishes the form, and the test checks it by reopening the board
 * or thread and reading its rows. Guest refusals are checked before setPrefs stores alice's
 * account.
 */
package com.beldetra.guiyou.byr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ArticleWritingTest extends GuiyouTestBase {

    private ArticlePostActivity openPost(String board) {
        // The form's title comes from BOARD_TITLE, so opening board "Test" shows "Test title".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticlePostActivity.class)
                .putExtra("BOARD_NAME", board).putExtra("BOARD_TITLE", board + " title");
        // setup() runs the activity through create, start and resume, so its options menu and
        // fields are ready for the test.
        return Robolectric.buildActivity(ArticlePostActivity.class, intent).setup().get();
    }

    @Test
    public void newPostRefusesAnEmptyTitle() {
        ArticlePostActivity post = openPost("Test");
        assertEquals("Test title", post.getTitle().toString());
        post.mContentView.setText("some content");
        clickMenu(post, R.id.mail_send);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Only the title carries an error, which shows the empty title is reported while the
        // filled content passes.
        assertEquals("标题不能为空", post.mTitleView.getError().toString());
        assertNull(post.mContentView.getError());
        assertFalse(post.isFinishing());
    }

    @Test
    public void backAsksBeforeTheDraftIsDropped() {
        ArticlePostActivity post = openPost("Test");
        // Pressing back asks for confirmation first; the activity finishes only after the dialog's
        // positive button.
        post.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(post.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(post.isFinishing());
    }

    /** Fills the form, sends it and confirms, as the user does. */
    static void send(ArticleEditBaseActivity form, String title, String content) {
        // null leaves a field as it is, so a retry can change just one field. A blank string is
        // still set, which lets tests check that whitespace counts as empty.
        if (title != null) form.mTitleView.setText(title);
        if (content != null) form.mContentView.setText(content);
        clickMenu(form, R.id.mail_send);
        // The send item opens a confirmation dialog, and the request goes out only once its
        // positive button is clicked.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void newPostFromTheBoardMenuIsShownOnTheBoard() {
        setPrefs("byr_username", "alice", "byr_password", "alice123");
        BoardActivity board = open(BoardActivity.class, "BOARD_NAME", "Study", "BOARD_TITLE", "学习交流");
        ForumReadingTest.loaded((PullToRefreshListView) board.findViewById(R.id.boardList));
        clickMenu(board, R.id.board_compose);
        ArticlePostActivity post = follow(board, ArticlePostActivity.class);
        // The compose screen carries over the board's title, not its name.
        assertEquals("学习交流", post.getTitle().toString());

        // The empty content is rejected. The next send passes null for the title and reuses the
        // one already in the field.
        send(post, "期中答疑时间", "");
        assertEquals("内容不能为空", post.mContentView.getError().toString());
        send(post, null, "周三下午 [b]主楼 201[/b]");
        waitFor("the post", post::isFinishing);
        assertEquals("发布成功", toast());

        // The board is reopened so its first row shows the newly posted thread with alice as its
        // author.
        board = open(BoardActivity.class, "BOARD_NAME", "Study", "BOARD_TITLE", "学习交流");
        ListView threads = ForumReadingTest.loaded((PullToRefreshListView) board.findViewById(R.id.boardList));
        assertEquals("期中答疑时间", ForumReadingTest.row(threads, 1, "title"));
        assertEquals("alice", ForumReadingTest.row(threads, 1, "user"));
    }

    @Test
    public void postRefusedOnABoardClosedToPostsAndToAGuest() {
        // BYR_Bulletin does not allow posts, so compose shows a toast and starts nothing.
        BoardActivity bulletins = open(BoardActivity.class, "BOARD_NAME", "BYR_Bulletin", "BOARD_TITLE", "站务公告");
        ForumReadingTest.loaded((PullToRefreshListView) bulletins.findViewById(R.id.boardList));
        clickMenu(bulletins, R.id.board_compose);
        assertEquals("该版面不可发文", toast());
        assertNull(shadowOf(bulletins).getNextStartedActivity());

        // No account is stored here, so the forum refuses the post and the form stays open for
        // another try.
        ArticlePostActivity post = openPost("Study");
        send(post, "游客的帖子", "内容");
        waitFor("the refusal", () -> post.mContentView.isShown());
        assertEquals("发布失败 请先登录", toast());
        assertFalse(post.isFinishing());
    }

    /** The text of a view of the list's row at the position, as the list shows it. */
    static String text(ListView list, int position, int id) {
        // getView with a null convertView inflates a fresh row, so this also reads rows that are
        // scrolled off screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ListView posts(ThreadActivity thread) {
        return ForumReadingTest.loaded((PullToRefreshListView) thread.findViewById(R.id.articleList));
    }

    @Test
    public void replyQuotesByModeFromTheThreadTheArticleAndAMention() {
        setPrefs("byr_username", "alice", "byr_password", "alice123");
        ThreadActivity thread = open(ThreadActivity.class, "THREAD_ID", 200, "THREAD_BOARD", "Photo");
        ListView posts = posts(thread);
        clickMenu(thread, R.id.thread_reply);
        ArticleReplyActivity reply = follow(thread, ArticleReplyActivity.class);
        // A reply from the thread menu gets "Re: " plus the thread title and starts with empty
        // content.
        assertEquals("Re: [原创] 校园秋景", reply.mTitleView.getText().toString());
        assertEquals("", reply.mContentView.getText().toString());

        // The expected quote: a header line naming the author, then each line of the quoted post
        // prefixed with ": ".
        String quote = "\n【 在 bob 的大作中提到: 】 \n: 秋天的主楼：\n: [upload=1][/upload]\n: 拍摄参数见附件：[upload=2][/upload]\n: ";
        posts.getChildAt(1).performLongClick();
        // Item 0 of the row's long-press dialog starts a reply that quotes that row.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        reply = follow(thread, ArticleReplyActivity.class);
        assertEquals("Re: [原创] 校园秋景", reply.mTitleView.getText().toString());
        assertEquals(quote + "...................", reply.mContentView.getText().toString());

        // With quote_type "1", the tail after the quote becomes the red colour tag instead of the
        // dotted line seen under the earlier setting.
        setPrefs("quote_type", "1");
        clickRow(posts, 1);
        ArticleActivity article = follow(thread, ArticleActivity.class);
        clickMenu(article, R.id.article_reply);
        reply = follow(article, ArticleReplyActivity.class);
        assertEquals(quote + "[color=#FF0000]转载请注明出处[/color]", reply.mContentView.getText().toString());
        // The reply text is placed above the quote already in the field.
        send(reply, null, "真美\n" + reply.mContentView.getText());
        waitFor("the reply", reply::isFinishing);
        assertEquals("发布成功", toast());
        posts = posts(open(ThreadActivity.class, "THREAD_ID", 200, "THREAD_BOARD", "Photo"));
        // The count includes a header and a footer, so three posts give 5.
        assertEquals("header, three posts, footer", 5, posts.getAdapter().getCount());
        // With the default setting, the sent reply ends with the client signature; the next test
        // shows it is dropped when display_client_name is false.
        assertTrue(text(posts, 3, R.id.article_content).endsWith("发自「贵邮」"));

        // The mention screen takes the article id and board plus a refer type and index, and its
        // reply quotes article 101 under that thread's title.
        ReferActivity mention = open(ReferActivity.class, "ARTICLE_ID", 101, "ARTICLE_BOARD", "Study", "REFER_TYPE", "reply", "REFER_INDEX", 1);
        waitFor("the article", () -> mention.contentView.isShown());
        clickMenu(mention, R.id.refer_reply);
        reply = follow(mention, ArticleReplyActivity.class);
        assertEquals("Re: [求助] 数据结构期末复习资料", reply.mTitleView.getText().toString());
        // Emoticon tags such as [em2] stay as raw tags inside the quote.
        assertEquals("\n【 在 bob 的大作中提到: 】 \n: 我这里有一份提纲，稍后站内信发你。[em2]", reply.mContentView.getText().toString());
    }

    @Test
    public void replyRefusedWhenEmptyOrByAGuestAndUnsignedWhenTheSettingIsOff() {
        ThreadActivity thread = open(ThreadActivity.class, "THREAD_ID", 150, "THREAD_BOARD", "Sports");
        posts(thread);
        clickMenu(thread, R.id.thread_reply);
        ArticleReplyActivity reply = follow(thread, ArticleReplyActivity.class);
        // A single space is rejected as empty content.
        send(reply, null, " ");
        assertEquals("内容不能为空", reply.mContentView.getError().toString());
        send(reply, null, "我也去");
        waitFor("the refusal", reply.mContentView::isShown);
        assertEquals("发布失败 请先登录", toast());
        assertFalse(reply.isFinishing());

        setPrefs("byr_username", "alice", "byr_password", "alice123");
        // commit() writes synchronously, so the next reply form sees the setting turned off.
        PreferenceManager.getDefaultSharedPreferences(thread).edit().putBoolean("display_client_name", false).commit();
        clickMenu(thread, R.id.thread_reply);
        ArticleReplyActivity unsigned = follow(thread, ArticleReplyActivity.class);
        send(unsigned, null, "我也去");
        waitFor("the reply", unsigned::isFinishing);
        ListView posts = posts(open(ThreadActivity.class, "THREAD_ID", 150, "THREAD_BOARD", "Sports"));
        // The stored reply is exactly the typed text, with no signature.
        assertEquals("我也去", text(posts, 3, R.id.article_content));
    }

    /** The options-menu item with the title, or null. */
    static MenuItem item(Activity activity, String title) {
        Menu menu = optionsMenu(activity);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares against the item's CharSequence title. A null result lets a
            // test prove that the item is not offered.
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    @Test
    public void ownArticleEditedAndDeletedFromTheArticleScreen() {
        setPrefs("byr_username", "alice", "byr_password", "alice123");
        ThreadActivity thread = open(ThreadActivity.class, "THREAD_ID", 200, "THREAD_BOARD", "Photo");
        ListView posts = posts(thread);
        clickRow(posts, 1);
        ArticleActivity others = follow(thread, ArticleActivity.class);
        // Row 1 is bob's post, so alice is offered neither Edit nor Delete.
        assertNull(item(others, "Edit"));
        assertNull(item(others, "Delete"));

        // Row 2 is alice's own reply, so it offers both.
        clickRow(posts, 2);
        ArticleActivity own = follow(thread, ArticleActivity.class);
        ((RoboMenuItem) item(own, "Edit")).click();
        ArticleEditActivity edit = follow(own, ArticleEditActivity.class);
        assertEquals("Re: [原创] 校园秋景", edit.mTitleView.getText().toString());
        assertTrue(edit.mContentView.getText().toString().startsWith("好看！[em10]"));
        // A blank title is rejected while the new content is already in its field; the next send
        // keeps that content by passing null.
        send(edit, " ", "改一下：真好看");
        assertEquals("标题不能为空", edit.mTitleView.getError().toString());
        send(edit, "秋景真好看", null);
        waitFor("the edit", edit::isFinishing);
        assertEquals("发布成功", toast());
        posts = posts(open(ThreadActivity.class, "THREAD_ID", 200, "THREAD_BOARD", "Photo"));
        assertEquals("改一下：真好看", text(posts, 2, R.id.article_content));

        ((RoboMenuItem) item(own, "Delete")).click();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the deletion", own::isFinishing);
        assertEquals("删除成功", toast());
        posts = posts(open(ThreadActivity.class, "THREAD_ID", 200, "THREAD_BOARD", "Photo"));
        // After the delete, only the opening post remains between the header and footer rows.
        assertEquals("header, one post, footer", 3, posts.getAdapter().getCount());
    }
}
