/*
 * Lists bulletins page by page in a pull-to-refresh list. init fetches page 1, and pulling down or
 * up requests the previous or next page, from pageCache when possible. Every raw response goes
 * through LoadBulletinTask, which records the server's current page in page_current, caches the
 * raw JSON under that page, keeps only items flagged g and builds the adapter. bulletin_items then
 * holds exactly the shown rows, so an item click can map a row back to an article id.
 */
package com.beldetra.guiyou.buptinfo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ByrClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulletinListActivity extends BuptInfoBaseActivity {

    private PullToRefreshListView bulletinList;
    /**
     * After each load, holds only the displayed items, in display order; the click listener
     * indexes it by row.
     */
    private JSONArray bulletin_items;
    private JSONObject pagination;
    private int threads_per_page;
    /**
     * Set from the server's page_current_count, not from the page requested, and used as the base
     * for the next pull.
     */
    private int page_current = 1;
    /**
     * Keyed by page number and holding the unfiltered server response, so a cached page is
     * filtered again each time it is shown.
     */
    private SparseArray<JSONObject> pageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulletin_list);

        bulletinList = (PullToRefreshListView) findViewById(R.id.bulletinList);

        progressView = findViewById(R.id.progress);
        contentView = bulletinList;

        // The preference is stored as a string and falls back to "20" when unset; parseInt throws
        // NumberFormatException on a non-numeric value.
        threads_per_page = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()).getString(
                        "threads_per_page", "20"));

        pageCache = new SparseArray<JSONObject>();

        showProgress(true);

        init();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setListener();
    }

    /**
     * Bind listeners to the views.
     */
    private void setListener() {

        bulletinList.setMode(PullToRefreshBase.Mode.BOTH);

        bulletinList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row that the pull-to-refresh list adds, so rows start
                // at 1 and position - 1 indexes bulletin_items; the first bulletin, at position 1,
                // reads index 0.
                if (position > 0) {
                    Intent intent = new Intent(getApplicationContext(), BulletinActivity.class);
                    try {
                        intent.putExtra("ID", bulletin_items.getJSONObject(position - 1).getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startActivity(intent);
                }
            }
        });

        // Both directions move relative to page_current as last reported by the server: from page
        // 3, pulling down loads 2 and pulling up loads 4.
        bulletinList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBulletin(page_current - 1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBulletin(page_current + 1);
            }

        });
    }

    /**
     * Initialize the activity.
     */
    private void init() {

        // Page 1 always comes from the network here and enters pageCache once the task parses it.
        // A failure closes the activity, while a failed later page only toasts.
        new ByrClient(this).getBulletinList(threads_per_page, 1, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject results) {
                new LoadBulletinTask().execute(results);
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
        });
    }

    /**
     * Load the bulletin list from pageCache. If the page has not been cached,
     * send a new request.
     */
    private void loadBulletin(final int page) {

        final JSONObject results = pageCache.get(page);
        if (results != null) {
            // A cache hit still goes through the task, 200 ms later, so the list ends with
            // onRefreshComplete just as a network load does.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new LoadBulletinTask().execute(results);
                }
            }, 200);
        } else {
            new ByrClient(this).getBulletinList(threads_per_page, page, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject results) {
                    new LoadBulletinTask().execute(results);
                }

                @Override
                public void onFailure(Throwable ex, String response) {
                    // Ends the refresh state on failure, since no task will run to call
                    // onRefreshComplete.
                    bulletinList.onRefreshComplete();
                    Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    /**
     * Parses off the UI thread. doInBackground returns null when the response holds msg or fails
     * to parse, and onPostExecute still clears the progress and refresh state.
     */
    class LoadBulletinTask extends AsyncTask<JSONObject, String, SimpleAdapter> {

        @Override
        protected SimpleAdapter doInBackground(JSONObject... params) {

            JSONObject results = params[0];
            try {
                if (results.has("msg")) {
                    // publishProgress hands the message to onProgressUpdate on the UI thread,
                    // where the toast is shown.
                    publishProgress(results.getString("msg"));
                    return null;
                }

                // Save data
                bulletin_items = results.getJSONArray("article");
                pagination = results.getJSONObject("pagination");
                // The cache key is the server's page_current_count, so a request for page 5 that
                // the server answers as page 4 is cached under 4.
                page_current = pagination.getInt("page_current_count");
                pageCache.put(page_current, results); // add to cache

                // Filter the data
                String[] mFrom = new String[]{"title", "date"};
                int[] mTo = new int[]{R.id.bulletin_item_title, R.id.bulletin_item_date};

                List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
                Map<String, Object> mMap;
                JSONArray items = new JSONArray();

                for (int i = 0; i < bulletin_items.length(); i++) {
                    mMap = new HashMap<String, Object>();
                    JSONObject bulletin_item = bulletin_items.getJSONObject(i);
                    // Items whose flag is not g, in either case, are dropped from both the rows
                    // and bulletin_items, which keeps the two aligned.
                    if (!bulletin_item.getString("flag").equalsIgnoreCase("g")) {
                        // keep only items flagged 'g'
                        continue;
                    }
                    items.put(bulletin_item);
                    String title = bulletin_item.getString("title");
                    // Removes every occurrence of the (转载) marker from the displayed title.
                    title = title.replace("(转载)", "");
                    // Seconds times 1000 gives the milliseconds Date expects; only the day is
                    // shown.
                    String date = new SimpleDateFormat("yyyy/LL/dd", Locale.CHINESE)
                            .format(new Date(bulletin_item.getLong("post_time") * 1000));
                    mMap.put("title", title);
                    mMap.put("date", date);
                    mList.add(mMap);
                }

                bulletin_items = items;

                return new SimpleAdapter(getApplicationContext(), mList, R.layout.bulletin_item, mFrom,
                        mTo);

            } catch (JSONException e) {
                publishProgress(e.toString());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(SimpleAdapter mAdapter) {
            // A reply that is no page keeps the page shown.
            if (mAdapter != null) {
                bulletinList.setAdapter(mAdapter);
            }
            showProgress(false);
            bulletinList.onRefreshComplete();
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT).show();
        }
    }
}
