/*
 * Looks up campus phone entries by keyword. The action-bar search view submits a trimmed keyword
 * to search, which shows progress and sends it through GuiyouClient. LoadResultsTask parses the
 * response off the UI thread, stores the raw results array in searchItems and builds the list
 * adapter from it. Tapping a row reads the same array at that position and shows its details in a
 * dialog. searchView is created only in onCreateOptionsMenu, and search relies on it.
 */
package com.beldetra.guiyou.buptinfo;

import android.app.AlertDialog;
import android.content.Context;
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

public class PhoneSearchActivity extends BuptInfoBaseActivity {

    ListView searchList;
    SearchView searchView;
    /**
     * Holds the unfiltered results array in row order, so a row position indexes it directly.
     */
    JSONArray searchItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout
        setContentView(R.layout.activity_phone_search);
        searchList = (ListView) findViewById(R.id.searchList);

        progressView = findViewById(R.id.progress);
        contentView = searchList;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Rows exist only after a search has filled searchItems, so a click always finds the
        // array; a JSON error is only logged.
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item;
                try {
                    item = searchItems.getJSONObject(position);
                    showItemDialog(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void search(String keyword) {

        showProgress(true);

        // Hide the soft keyboard.
        // Otherwise it may hide the search results.
        searchView.clearFocus();

        // On failure only the progress is cleared; any previous results stay in the list.
        new GuiyouClient(this).searchPhone(keyword, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject results) {
                new LoadResultsTask().execute(results);
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT)
                        .show();
                showProgress(false);
            }
        });
    }

    private void showItemDialog(JSONObject item) {
        String title;
        String msg;
        // All five fields must be present; if any is missing, no dialog appears and the exception
        // is only logged.
        try {
            title = item.getString("department");
            String phone = item.getString("phone");
            String address = item.getString("address");
            String room = item.getString("room");
            String note = item.getString("note");
            // Each field goes on its own labelled line, in the order phone, address, room, note.
            msg = String.format("电话：%s\n地址：%s\n房间：%s\n备注：%s", phone, address, room, note);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search widget in action bar
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Reads the query from the view rather than the query argument and trims it, so
                // input made only of spaces counts as empty.
                String keyword = searchView.getQuery().toString().trim();
                if (keyword.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "关键词不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // The keyboard is hidden here, and search clears the view's focus as well.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    search(keyword);
                }
                // Returning false leaves the submit to the SearchView's default handling too.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return false;
            }
        });

        // COLLAPSE_ACTION_VIEW shows the search icon until it is tapped, then expands the
        // SearchView in the action bar.
        menu.add("Search").setActionView(searchView)
                .setIcon(R.drawable.ic_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    class LoadResultsTask extends AsyncTask<JSONObject, String, SimpleAdapter> {

        @Override
        protected SimpleAdapter doInBackground(JSONObject... params) {
            JSONObject results = params[0];

            try {
                // A msg field marks a server-side message: it is toasted and null is returned, and
                // onPostExecute still runs and clears the progress.
                if (results.has("msg")) {
                    publishProgress(results.getString("msg"));
                    return null;
                }

                searchItems = results.getJSONArray("results");

                // Build the list data
                String[] mFrom = new String[]{"department", "number"};
                int[] mTo = new int[]{R.id.phone_department, R.id.phone_number};

                List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
                Map<String, Object> mMap;
                for (int i = 0; i < searchItems.length(); i++) {
                    mMap = new HashMap<String, Object>();
                    JSONObject item = searchItems.getJSONObject(i);
                    mMap.put("department", item.getString("department"));
                    // The phone field is stored under the key number, which mFrom binds to the
                    // phone_number view.
                    mMap.put("number", item.getString("phone"));
                    mList.add(mMap);
                }

                return new SimpleAdapter(getApplicationContext(), mList,
                        R.layout.phone_search_item, mFrom, mTo);

            } catch (JSONException e) {
                publishProgress(e.toString());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(SimpleAdapter mAdapter) {
            searchList.setAdapter(mAdapter);
            showProgress(false);
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT).show();
        }
    }
}
