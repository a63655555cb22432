/*
 * Robolectric tests of the two image screens, each started from a fresh process by the @Before
 * method. The first opens a user's avatar in ImageActivity and expects the animated view, not the
 * still one, for a GIF. It then saves the image to external storage and hands it to a browser
 * through a VIEW intent. The second reaches ArticleImagePagerActivity twice from one article, once
 * from an image in the body and once from a row of the attachment list, and checks which page the
 * pager opens on.
 */
package com.beldetra.guiyou.byr;

import static com.beldetra.guiyou.byr.ArticleViewTest.*;
import static com.beldetra.guiyou.byr.ForumReadingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ArticleImagePagerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class ImageViewingTest extends GuiyouTestBase {

    @Before
    public void startFresh() {
        freshProcess();
    }

    @Test
    public void imageViewPlaysAGifSavesItAndOpensItInTheBrowser() throws Exception {
        UserActivity alice = open(UserActivity.class, "ID", "alice");
        ImageView avatar = (ImageView) alice.findViewById(R.id.user_image);
        // The click is made only once the avatar has a drawable, that is once its image has
        // loaded.
        waitFor("the avatar", () -> avatar.getDrawable() != null);
        avatar.performClick();
        ImageActivity image = follow(alice, ImageActivity.class);
        View gif = image.findViewById(R.id.article_attachment_pager_gif);
        waitFor("the gif", () -> gif.getVisibility() == View.VISIBLE);
        // While the GIF plays, the still-image view is hidden with INVISIBLE rather than GONE, so
        // that exact value is compared.
        assertEquals(View.INVISIBLE, image.findViewById(R.id.article_attachment_pager_image).getVisibility());

        clickMenu(image, R.id.attachment_save);
        File saved = new File(Environment.getExternalStorageDirectory(), "guiyou/alice.gif");
        // The toast is expected to give the full path of the saved file after a fixed prefix, so
        // the wait ends only when the save of this very file is reported.
        waitFor("the saved image", () -> ("图片已保存 " + saved).equals(toast()));
        // ISO-8859-1 turns each byte into one char, so the first six bytes can be compared with
        // the GIF89a signature that starts a GIF file.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").startsWith("GIF89a"));

        clickMenu(image, R.id.attachment_browser);
        Intent browser = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(forum.url() + "face/alice.gif", browser.getDataString());
    }

    @Test
    public void imagePagerOpensFromAnArticleWithSeveralImages() throws Exception {
        addFile(200, "tower.gif");
        addFile(200, "lake.gif");
        ArticleActivity photo = article("Photo", 200, 1, 5);
        ((ViewGroup) photo.findViewById(R.id.article_content)).getChildAt(1).performClick();
        ArticleImagePagerActivity first = follow(photo, ArticleImagePagerActivity.class);
        // Clicking the body's second child opens the pager on its first page of three.
        assertEquals("1/3", first.getTitle().toString());

        ListView attachments = (ListView) photo.findViewById(R.id.article_attachment_list);
        waitFor("the attachment list", () -> attachments.getChildCount() == 4);
        clickRow(attachments, 2);
        ArticleImagePagerActivity second = follow(photo, ArticleImagePagerActivity.class);
        ArticleImagePagerView pager = (ArticleImagePagerView) second.findViewById(R.id.article_image_pager);
        // The pager's items count from 0 while the title counts from 1, so row 2 of the list gives
        // item 1 and the title 2/3.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", second.getTitle().toString());
        // Pages are found by a tag that holds their position as a string.
        View gif = pager.findViewWithTag("1").findViewById(R.id.article_attachment_pager_gif);
        waitFor("the gif", () -> gif.getVisibility() == View.VISIBLE);
    }
}
