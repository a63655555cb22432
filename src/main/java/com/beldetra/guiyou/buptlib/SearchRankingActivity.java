/*
 * Shows the most-searched library titles as a ranked list and opens a book search for a tapped
 * title. onCreate installs the layout and shows the progress view. init(), which the base class
 * calls once credentials are stored, requests the top 20 entries, and loadRanking turns the reply
 * into list rows. The books array that loadRanking fills is the same one the click listener reads,
 * so each row maps to a reply entry.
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

public class SearchRankingActivity extends BuptLibBaseActivity {
    private ListView rankingList;

    /**
     * The "results" array from the last successful reply; it stays null until then, and row
     * positions index into it.
     */
    private JSONArray books;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ranking);
        rankingList = (ListView) findViewById(R.id.rankingList);
        // The spinner and the list are stored in inherited fields before showProgress(true) is
        // called.
        progressView = findViewById(R.id.progress);
        contentView = rankingList;
        showProgress(true);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        rankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // A plain ListView has no header row, so position indexes books directly.
                    String title = books.getJSONObject(position).getString("title");
                    Intent intent = new Intent(getApplicationContext(), BookSearchActivity.class);
                    intent.putExtra("TITLE", title);
                    // The tapped title travels as the "TITLE" extra to BookSearchActivity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void init() {
        final GuiyouClient client = new GuiyouClient(getApplicationContext());
        // Number of ranking entries requested from the server.
        final int number = 20;
        client.getSearchRanking(number, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject results) {
                try {
                    loadRanking(results);
                    // The progress view is hidden on every path: after loading, after a parse
                    // error, and after a request failure.
                    showProgress(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    showProgress(false);
                }
            }
            @Override
            public void onFailure(Throwable error, String response) {
                Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT)
                        .show();
                showProgress(false);
            }
        });
    }

    private void loadRanking(JSONObject results) throws JSONException {
        // A "msg" key means the server sent a message instead of data; it is shown as a toast and
        // the list keeps its previous adapter.
        if (!results.has("msg")) {
            books = results.getJSONArray("results");
            String[] mFrom = {"title", "count", "rank"};
            int[] mTo = {R.id.ranking_title, R.id.ranking_count, R.id.rank};
            List<Map<String, Object>> mList = new ArrayList<>();
            for (int i = 0; i < books.length(); ++i) {
                JSONObject book = books.getJSONObject(i);
                Map<String, Object> mMap = new HashMap<>();
                mMap.put("title", book.getString("title"));
                // The count gets a fixed suffix, for example "35" becomes "35次检索".
                mMap.put("count", String.format("%s次检索", book.getString("count")));
                // Rank comes from array order, not from the reply: index 0 shows "1" and index 19
                // shows "20".
                mMap.put("rank", String.valueOf(i + 1));
                mList.add(mMap);
            }
            // SimpleAdapter copies the value under each key in mFrom into the view whose id sits
            // at the same index in mTo.
            SimpleAdapter mAdapter = new SimpleAdapter(getApplicationContext(), mList, R.layout.ranking_item, mFrom, mTo);
            rankingList.setAdapter(mAdapter);
        } else {
            String msg = results.getString("msg");
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
