/*
 * Shows the user's currently borrowed books with due dates and lets them renew one. loadBooks
 * requests the list; its success handler hands the JSON to LoadBooksTask, which parses it off the
 * UI thread, stores the raw array in books and returns an adapter that onPostExecute installs.
 * Pull-to-refresh and every completed renewal call loadBooks again. Tapping a row opens an info
 * dialog whose renew button leads to a confirmation dialog and then to renewBook; the row, both
 * dialogs and the renewal all work on the same JSON entry from books.
 */
package com.beldetra.guiyou.buptlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class BorrowingBooksActivity extends BuptLibBaseActivity {
    private PullToRefreshListView booksList;
    /**
     * Raw array behind the current list, written by LoadBooksTask in the background and read by
     * the click handler; row i of the adapter comes from element i.
     */
    private JSONArray books;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrowing_books);
        progressView = findViewById(R.id.progress);
        booksList = (PullToRefreshListView) findViewById(R.id.booksList);
        contentView = booksList;
        showProgress(true);
    }

    @Override
    public void init() {
        // Initial load takes the same path as a pull-to-refresh.
        loadBooks();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Listeners are attached here, after onCreate has bound booksList.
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
                    // Subtracts one to turn the clicked row position into an index in books, e.g.
                    // position 1 reads books[0]; an out-of-range index throws JSONException and
                    // the tap is ignored.
                    final JSONObject item = books.getJSONObject(position-1);
                    showItemDialog(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    
    private void loadBooks() {
        new GuiyouClient(BorrowingBooksActivity.this).getBorrowingBooks(
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject results) {
                        // Parsing and adapter building move off the UI thread; the task itself
                        // ends the refresh and hides progress.
                        new LoadBooksTask().execute(results);
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        // On failure LoadBooksTask never runs, so both the pull-to-refresh
                        // indicator and the progress view are reset here.
                        booksList.onRefreshComplete();
                        showProgress(false);
                        Toast.makeText(getApplicationContext(), "请求失败" 
                                + response ,  Toast.LENGTH_SHORT).show();
                    }
                });
    }
    
    private void showItemDialog(final JSONObject item) {
        String message;
        // Any missing field ends the method silently, so an entry lacking, for example, due_date
        // opens no dialog.
        try {
            String title = item.getString("title");
            String barcode = item.getString("barcode");
            String department = item.getString("department");
            String status = item.getString("status");
            String due_date = item.getString("due_date");
            message = String.format("书名：%s\n条码：%s\n典藏部门：%s\n" +
                    "状态：%s\n应还日期：%s", title, barcode, department, status, due_date);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("图书信息")
                .setMessage(message)
                .setPositiveButton("续借", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showRenewBook(item);
                    }
                })
                .setNegativeButton("没事", null).show();
    }
    
    private void showRenewBook(final JSONObject item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("图书续借")
                .setMessage("请注意续借天数是从续借当天开始计算，而不是" +
                        "从图书到期日期开始计算。确实要续借吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        renewBook(item);
                    }
                })
                .setNegativeButton("取消", null).show();
    }
    
    private void renewBook(JSONObject item) {
        // Progress shown here stays up on the success path until the reload started below finishes
        // in LoadBooksTask.onPostExecute.
        showProgress(true);
        String barcode, department_id, library_id;
        // The renewal request needs barcode, department_id and library_id from the entry; if any
        // is missing the error is shown and progress is hidden without sending a request.
        try {
            barcode = item.getString("barcode");
            department_id = item.getString("department_id");
            library_id = item.getString("library_id");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(BorrowingBooksActivity.this, e.toString(),
                    Toast.LENGTH_SHORT).show();
            showProgress(false);
            return;
        }
        new GuiyouClient(BorrowingBooksActivity.this).renewBook(barcode, 
                department_id, library_id, 
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject results) {
                        try {
                            // A "msg" reply carries the server's message instead of a result; on
                            // both branches the list is reloaded so the due dates shown come from
                            // the server again.
                            if (results.has("msg")) {
                                String msg = results.getString("msg");
                                Toast.makeText(getApplicationContext(), msg,
                                        Toast.LENGTH_SHORT).show();
                                loadBooks();
                            } else {
                                // Otherwise days holds the renewal length, shown as a dialog
                                // sentence with that number, e.g. "30" fills "成功续借30天".
                                String days = results.getString("days");
                                AlertDialog.Builder builder = new AlertDialog.Builder(BorrowingBooksActivity.this);
                                builder.setTitle("续借成功")
                                        .setMessage(String.format("成功续借%s天", days))
                                        .setPositiveButton("知道了", null)
                                        .show();
                                loadBooks();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    e.toString(), Toast.LENGTH_SHORT)
                                    .show();
                            // Hidden here because no reload is started on this path to hide it
                            // later.
                            showProgress(false);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        showProgress(false);
                        Toast.makeText(getApplicationContext(), "请求失败" 
                                + e.toString() ,  Toast.LENGTH_SHORT).show();
                        
                    }
        });
    }
    
    /**
     * doInBackground runs on a background thread; publishProgress forwards text to
     * onProgressUpdate on the UI thread, and the returned adapter reaches onPostExecute there.
     */
    class LoadBooksTask extends AsyncTask<JSONObject, String, SimpleAdapter> {

        @Override
        protected SimpleAdapter doInBackground(JSONObject... params) {
            JSONObject results = params[0];
            SimpleAdapter mAdapter;
            try {
                // A "msg" key means a server message instead of results; it is sent to the toast
                // and the method falls through to return null.
                if (!results.has("msg")) {
                    books = results.getJSONArray("results");
                    String[] mFrom = { "title", "due_date"};
                    int[] mTo = { R.id.book_title, R.id.book_duedate };
                    List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
                    for(int i = 0; i < books.length(); i++) {
                        JSONObject book = books.getJSONObject(i);
                        Map<String, Object> mMap = new HashMap<String, Object>();
                        mMap.put("title", book.getString("title"));
                        // Due date gets a label prefix before display; only title and due_date
                        // appear in the row, the other fields only in the dialog.
                        mMap.put("due_date", "应还日期："+book.getString("due_date"));
                        mList.add(mMap);
                    }
                    mAdapter = new SimpleAdapter(
                            getApplicationContext(), mList,
                            R.layout.borrowing_books_item, mFrom, mTo);
                    return mAdapter;
                } else {
                    String msg = results.getString("msg");
                    publishProgress(msg);
                }
            } catch (JSONException e) {
                // Exception text reaches the user through onProgressUpdate, since this method
                // cannot show a toast off the UI thread.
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
