package com.beldetra.guiyou.byr;

import static org.junit.Assert.*;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.beldetra.guiyou.GuiyouTestBase;
import com.beldetra.guiyou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ForumReadingTest extends GuiyouTestBase {

    /** The text under the key of the row at the position of a list filled by a SimpleAdapter. */
    static String row(ListView list, int position, String key) {
        return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(position)).get(key));
    }

    static ListView loaded(PullToRefreshListView list) {
        final ListView view = list.getRefreshableView();
        waitFor("the list", () -> {
            ListAdapter adapter = view.getAdapter();
            return adapter != null && adapter.getCount() > 1;
        });
        return view;
    }

    static void retitle(int articleId, String title) throws Exception {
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

        retitle(100, "复习资料已整理");
        ToptenActivity again = open(ToptenActivity.class);
        PullToRefreshListView list = (PullToRefreshListView) again.findViewById(R.id.toptenList);
        assertEquals("[求助] 数据结构期末复习资料", row(loaded(list), 1, "title"));

        pull(list, true);
        waitFor("the refreshed top ten", () -> row(list.getRefreshableView(), 1, "title").equals("复习资料已整理"));
        assertFalse(list.isRefreshing());
    }
}
