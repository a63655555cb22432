package com.beldetra.guiyou.byr;

import static org.junit.Assert.*;

import android.content.Intent;

import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ArticleImagePagerView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ImageViewingTest extends GuiyouTestBase {

    @Test
    public void imagePagerOpensOnThePageGivenByPosition() {
        String base = forum.url() + "missing/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleImagePagerActivity.class)
                .putExtra("POSITION", 1)
                .putStringArrayListExtra("URLS", new ArrayList<String>(Arrays.asList(base + "a.png", base + "b.png", base + "c.png")))
                .putStringArrayListExtra("NAMES", new ArrayList<String>(Arrays.asList("a.png", "b.png", "c.png")));
        ArticleImagePagerActivity pager = Robolectric.buildActivity(ArticleImagePagerActivity.class, intent).setup().get();
        ArticleImagePagerView view = (ArticleImagePagerView) pager.findViewById(R.id.article_image_pager);
        assertEquals(1, view.getCurrentItem());
        assertEquals(3, view.getAdapter().getCount());
        assertEquals("2/3", pager.getTitle().toString());
    }
}
