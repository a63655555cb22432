/*
 * Tests the read-only forum screens: top ten, sections, boards, threads, board search, profiles,
 * favorites, history, most visited and bulletins. It also holds static helpers that the other test
 * classes in the package import. Each list is read only after loaded() has waited for its adapter.
 * Rows are read through the adapter, as SimpleAdapter maps with row() or as freshly inflated views
 * with shown(), not from the visible children. Tests change the forum's JSON (retitle,
 * membersOnly) or the app's stored preferences before opening or pulling a screen. They read the
 * result from toasts, the clipboard, started intents or the list, and use follow() to move into
 * the started activity.
 */
package com.beldetra.guiyou.byr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.beldetra.guiyou.Guiyou;
import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.buptinfo.BulletinActivity;
import com.beldetra.guiyou.buptinfo.BulletinListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ForumReadingTest extends GuiyouTestBase {

    /** The text under the key of the row at the position of a list filled by a SimpleAdapter. */
    static String row(ListView list, int position, String key) {
        // The cast needs a SimpleAdapter-style Map item. String.valueOf turns a missing key into
        // "null" rather than throwing, so a wrong key fails the comparison instead of crashing.
        return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(position)).get(key));
    }

    /** The text of the view with the id in the row at the position, as the list's adapter shows it. */
    static String shown(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a new row, so the text is read even for
        // rows scrolled off screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ListView loaded(PullToRefreshListView list) {
        final ListView view = list.getRefreshableView();
        waitFor("the list", () -> {
            ListAdapter adapter = view.getAdapter();
            // More than one entry is required because the count includes header and footer rows; a
            // thread with three posts counts 5, and a bare header never passes.
            return adapter != null && adapter.getCount() > 1;
        });
        return view;
    }

    static ListView loaded(Activity activity, int id) {
        return loaded((PullToRefreshListView) activity.findViewById(id));
    }

    /** Picks the page in the page-jump dialog the menu item opens, then taps 跳转. */
    static void jump(Activity activity, int item, int page) {
        clickMenu(activity, item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.pager_seeker)).setProgress(page - 1);
        assertEquals("跳转到第" + page + "页", shadowOf(dialog).getTitle().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Makes the board one that the forum shows only to members, so a guest's requests are refused. */
    static void membersOnly(String board) throws Exception {
        JSONArray boards = forum.state().getJSONArray("boards");
        for (int i = 0; i < boards.length(); i++) {
            // Every board with that name is flagged. An unknown name changes nothing and fails no
            // check here.
            if (boards.getJSONObject(i).getString("name").equals(board)) boards.getJSONObject(i).put("members_only", true);
        }
    }

    /** Long-presses the row, as a finger does, and taps the item of the context menu that shows. */
    static void contextMenu(ListView list, int position, String item) {
        // Layout is settled first so the row's child index and position are current. For example,
        // position 2 with first visible position 0 is child 2.
        settle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch point is the centre of the row in the list's coordinates.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for a second of main-looper time exceeds Android's long-press timeout,
        // so the up event follows a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The context menu is read from the latest popup window, whose content view must be a
        // ListView.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by their toString text, and the test fails if none matches.
            if (menu.getAdapter().getItem(i).toString().equals(item)) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                settle();
                return;
            }
        }
        fail("no context menu item " + item);
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text last placed on the system clipboard by the screen under test.
        return clipboard.getText().toString();
    }

    static Guiyou app() {
        return (Guiyou) RuntimeEnvironment.getApplication();
    }

    static void retitle(int articleId, String title) throws Exception {
        // Every article with that id gets the new title. A missing id is ignored.
        JSONArray articles = forum.state().getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            if (article.getInt("id") == articleId) {
                article.put("title", title);
            }
        }
    }

    @Test
    public void toptenIsShownThenReplayedFromItsCacheAndRefreshedByAPull() throws Exception {
        ToptenActivity first = open(ToptenActivity.class);
        assertEquals("[求助] 数据结构期末复习资料", row(loaded((PullToRefreshListView) first.findViewById(R.id.toptenList)), 1, "title"));

        // The title is changed after the first load, yet the second screen still shows the old
        // title, which it must have replayed from its cache.
        retitle(100, "复习资料已整理");
        ToptenActivity again = open(ToptenActivity.class);
        PullToRefreshListView list = (PullToRefreshListView) again.findViewById(R.id.toptenList);
        assertEquals("[求助] 数据结构期末复习资料", row(loaded(list), 1, "title"));

        // Only a pull with true makes the list fetch again and show the new title.
        pull(list, true);
        waitFor("the refreshed top ten", () -> row(list.getRefreshableView(), 1, "title").equals("复习资料已整理"));
        assertFalse(list.isRefreshing());
    }

    @Test
    public void sectionsLeadThroughSubSectionsDownToABoard() throws Exception {
        SectionActivity sections = open(SectionActivity.class);
        ListView list = loaded(sections, R.id.sectionList);
        assertEquals("北邮校园", row(list, 2, "title"));
        assertEquals("1区", row(list, 2, "name"));

        clickRow(list, 2);
        SubSectionActivity campus = follow(sections, SubSectionActivity.class);
        assertEquals("北邮校园", campus.getTitle().toString());
        list = loaded(campus, R.id.subSectionList);
        assertEquals("Club", row(list, 1, "name"));
        assertEquals("学习交流", row(list, 2, "title"));
        assertEquals("摄影 Photography", row(list, 3, "title"));

        clickRow(list, 1);
        SubSectionActivity club = follow(campus, SubSectionActivity.class);
        list = loaded(club, R.id.subSectionList);
        assertEquals("体育运动", row(list, 1, "title"));

        clickRow(list, 1);
        BoardActivity sports = follow(club, BoardActivity.class);
        assertEquals("体育运动", sports.getTitle().toString());
        assertEquals("周末羽毛球约起", row(loaded(sports, R.id.boardList), 1, "title"));
    }

    @Test
    public void boardPagesByPullAndJumpCopiesItsLinksAndOpensAThread() throws Exception {
        BoardActivity board = open(BoardActivity.class, "BOARD_NAME", "Talking", "BOARD_TITLE", "谈天说地");
        PullToRefreshListView threads = (PullToRefreshListView) board.findViewById(R.id.boardList);
        ListView list = loaded(threads);
        assertEquals("谈天说地", board.getTitle().toString());
        // Page 1 holds threads 24 down to 5, which is 20 rows plus header and footer, giving 22.
        // Page 2 holds threads 4 to 1, giving 6.
        assertEquals(22, list.getCount());
        assertEquals("灌水话题 24", row(list, 1, "title"));
        assertEquals("0个回复", row(list, 1, "reply"));
        assertEquals("3个回复", row(list, 2, "reply"));

        pull(threads, false);
        waitFor("page 2", () -> row(list, 1, "title").equals("灌水话题 4"));
        assertEquals(6, list.getCount());
        jump(board, R.id.board_go, 1);
        waitFor("page 1", () -> row(list, 1, "title").equals("灌水话题 24"));

        clickMenu(board, R.id.board_url_web);
        String web = clipboard();
        // The web and mobile links both end with the board name but must differ from each other.
        assertTrue(web, web.endsWith("/#!board/Talking"));
        assertEquals("复制成功", toast());
        clickMenu(board, R.id.board_url_mobile);
        assertTrue(clipboard(), clipboard().endsWith("/board/Talking") && !clipboard().equals(web));
        clickMenu(board, R.id.board_compose);
        // On a board that allows posts, compose starts the form with BOARD_NAME set.
        assertEquals("Talking", shadowOf(board).getNextStartedActivity().getStringExtra("BOARD_NAME"));

        clickRow(list, 2);
        ThreadActivity thread = follow(board, ThreadActivity.class);
        loaded(thread, R.id.articleList);
        assertEquals("灌水话题 23", thread.getTitle().toString());
    }

    @Test
    public void boardRefusesComposeWithoutPostsAndShowsTheServersRefusal() throws Exception {
        BoardActivity bulletins = open(BoardActivity.class, "BOARD_NAME", "BYR_Bulletin", "BOARD_TITLE", "站务公告");
        loaded(bulletins, R.id.boardList);
        clickMenu(bulletins, R.id.board_compose);
        assertEquals("该版面不可发文", toast());
        assertNull(shadowOf(bulletins).getNextStartedActivity());

        open(BoardActivity.class, "BOARD_NAME", "Staff", "BOARD_TITLE", "站务工作室");
        // As a guest, opening Staff shows only the forum's refusal toast; the same board loads
        // after login.
        waitFor("the refusal", () -> "您无权访问该版面".equals(toast()));
        setPrefs("byr_username", "alice", "byr_password", "alice123");
        BoardActivity staff = open(BoardActivity.class, "BOARD_NAME", "Staff", "BOARD_TITLE", "站务工作室");
        assertEquals("[内部] 站务会议纪要", row(loaded(staff, R.id.boardList), 1, "title"));
    }

    @Test
    public void refusedAndFailedPagesKeepABoardAndAThreadShown() throws Exception {
        BoardActivity board = open(BoardActivity.class, "BOARD_NAME", "Talking", "BOARD_TITLE", "谈天说地");
        PullToRefreshListView threads = (PullToRefreshListView) board.findViewById(R.id.boardList);
        ListView list = loaded(threads);
        ThreadActivity thread = open(ThreadActivity.class, "THREAD_ID", 100, "THREAD_BOARD", "Study");
        PullToRefreshListView articles = (PullToRefreshListView) thread.findViewById(R.id.articleList);
        ListView rows = loaded(articles);

        // The boards are closed only after both lists loaded, so only the later pulls are refused.
        membersOnly("Talking");
        membersOnly("Study");
        pull(threads, false);
        waitFor("the board's refusal", () -> "您无权访问该版面".equals(toast()) && !threads.isRefreshing());
        // The refused pull leaves the earlier 22 rows in place.
        assertEquals(22, list.getCount());
        pull(articles, false);
        waitFor("the thread's refusal", () -> !articles.isRefreshing());
        assertEquals("楼主", shown(rows, 1, R.id.article_position));

        // Once the forum is disconnected, a jump fails with a 请求失败 toast and the list stays
        // visible.
        disconnect(forum);
        jump(board, R.id.board_go, 2);
        waitFor("the failure", () -> toast() != null && toast().startsWith("请求失败"));
        assertTrue(list.isShown());
    }

    @Test
    public void boardSearchListsSectionsThenBoardsAndOpensASingleHit() throws Exception {
        BoardSearchActivity search = open(BoardSearchActivity.class);
        // The SearchView is the first child of the action view of menu item 0.
        SearchView query = (SearchView) ((ViewGroup) optionsMenu(search).getItem(0).getActionView()).getChildAt(0);
        query.setQuery("站务", true);
        waitFor("the results", () -> search.searchList.getAdapter() != null);
        // A section row, named "0", comes before the two matching boards. A section row starts
        // SECTION_NAME, and a board row starts BOARD_NAME.
        assertEquals(3, search.searchList.getCount());
        assertEquals("0", row(search.searchList, 0, "name"));
        assertEquals("站务公告", row(search.searchList, 1, "title"));
        assertEquals("站务工作室", row(search.searchList, 2, "title"));
        clickRow(search.searchList, 0);
        assertEquals("0", shadowOf(search).getNextStartedActivity().getStringExtra("SECTION_NAME"));
        clickRow(search.searchList, 2);
        assertEquals("Staff", shadowOf(search).getNextStartedActivity().getStringExtra("BOARD_NAME"));

        query.setQuery("学习", true);
        // A query with a single hit opens that board directly. peekNextStartedActivity does not
        // consume the intent, so follow() can still read it.
        waitFor("the single hit", () -> shadowOf(search).peekNextStartedActivity() != null);
        BoardActivity study = follow(search, BoardActivity.class);
        assertEquals("学习交流", study.getTitle().toString());
    }

    @Test
    public void threadPagesJumpsOffersItsRowMenuRecordsHistoryAndReturnsToTheBoard() throws Exception {
        ThreadActivity thread = open(ThreadActivity.class, "THREAD_ID", 100, "THREAD_BOARD", "Study");
        PullToRefreshListView articles = (PullToRefreshListView) thread.findViewById(R.id.articleList);
        ListView list = loaded(articles);
        assertEquals("[求助] 数据结构期末复习资料", thread.getTitle().toString());
        assertEquals("楼主", shown(list, 1, R.id.article_position));
        assertEquals("bob(鲍勃)", shown(list, 2, R.id.article_user));

        pull(articles, true);
        waitFor("the first-page notice", () -> "已到第一页".equals(toast()));
        pull(articles, false);
        // Each page starts at a multiple of ten: page 2 begins at #10 and page 3 at #20. Page 3
        // holds three posts, so the count is 5.
        waitFor("page 2", () -> shown(list, 1, R.id.article_position).equals("#10"));
        pull(articles, false);
        waitFor("page 3", () -> shown(list, 1, R.id.article_position).equals("#20"));
        assertEquals(5, list.getCount());
        pull(articles, false);
        waitFor("the last-page notice", () -> "已到最后一页".equals(toast()));
        jump(thread, R.id.thread_go, 1);
        waitFor("page 1", () -> shown(list, 1, R.id.article_position).equals("楼主"));

        contextMenu(list, 2, "复制内容");
        assertTrue(clipboard().startsWith("我这里有一份提纲"));
        contextMenu(list, 2, "回复此楼");
        Intent reply = shadowOf(thread).getNextStartedActivity();
        assertEquals(ArticleReplyActivity.class.getName(), reply.getComponent().getClassName());
        // The reply intent carries the article as a JSON string, and here it is article 101.
        assertEquals(101, new JSONObject(reply.getStringExtra("ARTICLE")).getInt("id"));

        // Reading the thread adds one entry to page 1 of the app's history.
        waitFor("the history entry", () -> app().getHistory(1).optJSONArray("history").length() == 1);
        ListView visited = loaded(open(HistoryActivity.class), R.id.historyList);
        assertEquals("[求助] 数据结构期末复习资料", row(visited, 1, "title"));
        assertEquals("Study", row(visited, 1, "board"));

        clickMenu(thread, R.id.thread_return);
        waitFor("the board", () -> shadowOf(thread).peekNextStartedActivity() != null);
        BoardActivity board = follow(thread, BoardActivity.class);
        assertEquals("学习交流", board.getTitle().toString());
    }

    @Test
    public void userProfileShowsFromAnIdAndFromAThreadsAuthor() throws Exception {
        UserActivity bob = open(UserActivity.class, "ID", "bob");
        ListView profile = (ListView) bob.findViewById(R.id.userProfileList);
        waitFor("the profile", () -> profile.getAdapter() != null);
        assertEquals("鲍勃", ((TextView) bob.findViewById(R.id.user_name)).getText().toString());
        // Each profile row has a name and a value, so row 0 joins to "性别 男生".
        assertEquals("性别 男生", row(profile, 0, "name") + " " + row(profile, 0, "value"));
        assertEquals("MSN bob@msn.example", row(profile, 4, "name") + " " + row(profile, 4, "value"));
        assertEquals("状态 离线", row(profile, 6, "name") + " " + row(profile, 6, "value"));

        ThreadActivity thread = open(ThreadActivity.class, "THREAD_ID", 150, "THREAD_BOARD", "Sports");
        contextMenu(loaded(thread, R.id.articleList), 1, "查看作者");
        UserActivity carol = follow(thread, UserActivity.class);
        assertEquals("carol", ((TextView) carol.findViewById(R.id.user_id)).getText().toString());
        assertEquals("卡萝", ((TextView) carol.findViewById(R.id.user_name)).getText().toString());
        assertEquals("保密", row((ListView) carol.findViewById(R.id.userProfileList), 0, "value"));

        // The mail item is tapped right after opening, inside a block holding the forum object's
        // lock, and it must start nothing while the profile is not loaded.
        synchronized (forum) {
            UserActivity early = open(UserActivity.class, "ID", "bob");
            clickMenu(early, R.id.user_mail);
            assertNull("no mail to a profile not yet loaded", shadowOf(early).getNextStartedActivity());
        }

        UserActivity nobody = open(UserActivity.class, "ID", "nobody");
        // An unknown id shows 用户不存在 and closes the profile screen.
        waitFor("the refusal", () -> "用户不存在".equals(toast()));
        assertTrue(nobody.isFinishing());
    }

    @Test
    public void favoritesListFoldersSectionsAndBoardsAndASubFolderRefreshesItself() throws Exception {
        open(FavoriteActivity.class);
        // Without an account, favorites show only a login toast.
        waitFor("the refusal", () -> "请先登录".equals(toast()));

        setPrefs("byr_username", "alice", "byr_password", "alice123");
        FavoriteActivity favorites = open(FavoriteActivity.class);
        ListView list = loaded(favorites, R.id.favoriteList);
        // Row 1 is a folder, shown with name 目录. The rows after it are a section and two boards.
        assertEquals("兴趣 目录", row(list, 1, "title") + " " + row(list, 1, "name"));
        assertEquals("北邮校园", row(list, 2, "title"));
        assertEquals("Study", row(list, 3, "name"));
        assertEquals("Photo", row(list, 4, "name"));

        clickRow(list, 1);
        SubFavoriteActivity folder = follow(favorites, SubFavoriteActivity.class);
        assertEquals("兴趣", folder.getTitle().toString());
        PullToRefreshListView boards = (PullToRefreshListView) folder.findViewById(R.id.favoriteList);
        assertEquals("体育运动", row(loaded(boards), 1, "title"));
        // A pull inside the folder refreshes the folder itself and keeps its two boards.
        pull(boards, true);
        waitFor("the refresh", () -> !boards.isRefreshing());
        assertEquals("体育运动", row(boards.getRefreshableView(), 1, "title"));
        assertEquals("谈天说地", row(boards.getRefreshableView(), 2, "title"));

        clickRow(boards.getRefreshableView(), 2);
        assertEquals("Talking", shadowOf(folder).getNextStartedActivity().getStringExtra("BOARD_NAME"));
    }

    @Test
    public void historyPagesThroughStoredThreadsAndClears() throws Exception {
        // Twelve threads read in earlier sessions, newest first, as the app stores them.
        JSONArray stored = new JSONArray();
        // Ids 312 down to 301, so the thread titled 话题 2 has id 302.
        for (int i = 12; i >= 1; i--) {
            stored.put(new JSONObject().put("title", "话题 " + i).put("board", "Talking").put("id", 300 + i));
        }
        // The list is written under key "content" of the byrhistory preferences, and onCreate then
        // loads it as it does at start-up.
        app().getSharedPreferences("byrhistory", 0).edit().putString("content", stored.toString()).commit();
        app().onCreate(); // the start reads them back, as after a restart
        // Twelve entries fill two pages, so page 2 reports current 2.
        waitFor("the stored history", () -> app().getHistory(2).optInt("current") == 2);

        HistoryActivity history = open(HistoryActivity.class);
        PullToRefreshListView threads = (PullToRefreshListView) history.findViewById(R.id.historyList);
        ListView list = threads.getRefreshableView();
        assertEquals("话题 12", row(list, 1, "title"));
        // 10 threads plus header and footer make 12. Page 2 holds 话题 2 and 话题 1, giving 4.
        assertEquals(12, list.getCount());
        pull(threads, false);
        waitFor("page 2", () -> row(list, 1, "title").equals("话题 2"));
        assertEquals(4, list.getCount());
        pull(threads, true);
        waitFor("page 1", () -> row(list, 1, "title").equals("话题 12"));
        jump(history, R.id.history_go, 2);
        assertEquals("话题 2", row(list, 1, "title"));

        clickRow(list, 1);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(302, open.getIntExtra("THREAD_ID", 0));
        assertEquals("Talking", open.getStringExtra("THREAD_BOARD"));

        clickMenu(history, R.id.history_clear);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After clearing, only the header and footer remain.
        assertEquals(2, list.getCount());
    }

    @Test
    public void mostVisitedListsBoardsByVisitCountAndClears() throws Exception {
        // Study seen three times and Photo twice in earlier sessions, as the app stores them.
        JSONArray stored = new JSONArray().put(new JSONObject().put("title", "学习交流").put("name", "Study").put("count", 3))
                .put(new JSONObject().put("title", "摄影 Photography").put("name", "Photo").put("count", 2));
        // Each stored entry keeps a board's title, its name and its visit count.
        app().getSharedPreferences("byrmostvisited", 0).edit().putString("content", stored.toString()).commit();
        app().onCreate(); // the start reads them back, as after a restart
        waitFor("the stored boards", () -> app().getMostVisited().length() == 2);

        loaded(open(BoardActivity.class, "BOARD_NAME", "Talking", "BOARD_TITLE", "谈天说地"), R.id.boardList);
        // Loading Talking's list adds it as a third entry.
        waitFor("the visit counted", () -> app().getMostVisited().length() == 3);
        MostVisitedActivity visited = open(MostVisitedActivity.class);
        ListView list = (ListView) visited.findViewById(R.id.mostVisitedList);
        // This list has no header, so row 0 is the first board, and the rows appear in the stored
        // order with counts 3, then 2, then 1.
        assertEquals("学习交流", row(list, 0, "title"));
        assertEquals("摄影 Photography", row(list, 1, "title"));
        assertEquals("谈天说地", row(list, 2, "title"));

        clickRow(list, 1);
        assertEquals("Photo", shadowOf(visited).getNextStartedActivity().getStringExtra("BOARD_NAME"));
        clickMenu(visited, R.id.most_visited_clear);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Clearing empties the list completely.
        assertEquals(0, list.getCount());
    }

    @Test
    public void bulletinsListOnlyTheGFlaggedAndOneOpensWithItsAttachment() throws Exception {
        BulletinListActivity bulletins = open(BulletinListActivity.class);
        ListView list = loaded(bulletins, R.id.bulletinList);
        // Two bulletins plus header and footer give 4. Row 1's title is trimmed before comparing.
        assertEquals(4, list.getCount());
        assertEquals("校园网出口升级通知", row(list, 1, "title").trim());
        assertEquals("关于论坛系统维护的公告", row(list, 2, "title"));

        // A pull that the forum refuses keeps the bulletins shown.
        membersOnly("BYR_Bulletin");
        pull((PullToRefreshListView) bulletins.findViewById(R.id.bulletinList), true);
        waitFor("the refusal", () -> "您无权访问该版面".equals(toast()));
        // The forum is reset after the refusal so that opening the bulletin is not refused too.
        forum.reset();
        assertEquals(4, list.getCount());

        clickRow(list, 2);
        BulletinActivity bulletin = follow(bulletins, BulletinActivity.class);
        ListView attachments = (ListView) bulletin.findViewById(R.id.bulletin_attachment_list);
        waitFor("the attachment", () -> attachments.getAdapter() != null);
        assertEquals("关于论坛系统维护的公告", ((TextView) bulletin.findViewById(R.id.bulletin_title)).getText().toString());
        assertEquals("本周六 0:00-6:00 系统维护，期间暂停访问。",
                ((TextView) ((ViewGroup) bulletin.findViewById(R.id.bulletin_content)).getChildAt(0)).getText().toString());
        assertEquals("schedule.txt", shown(attachments, 0, R.id.article_attachment_item_name));
        // The info line shows the attachment's index and its size in bytes.
        assertEquals("附件1 [32B]", shown(attachments, 0, R.id.article_attachment_item_info));
    }
}
