/*
 * Tests the article screen under Robolectric, reaching each ArticleActivity the way a user does:
 * open the thread, tap a row, then follow the started activity. The tests check how an article's
 * markup is split into child views of article_content and into styled spans, emoticon images,
 * links, inline images and attachments. Before every test, freshProcess destroys the shared
 * ImageLoader singleton and marks external storage mounted, so loader setup and storage state are
 * not carried over between tests. Tests that need other data edit the forum's JSON through
 * stored() or addFile() before the screen is opened, so the change is in place when the screen
 * asks for the article.
 */
package com.beldetra.guiyou.byr;

import static com.beldetra.guiyou.byr.ForumReadingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class ArticleViewTest extends GuiyouTestBase {

    /**
     * The image loader is set up once per process, by the first screen that asks; each test starts
     * as a fresh process does, with storage mounted.
     */
    @Before
    public void startFresh() {
        freshProcess();
    }

    /**
     * Static so other test classes in the package can reset the same state. Destroying the loader
     * only when it is inited means the next screen that needs images configures it again. The
     * download test writes under the external storage directory, which is why the mounted state is
     * set explicitly.
     */
    static void freshProcess() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the thread as its board does and taps the row, which opens that article; waits for its content's parts. */
    static ArticleActivity article(String board, int thread, int row, int parts) throws Exception {
        // The thread screen is opened with the same THREAD_ID and THREAD_BOARD extras that a board
        // row passes. In these lists row 0 is a header, so row 1 is the opening post.
        ThreadActivity list = open(ThreadActivity.class, "THREAD_ID", thread, "THREAD_BOARD", board);
        clickRow(loaded(list, R.id.articleList), row);
        ArticleActivity article = follow(list, ArticleActivity.class);
        // parts is the expected number of child views the content is split into. For example, the
        // third Study article with an extra upload tag yields 4: text, image, text with a URL, and
        // the trailing "完".
        waitFor("the content", () -> ((ViewGroup) article.findViewById(R.id.article_content)).getChildCount() == parts);
        return article;
    }

    /** Taps the link (a clickable span) showing the text, in the first text view under the root that has it. */
    static boolean clickLink(View root, String text) {
        // Only a TextView whose text is Spanned can carry ClickableSpans. Plain String text is
        // skipped, but the view's children are still searched.
        if (root instanceof TextView && ((TextView) root).getText() instanceof Spanned) {
            Spanned content = (Spanned) ((TextView) root).getText();
            for (ClickableSpan link : content.getSpans(0, content.length(), ClickableSpan.class)) {
                // The span's exact covered text must equal the argument, so "学习交流" matches only a
                // link spanning exactly those characters.
                if (content.subSequence(content.getSpanStart(link), content.getSpanEnd(link)).toString().equals(text)) {
                    link.onClick(root);
                    return true;
                }
            }
        }
        // The ViewGroup check is folded into the loop condition, so leaf views end the recursion
        // at once. The search is depth-first in child order, the first hit wins, and false means
        // no matching link was found anywhere.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (clickLink(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Adds a file with the seed's GIF to the stored files of the article. */
    static void addFile(int articleId, String name) throws Exception {
        // getJSONArray throws a JSONException if the stored article has no "files" array.
        stored(articleId).getJSONArray("files").put(new JSONObject().put("name", name).put("blob", "anim.gif"));
    }

    /** The article as the forum stand-in holds it. */
    static JSONObject stored(int articleId) throws Exception {
        // A linear search by id. A missing id fails the test with an AssertionError naming that
        // id, rather than returning null.
        JSONArray articles = forum.state().getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            if (articles.getJSONObject(i).getInt("id") == articleId) {
                return articles.getJSONObject(i);
            }
        }
        throw new AssertionError("no article " + articleId);
    }

    /**
     * index picks from the array getSpans returns for the whole text. Too few spans of that kind
     * throws ArrayIndexOutOfBoundsException.
     */
    private static <T> T span(TextView view, Class<T> kind, int index) {
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), kind)[index];
    }

    @Test
    public void articleRendersItsMarkupAndLinksAndItsAvatarOpensTheAuthor() throws Exception {
        ArticleActivity first = article("Study", 100, 1, 1);
        assertEquals("alice(爱丽丝)", ((TextView) first.findViewById(R.id.article_user)).getText().toString());
        assertEquals("Study", ((TextView) first.findViewById(R.id.article_board)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.progress).getVisibility());
        ViewGroup content = (ViewGroup) first.findViewById(R.id.article_content);
        TextView text = (TextView) content.getChildAt(0);
        assertTrue(text.getText().toString().startsWith("期末快到了，求一份数据结构的复习资料。\n去年的讨论在 这个帖子 ，版面是 学习交流 。"));
        Spanned spanned = (Spanned) text.getText();
        StyleSpan bold = span(text, StyleSpan.class, 0);
        assertEquals("期末快到了", spanned.subSequence(spanned.getSpanStart(bold), spanned.getSpanEnd(bold)).toString());
        // Emoticon tags become ImageSpans whose source keeps the tag name, here em1 and then em3.
        assertEquals("em1", span(text, ImageSpan.class, 0).getSource());
        assertEquals("em3", span(text, ImageSpan.class, 1).getSource());

        // getNextStartedActivity consumes intents in order, so each click is checked before the
        // next one is made.
        assertTrue(clickLink(content, "学习交流"));
        assertEquals("Study", shadowOf(first).getNextStartedActivity().getStringExtra("BOARD_NAME"));
        assertTrue(clickLink(content, "这个帖子"));
        Intent thread = shadowOf(first).getNextStartedActivity();
        assertEquals("Photo", thread.getStringExtra("THREAD_BOARD"));
        assertEquals(200, thread.getIntExtra("THREAD_ID", 0));
        first.findViewById(R.id.article_user_image).performClick();
        // The avatar passes the author as a JSON string in the USER extra, and only its id is
        // checked here.
        assertEquals("alice", new JSONObject(shadowOf(first).getNextStartedActivity().getStringExtra("USER")).getString("id"));

        // Row 2 is the first reply, and its content opens with a quote of the opening post.
        ArticleActivity reply = article("Study", 100, 2, 1);
        String quoted = ((TextView) ((ViewGroup) reply.findViewById(R.id.article_content)).getChildAt(0)).getText().toString();
        assertTrue(quoted.contains("【 在 alice (爱丽丝) 的大作中提到: 】\n: 期末快到了，求一份数据结构的复习资料。"));

        // After its image the third article gets an upload tag without a number; the text after it still shows.
        stored(102).put("content", stored(102).getString("content") + " [upload=x][/upload]完");
        ArticleActivity third = article("Study", 100, 3, 4);
        content = (ViewGroup) third.findViewById(R.id.article_content);
        assertEquals("完", ((TextView) content.getChildAt(3)).getText().toString());
        assertTrue(clickLink(content, "@bob"));
        assertEquals("bob", shadowOf(third).getNextStartedActivity().getStringExtra("ID"));
        // Child 1 is the inline image, between the first text view and the text view holding the
        // URL.
        ImageView image = (ImageView) content.getChildAt(1);
        waitFor("the inline image", () -> image.getDrawable() != null);
        image.performClick();
        // The full-size URL is the forum's base url followed by att/Photo/200/1.
        assertEquals(forum.url() + "att/Photo/200/1", shadowOf(third).getNextStartedActivity().getStringExtra("URL"));
        assertEquals("http://www.example.com/ds.html", span((TextView) content.getChildAt(2), URLSpan.class, 0).getURL());
    }

    @Test
    public void nonImageAttachmentsDownloadIntoTheGuiyouFolder() throws Exception {
        ArticleActivity photo = article("Photo", 200, 1, 5);
        // Downloads land in guiyou/ under the external storage directory, which freshProcess
        // marked mounted.
        File saved = new File(Environment.getExternalStorageDirectory(), "guiyou/exif.txt");
        assertTrue(clickLink(photo.findViewById(R.id.article_content), "[下载附件]"));
        assertEquals("下载 exif.txt ？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the download", () -> ("下载完成 " + saved).equals(toast()));
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("拍摄参数 / EXIF"));

        // Deleting the first download lets the later exists() check prove that the second download
        // wrote the file again.
        assertTrue(saved.delete());
        ListView attachments = (ListView) photo.findViewById(R.id.article_attachment_list);
        waitFor("the attachment list", () -> attachments.getChildCount() == 2);
        // Row 1 is the second attachment, and its info line shows its index and size in bytes.
        assertEquals("附件2 [79B]", shown(attachments, 1, R.id.article_attachment_item_info));
        clickRow(attachments, 1);
        assertEquals("下载 exif.txt ？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the second download", saved::exists);
    }

    @Test
    public void membersOnlyImagesLoadWithTheAccountFromTheSettings() throws Exception {
        // Article 250 is on Staff, a board the forum refuses to guests, so its thumbnail loads
        // only with the stored account.
        addFile(250, "seat.gif");
        // The account is stored before the screen opens, so the image requests are made while
        // logged in.
        setPrefs("byr_username", "alice", "byr_password", "alice123");
        ListView attachments = (ListView) article("Staff", 250, 1, 3).findViewById(R.id.article_attachment_list);
        waitFor("the attachment list", () -> attachments.getChildCount() == 2);
        ImageView thumbnail = (ImageView) attachments.getChildAt(1).findViewById(R.id.article_attachment_item_image);
        waitFor("the members-only thumbnail", () -> thumbnail.getDrawable() != null);
    }
}
