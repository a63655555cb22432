/*
 * Shows a list of section/time entries that arrive as a JSON array, with a copy kept in local
 * preferences. On create, init reads the "waterinfo" string from the "buptinfo" preferences; if it
 * parses as an array it is shown without a network call, otherwise GuiyouClient.getWaterInfo
 * fetches the data. A pull-to-refresh calls loadWaterInfo, which always fetches, stores the reply
 * under the same key and redisplays it. Every successful path ends in LoadInfoTask, which builds
 * the adapter in the background, then hides the progress view and the refresh indicator.
 */
package com.beldetra.guiyou.buptinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class WaterInfoActivity extends BuptInfoBaseActivity {
    /**
     * Holds the array last handed to LoadInfoTask; it is assigned on the task's background thread.
     */
    private JSONArray waterInfo;
    private PullToRefreshListView waterInfoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_info);
        waterInfoList = (PullToRefreshListView)findViewById(R.id.waterInfoList);
        progressView = findViewById(R.id.progress);
        contentView = waterInfoList;
        // Progress is shown before init, because both the cache path and the network path end by
        // hiding it.
        showProgress(true);
        init();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        waterInfoList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                loadWaterInfo();
            }
        });
    }

    private void init(){
        SharedPreferences cache = getSharedPreferences("buptinfo", MODE_PRIVATE);
        // The empty default stands for "nothing cached", so on a first run parsing is skipped and
        // the network is used.
        String jsonString = cache.getString("waterinfo", "");
        if (! jsonString.isEmpty()){
            try {
                JSONArray results = new JSONArray(jsonString);
                new LoadInfoTask().execute(results);
                // Returning here skips the fetch. A cached string that fails to parse falls
                // through to the network request instead.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        GuiyouClient client = new GuiyouClient(this);
        client.getWaterInfo(
                new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(JSONArray results) {
                        // This first-load reply is displayed but not stored, so the cache stays
                        // empty until a pull-to-refresh succeeds.
                        new LoadInfoTask().execute(results);
                    }
                    @Override
                    public void onFailure(Throwable e, String response) {
                        Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }
                }
        );
    }

    private void loadWaterInfo(){
        GuiyouClient client = new GuiyouClient(this);
        client.getWaterInfo(
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONArray results) {
                        // These are the same preferences file and key that init reads, so the next
                        // launch shows this reply without a request.
                        SharedPreferences cache = getSharedPreferences("buptinfo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = cache.edit();
                        editor.putString("waterinfo", results.toString());
                        // apply commits the edit in memory at once and writes it to disk in the
                        // background, without blocking the UI thread.
                        editor.apply();
                        new LoadInfoTask().execute(results);
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        // During a refresh only the pull indicator is active, so this failure path
                        // ends it and leaves the progress view alone.
                        waterInfoList.onRefreshComplete();
                        Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    class LoadInfoTask extends AsyncTask<JSONArray, String, SimpleAdapter> {
        @Override
        protected SimpleAdapter doInBackground(JSONArray... params) {
            waterInfo = params[0];
            try {
                // "section" fills water_info_item_section and "time" fills water_info_item_time,
                // matched by position.
                String[] mFrom = { "section", "time" };
                int[] mTo = { R.id.water_info_item_section, R.id.water_info_item_time};
                List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
                // Each element must have both "section" and "time"; a missing key in any element
                // aborts the whole list and shows the exception text as a toast.
                for (int i = 0; i < waterInfo.length(); ++i){
                    JSONObject item = waterInfo.getJSONObject(i);
                    Map<String, Object> mMap= new HashMap<String, Object>();
                    String section = item.getString("section");
                    String time = item.getString("time");
                    mMap.put("section", section);
                    mMap.put("time", time);
                    mList.add(mMap);
                }
                SimpleAdapter mAdapter = new SimpleAdapter(
                        getApplicationContext(),
                        mList,
                        R.layout.water_info_item,
                        mFrom,
                        mTo
                );
                return mAdapter;
            } catch (JSONException e) {
                e.printStackTrace();
                publishProgress(e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(SimpleAdapter mAdapter) {
            // A null adapter from a parse error clears the list. Both indicators are then reset,
            // because this task ends both the first load and a refresh.
            waterInfoList.setAdapter(mAdapter);
            showProgress(false);
            waterInfoList.onRefreshComplete();
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            Context ctx = getApplicationContext();
            Toast.makeText(ctx, msg[0], Toast.LENGTH_SHORT).show();
        }
    }

}
