/*
 * Searches postal mail records for one campus, chosen by the "CAMPUS" extra, and lists the
 * matches. Submitting a query in the action-bar SearchView calls search, which sends the campus
 * and keyword through GuiyouClient. A successful JSON reply goes to LoadResultsTask, which stores
 * the "results" array in searchItems, builds the row adapter off the main thread, then sets it on
 * the list and hides progress. Tapping a row reads searchItems at the same position and shows that
 * record's fields in a dialog, so searchItems and the adapter rows must stay in the same order.
 */
package com.beldetra.guiyou.buptinfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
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

public class PostSearchActivity extends BuptInfoBaseActivity {
    /**
     * Only "main" or "hongfu", in any letter case, keep the activity open; the raw extra is then
     * passed unchanged to searchPost.
     */
    private String campus;
    ListView searchList;
    SearchView searchView;
    /**
     * The last parsed "results" array, null until the first successful search; list positions
     * index straight into it.
     */
    JSONArray searchItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_search);
        searchList = (ListView)findViewById(R.id.searchList);
        // init progress bar
        progressView = findViewById(R.id.progress);
        contentView = searchList;
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, which closes the activity below.
        campus = intent.getStringExtra("CAMPUS");
        if ("main".equalsIgnoreCase(campus)){
            setTitle("本部邮件查询");
        } else if ("hongfu".equalsIgnoreCase(campus)){
            setTitle("宏福邮件查询");
        } else {
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The list here is a plain ListView with no header row, so the clicked position is used
        // directly as the index into searchItems.
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject item = searchItems.getJSONObject(position);
                    showItemDialog(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The progress shown here is hidden again either in the failure handler or in
     * LoadResultsTask.onPostExecute, so every request path ends with the progress view gone.
     */
    private void search(String keyword){
        showProgress(true);
        searchView.clearFocus();
        GuiyouClient client = new GuiyouClient(this);
        client.searchPost(
                campus,
                keyword,
                new JsonHttpResponseHandler(){

                    @Override
                    public void onSuccess(JSONObject results) {
                        // The handler only forwards the reply; parsing and adapter building happen
                        // in the task's background step.
                        new LoadResultsTask().execute(results);
                    }
                    @Override
                    public void onFailure(Throwable e, String response) {
                        Context ctx = getApplicationContext();
                        Toast.makeText(ctx, "请求失败"+ response, Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }
                }
        );
    }

    /**
     * Each of the seven fields is required: if any key is missing, getString throws, the stack
     * trace is printed and no dialog appears. The id goes only into the dialog title, not the
     * message body.
     */
    private void showItemDialog(JSONObject item){
        AlertDialog.Builder builder;
        String id, date, name, address, department, type, note;
        String message;
        try {
            id = item.getString("id");
            date = item.getString("date");
            name = item.getString("name");
            address = item.getString("address");
            department = item.getString("department");
            type = item.getString("type");
            note = item.getString("note");
            message = String.format("姓名：%s\n" +
                            "日期：%s\n" +
                            "邮箱地址：%s\n" +
                            "收信单位：%s\n" +
                            "邮件类型：%s\n" +
                            "备注：%s",
                    name, date, address, department, type, note);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        builder = new AlertDialog.Builder(this);
        builder.setTitle("序号"+id)
                .setMessage(message)
                .show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The SearchView is built with the action bar's themed context so that its text and icons
        // follow the bar's theme rather than the activity's.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // The text is read from the view and trimmed instead of using the argument, so a
                // query of only spaces counts as empty and is rejected with a toast.
                String keyword = searchView.getQuery().toString().trim();
                if (keyword.isEmpty()){
                    Toast.makeText(getApplicationContext(), "关键词不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    search(keyword);
                }
                // Both branches return false, leaving the submit to the SearchView's default
                // handling as well.
                return false;
            }
        });

        // COLLAPSE_ACTION_VIEW shows the item as an icon that expands into the search field;
        // ALWAYS keeps it in the bar rather than the overflow menu.
        menu.add("Search")
                .setActionView(searchView)
                .setIcon(R.drawable.ic_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                        MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    /**
     * The background step returns the adapter or null. publishProgress sends error text to
     * onProgressUpdate, which shows it as a toast on the main thread. onPostExecute runs in both
     * cases.
     */
    class LoadResultsTask extends AsyncTask<JSONObject, String, SimpleAdapter> {
        @Override
        protected SimpleAdapter doInBackground(JSONObject... params) {
            JSONObject results = params[0];
            try {
                // A reply that has a "msg" key carries a server message instead of results; the
                // message is toasted and no rows are built.
                if (! results.has("msg")){
                    // Assigned on the background thread before the rows are built, so the click
                    // listener later reads this same array.
                    searchItems = results.getJSONArray("results");
                    // Keys are paired with view ids by position: "name" fills post_name, "note"
                    // fills post_note, "type" fills post_type and "date" fills post_date.
                    String[] mFrom = {"name", "note", "type", "date" };
                    int[] mTo = {R.id.post_name, R.id.post_note, R.id.post_type, R.id.post_date};
                    List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < searchItems.length(); ++i){
                        Map<String, Object> mMap = new HashMap<String, Object>();
                        JSONObject item = searchItems.getJSONObject(i);
                        mMap.put("name", item.getString("name"));
                        mMap.put("note", item.getString("note"));
                        mMap.put("type", item.getString("type"));
                        mMap.put("date", item.getString("date"));
                        mList.add(mMap);
                    }
                    SimpleAdapter mAdapter = new SimpleAdapter(
                            getApplicationContext(),
                            mList,
                            R.layout.post_search_item,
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
                // A single item that lacks one of the four keys aborts the whole list, not just
                // that row.
                publishProgress(e.toString());
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(SimpleAdapter mAdapter) {
            // A null adapter empties the list, so after a "msg" reply or a parse error no rows
            // from an earlier search remain.
            searchList.setAdapter(mAdapter);
            showProgress(false);
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            Context ctx = getApplicationContext();
            Toast.makeText(ctx, msg[0], Toast.LENGTH_SHORT).show();
        }
    }

}
