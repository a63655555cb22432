/*
 * Shows the user's borrowing history and opens a detail dialog for a tapped entry. loadBooks
 * requests the history; its success handler passes the JSON to LoadBooksTask, which parses it off
 * the UI thread, stores the raw array in books and returns the adapter that onPostExecute
 * installs. init and pull-to-refresh both go through loadBooks, and the click handler reads
 * entries from the same books array.
 */
package com.beldetra.guiyou.buptlib;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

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

public class BorrowingHistoryActivity extends BuptLibBaseActivity {
    private PullToRefreshListView booksList;
    /**
     * Raw history array, written in the background by LoadBooksTask and read by the click handler;
     * row i comes from element i.
     */
    private JSONArray books;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrowing_history);
        progressView = findViewById(R.id.progress);
        booksList = (PullToRefreshListView) findViewById(R.id.booksList);
        contentView = booksList;
        showProgress(true);
    }

    @Override
    public void init() {
        // Initial load takes the same path as pull-to-refresh.
        loadBooks();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setListener();
    }
    
    private void setListener() {
        booksList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBooks();
            }
        });

        booksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                try {
                    // Row positions run one ahead of indices in books, so position 1 reads
                    // books[0]; an out-of-range index throws JSONException and the tap does
                    // nothing.
                    final JSONObject item = books.getJSONObject(position-1);
                    showItemDialog(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    
    private void loadBooks() {
        new GuiyouClient(BorrowingHistoryActivity.this).getBorrowingHistory(
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject results) {
                        new LoadBooksTask().execute(results);
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        // LoadBooksTask never runs after a failure, so the refresh indicator and
                        // progress view are reset here instead.
                        booksList.onRefreshComplete();
                        Toast.makeText(getApplicationContext(), "请求失败" 
                                + response ,  Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }
                });
    }
    
    private void showItemDialog(final JSONObject item) {
        String message;
        // Any missing field ends the method silently without a dialog.
        try {
            String title = item.getString("title");
            String barcode = item.getString("barcode");
            String type = item.getString("type");
            String date = item.getString("date");
            message = String.format("书名：%s\n条码：%s\n操作：%s\n日期：%s", title,
                    barcode, type, date);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog has no buttons; it only displays the entry's title, barcode, operation type
        // and date.
        builder.setTitle("操作信息").setMessage(message).show();
    }
    
    class LoadBooksTask extends AsyncTask<JSONObject, String, SimpleAdapter> {

        @Override
        protected SimpleAdapter doInBackground(JSONObject... params) {
            JSONObject results = params[0];
            SimpleAdapter mAdapter;
            try {
                // A "msg" key means a server message instead of results: it is toasted through
                // publishProgress and the method falls through to return null.
                if (!results.has("msg")) {
                    books = results.getJSONArray("results");
                    // Rows show only the title and the operation type; barcode and date appear
                    // only in the dialog.
                    String[] mFrom = { "title", "type"};
                    int[] mTo = { R.id.book_title, R.id.book_operate_type };
                    List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
                    for(int i = 0; i < books.length(); i++) {
                        JSONObject book = books.getJSONObject(i);
                        Map<String, Object> mMap = new HashMap<String, Object>();
                        mMap.put("title", book.getString("title"));
                        mMap.put("type", book.getString("type"));
                        mList.add(mMap);
                    }
                    mAdapter = new SimpleAdapter(
                            getApplicationContext(), mList,
                            R.layout.borrowing_history_item, mFrom, mTo);
                    return mAdapter;
                } else {
                    String msg = results.getString("msg");
                    publishProgress(msg);
                }
            } catch (JSONException e) {
                // Exception text reaches the toast through onProgressUpdate because doInBackground
                // runs off the UI thread.
                publishProgress(e.toString());
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(SimpleAdapter mAdapter) {
            // A null adapter, from a message or parse error, empties the list; the refresh
            // indicator and progress view end in every case.
            booksList.setAdapter(mAdapter);
            showProgress(false);
            booksList.onRefreshComplete();
        }
        
        @Override
        protected void onProgressUpdate(String... msg) {
            Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT).show();
        }
        
    }

}
