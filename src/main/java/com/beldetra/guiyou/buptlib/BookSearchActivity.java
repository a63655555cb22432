/*
 * Searches the library catalogue by keyword and pages through the results with pull gestures.
 * Submitting a query, or the "TITLE" extra applied when the menu is built, clears pageCache and
 * requests page 1. LoadBooksTask parses each reply, records current_page and total_page in
 * search_page and search_page_count, caches the reply under its page number and shows the books.
 * Pulling down loads the previous page and pulling up loads the next, kept within 1..total. Pages
 * already in pageCache are replayed after a short delay instead of being fetched, and tapping a
 * book opens BookStatusActivity with that book's JSON.
 */
package com.beldetra.guiyou.buptlib;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.GuiyouClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSearchActivity extends BuptLibBaseActivity {
    /**
     * The books of the page last parsed, in the same order as the list rows after the header.
     */
    private JSONArray books;
    private SearchView searchView;
    private PullToRefreshListView searchList;
    /**
     * Both counters stay at 1 until a reply sets them from current_page and total_page; the pull
     * handlers keep requests between them.
     */
    private int search_page = 1;
    private int search_page_count = 1;
    /**
     * The last trimmed query. It is replaced on each submit and on each uncached page fetch, and
     * the response handler compares it to drop replies for an older keyword.
     */
    private String keyword;
    /**
     * Parsed replies keyed by page number, valid for the current keyword only; new_search clears
     * it so that pages of an earlier keyword are never replayed.
     */
    private SparseArray<JSONObject> pageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_search);
        searchList = (PullToRefreshListView)findViewById(R.id.searchList);
        // init progress bar
        progressView = findViewById(R.id.progress);
        contentView = searchList;
        pageCache = new SparseArray<JSONObject>();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setListener();
    }

    private void setListener(){
        // BOTH turns on pull-down and pull-up, which are mapped below to the previous and next
        // page.
        searchList.setMode(PullToRefreshBase.Mode.BOTH);
        searchList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // On page 1 the toast is shown and page 1 is loaded again, usually from the cache;
                // that path still ends the pull indicator.
                if (search_page > 1){
                    search(search_page - 1);
                } else {
                    Toast.makeText(getApplicationContext(), "已到第一页", Toast.LENGTH_SHORT).show();
                    search(1);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                if (search_page < search_page_count){
                    search(search_page + 1);
                } else {
                    // With total_page 5 and search_page 5, for example, pulling up reloads page 5
                    // instead of requesting page 6.
                    Toast.makeText(getApplicationContext(), "已到最后一页", Toast.LENGTH_SHORT).show();
                    search(search_page_count);
                }
            }
        });

        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // skip the pull-to-refresh header
                    JSONObject book = books.getJSONObject(position-1);
                    Intent intent = new Intent(getApplicationContext(), BookStatusActivity.class);
                    intent.putExtra("BOOK", book.toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The cache must be cleared before search(1); otherwise page 1 of the previous keyword would
     * be found in pageCache and replayed.
     */
    private void new_search(){
        searchView.clearFocus();
        pageCache.clear();
        search(1);
    }

    private void search(int page){
        // A cached page skips both the keyword check and the request. The Handler is created on
        // the UI thread, so the task is started from that thread 200 ms later.
        final JSONObject results = pageCache.get(page);
        if (results != null){
            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            new LoadBooksTask().execute(results);
                        }
                    },
                    200
            );
            return;
        }
        // On a cache miss the keyword is read again from the field, so a page fetch uses whatever
        // text the field holds at that moment.
        keyword = searchView.getQuery().toString().trim();
        if (keyword.isEmpty()){
            Toast.makeText(getApplicationContext(), "关键词不能为空", Toast.LENGTH_SHORT).show();
            // Either the progress view or the pull indicator may be active when this is reached,
            // so both are reset.
            showProgress(false);
            searchList.onRefreshComplete();
            return;
        }
        // A final copy of the keyword this request is for, which the response handler can capture
        // and later compare.
        final String requested = keyword;
        GuiyouClient client = new GuiyouClient(this);
        client.searchBook(
                keyword,
                20,
                page,
                new JsonHttpResponseHandler(){

                    @Override
                    public void onSuccess(JSONObject results) {
                        // A page of a keyword replaced since is neither shown nor cached.
                        if (requested.equals(keyword)) {
                            new LoadBooksTask().execute(results);
                        }
                    }
                    @Override
                    public void onFailure(Throwable e, String response) {
                        Context ctx = getApplicationContext();
                        Toast.makeText(ctx, "请求失败"+ response, Toast.LENGTH_SHORT).show();
                        showProgress(false);
                        // The failure path resets both indicators, matching what onPostExecute
                        // does on success.
                        searchList.onRefreshComplete();
                    }
                }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // The keyword is set here before new_search; search reads it again from the same
                // field on a cache miss.
                keyword = searchView.getQuery().toString().trim();
                if (keyword.isEmpty()){
                    Toast.makeText(getApplicationContext(), "关键词不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    // The progress view is shown only for a submitted search; page pulls rely on
                    // the pull indicator instead.
                    showProgress(true);
                    new_search();
                }
                return false;
            }
        });

        menu.add("Search")
                .setActionView(searchView)
                .setIcon(R.drawable.ic_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                        MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // A non-empty TITLE extra is put into the field with submit set to true, which runs
        // onQueryTextSubmit and starts a new search as soon as the menu exists.
        Intent intent = getIntent();
        if (intent.hasExtra("TITLE")){
            String title = intent.getStringExtra("TITLE");
            if (!title.isEmpty()){
                keyword = title;
                searchView.setQuery(keyword, true);
            }
        }
        return true;
    }

    class LoadBooksTask extends AsyncTask<JSONObject, String, SimpleAdapter> {
        @Override
        protected SimpleAdapter doInBackground(JSONObject... params) {
            JSONObject results = params[0];
            try {
                // A "msg" key marks a server message instead of results. It is toasted, the list
                // is cleared through the null adapter, and the page counters keep their old
                // values.
                if (! results.has("msg")){
                    books = results.getJSONArray("results");
                    // The page numbers come from the reply, not from the page that was requested,
                    // and the reply is cached under the reported current_page.
                    search_page = results.getInt("current_page");
                    search_page_count = results.getInt("total_page");
                    pageCache.put(search_page, results);
                    String[] mFrom = { "title", "author", "available" };
                    int[] mTo = { R.id.book_search_item_title, R.id.book_search_item_author, R.id.book_search_item_available};
                    List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < books.length(); ++i){
                        JSONObject book = books.getJSONObject(i);
                        Map<String, Object> mMap= new HashMap<String, Object>();
                        mMap.put("title", book.getString("title"));
                        mMap.put("author", book.getString("author"));
                        // An "available" value of "3", for example, is shown as "可借3本".
                        mMap.put("available", String.format("可借%s本", book.getString("available")));
                        mList.add(mMap);
                    }
                    SimpleAdapter mAdapter = new SimpleAdapter(
                            getApplicationContext(),
                            mList,
                            R.layout.book_search_item,
                            mFrom,
                            mTo
                    );
                    return mAdapter;
                } else {
                    String msg = results.getString("msg");
                    publishProgress(msg);
                    return null;
                }

            } catch (JSONException e) {
                publishProgress(e.toString());
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(SimpleAdapter mAdapter) {
            // A null adapter from a "msg" reply or a parse error empties the list. Because of
            // that, a later tap has no row to match against books.
            searchList.setAdapter(mAdapter);
            showProgress(false);
            searchList.onRefreshComplete();
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            Context ctx = getApplicationContext();
            Toast.makeText(ctx, msg[0], Toast.LENGTH_SHORT).show();
        }
    }


}
