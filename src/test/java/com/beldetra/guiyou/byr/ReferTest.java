/*
 * Robolectric tests of the mention and reply lists and of the screen for one of their articles,
 * run as the account alice. The first test lists mentions with unread ones in bold, opens one,
 * sees it turn plain after a refresh and follows it to its thread. It then marks all replies read
 * from the menu. The second test holds the forum so a mention cannot load and its reply item does
 * nothing, then cuts the connection and checks that a failed mark leaves the list on screen.
 */
package com.beldetra.guiyou.byr;

import static com.beldetra.guiyou.byr.ForumReadingTest.loaded;
import static com.beldetra.guiyou.byr.ForumReadingTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

public class ReferTest extends GuiyouTestBase {

    @Test
    public void mentionsAndRepliesListedOneOpenedAndReadAndAllMarkedRead() {
        setPrefs("byr_username", "alice", "byr_password", "alice123");
        ReferListActivity mentions = open(ReferListActivity.class, "TYPE", "at");
        PullToRefreshListView list = (PullToRefreshListView) mentions.findViewById(R.id.referList);
        ListView rows = loaded(list);
        // The type extra "at" picks the mention list and its title; "reply" gives the other title
        // checked at the end.
        assertEquals("提及我的文章", mentions.getTitle().toString());
        assertEquals("[内部] 站务会议纪要", row(rows, 1, "title"));
        // Unread entries have their title and user in <b>, while row 1 is already read and plain.
        assertEquals("<b>Re: [求助] 数据结构期末复习资料</b>", row(rows, 2, "title"));
        assertEquals("<b>carol</b>", row(rows, 2, "user"));

        clickRow(rows, 2);
        ReferActivity mention = follow(mentions, ReferActivity.class);
        waitFor("the article", mention.contentView::isShown);
        assertEquals("Re: [求助] 数据结构期末复习资料", mention.articleTitleView.getText().toString());
        assertEquals("carol(卡萝)", mention.articleUserView.getText().toString());
        // A refresh from the top reloads the list, and the opened mention is expected back in
        // plain text.
        pull(list, true);
        waitFor("the mention read", () -> "Re: [求助] 数据结构期末复习资料".equals(row(loaded(list), 2, "title")));
        clickMenu(mention, R.id.refer_return);
        // The return item leaves the single mention for its whole thread, titled with the
        // article's title minus the Re: prefix.
        ThreadActivity thread = follow(mention, ThreadActivity.class);
        loaded((PullToRefreshListView) thread.findViewById(R.id.articleList));
        assertEquals("[求助] 数据结构期末复习资料", thread.getTitle().toString());

        ReferListActivity replies = open(ReferListActivity.class, "TYPE", "reply");
        PullToRefreshListView replyList = (PullToRefreshListView) replies.findViewById(R.id.referList);
        assertEquals("<b>bob</b>", row(loaded(replyList), 2, "user"));
        clickMenu(replies, R.id.refer_setread);
        // Marking all read reloads the list, so the wait ends when the user in row 2 is no longer
        // bold.
        waitFor("all read", () -> "bob".equals(row(loaded(replyList), 2, "user")));
        assertEquals("回复我的文章", replies.getTitle().toString());
    }

    @Test
    public void aMentionNotYetLoadedHasNoReplyAndAFailedMarkShowsTheListAgain() {
        setPrefs("byr_username", "alice", "byr_password", "alice123");
        synchronized (forum) {
            ReferActivity mention = open(ReferActivity.class, "ARTICLE_ID", 102, "ARTICLE_BOARD", "Study",
                    "REFER_TYPE", "at", "REFER_INDEX", 2);
            clickMenu(mention, R.id.refer_reply);
            assertNull(shadowOf(mention).getNextStartedActivity());
        }

        ReferListActivity replies = open(ReferListActivity.class, "TYPE", "reply");
        PullToRefreshListView list = (PullToRefreshListView) replies.findViewById(R.id.referList);
        loaded(list);
        // With the forum disconnected the mark request fails. Only the start of the failure toast
        // is checked, and the list must still be visible after it.
        disconnect(forum);
        clickMenu(replies, R.id.refer_setread);
        waitFor("the failure", () -> toast() != null && toast().startsWith("请求失败"));
        assertTrue(list.isShown());
    }
}
