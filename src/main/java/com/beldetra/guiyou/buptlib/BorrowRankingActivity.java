/*
 * Lists the most-borrowed library books as a ranked list and opens a title search when one is
 * tapped. onCreate binds the list and shows progress, init requests the ranking, and loadRanking
 * turns the response into rows while keeping the raw array in books. The click listener, set in
 * onPostCreate, reads the tapped entry from that same array, so row positions and array indices
 * must stay aligned.
 */
package com.beldetra.guiyou.buptlib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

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

public class BorrowRankingActivity extends BuptLibBaseActivity {
    /**
     * Raw ranking array from the last successful response; row i of the adapter is built from
     * element i.
     */
    private JSONArray books;
    private ListView rankingList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        rankingList = (ListView) findViewById(R.id.rankingList);
        progressView = findViewById(R.id.progress);
        // The list itself serves as the content view here, assigned before the first showProgress
        // call.
        contentView = rankingList;
        showProgress(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        rankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                try {
                    String title = books.getJSONObject(position).getString("title");
                    Intent intent = new Intent(getApplicationContext(), BookSearchActivity.class);
                    // Only the first space-separated word of the title becomes the search term,
                    // e.g. "Thinking in Java" searches "Thinking"; a title with no space is passed
                    // whole.
                    intent.putExtra("TITLE", title.split(" ")[0]);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }

    @Override
    protected void init() {
        new GuiyouClient(getApplicationContext()).getBorrowRanking(20,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject results) {
                        // A JSON error in any entry abandons the whole list, shows the exception
                        // text and still hides the progress view.
                        try {
                            loadRanking(results);
                            showProgress(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    e.toString(), Toast.LENGTH_SHORT)
                                    .show();
                            showProgress(false);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        // Failure shows the raw response text after the prefix and ends the
                        // progress display, leaving the list empty.
                        Toast.makeText(getApplicationContext(), "请求失败" 
                                + response ,  Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }
                });
    }

    private void loadRanking(JSONObject results) throws JSONException {
        // A "msg" key means the server sent a message instead of results; it is toasted, and the
        // list and books stay as they were.
        if (!results.has("msg")) {
            books = results.getJSONArray("results");
            String[] mFrom = { "title", "count", "rank"};
            int[] mTo = { R.id.ranking_title, R.id.ranking_count,
                    R.id.rank };
            List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
            for(int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                Map<String, Object> mMap = new HashMap<String, Object>();
                mMap.put("title", book.getString("title"));
                // Count gets a borrow-count suffix, e.g. "37" becomes "37次借阅".
                mMap.put("count", String.format("%s次借阅",
                        book.getString("count")));
                // Rank is the 1-based position in the server's order, so the first entry shows
                // "1"; no sorting happens on the client.
                mMap.put("rank", String.valueOf(i+1));
                mList.add(mMap);
            }
            SimpleAdapter mAdapter = new SimpleAdapter(
                    getApplicationContext(), mList,
                    R.layout.ranking_item, mFrom, mTo);
            rankingList.setAdapter(mAdapter);
        } else {
            String msg = results.getString("msg");
            Toast.makeText(getApplicationContext(), msg,
                    Toast.LENGTH_SHORT).show();
        }
    }

}
