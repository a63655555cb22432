package com.beldetra.guiyou.byr;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ArticleWritingTest extends GuiyouTestBase {

    private ArticlePostActivity openPost(String board) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticlePostActivity.class)
                .putExtra("BOARD_NAME", board).putExtra("BOARD_TITLE", board + " title");
        return Robolectric.buildActivity(ArticlePostActivity.class, intent).setup().get();
    }

    @Test
    public void newPostRefusesAnEmptyTitle() {
        ArticlePostActivity post = openPost("Test");
        assertEquals("Test title", post.getTitle().toString());
        post.mContentView.setText("some content");
        clickMenu(post, R.id.article_send);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("标题不能为空", post.mTitleView.getError().toString());
        assertNull(post.mContentView.getError());
        assertFalse(post.isFinishing());
    }

    @Test
    public void backAsksBeforeTheDraftIsDropped() {
        ArticlePostActivity post = openPost("Test");
        post.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(post.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(post.isFinishing());
    }
}
