/*
 * Fetches GPA figures computed by different methods and lists each method next to its rendered
 * value. init(), which the base class runs once credentials are stored, sends the request and
 * passes a successful reply to loadGPA. Any failure (request error, server message or malformed
 * JSON) shows a toast and closes the activity rather than leaving an empty list.
 */
package com.beldetra.guiyou.byjw;

import android.os.Bundle;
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

public class GpaActivity extends ByjwBaseActivity {
    private ListView gpaList;

    private JSONArray gpas;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gpa);
        progressView = findViewById(R.id.progress);
        gpaList = (ListView) findViewById(R.id.gpaList);
        contentView = gpaList;
        showProgress(true);
    }

    @Override
    protected void init() {
        final GuiyouClient client = new GuiyouClient(this);
        client.getGPA(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject results) {
                loadGPA(results);
            }

            @Override
            public void onFailure(Throwable error, String response) {
                Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
                // Closing here means the progress view is never hidden on this path.
                finish();
            }
        });
    }

    /**
     * Converts the reply's "results" array into method/value rows; a "msg" reply or a
     * JSONException shows a toast and finishes the activity.
     */
    private void loadGPA(JSONObject results) {
        try {
            if (results.has("msg")) {
                Toast.makeText(getApplicationContext(), results.getString("msg"), Toast.LENGTH_SHORT).show();
                finish();
                // finish() does not end this method, so the return stops it from going on to read
                // "results".
                return;
            }
            gpas = results.getJSONArray("results");
            String[] mFrom = {"method", "value"};
            int[] mTo = {R.id.gpa_method, R.id.gpa_value};
            List<Map<String, Object>> mList = new ArrayList<>();
            for (int i = 0; i < gpas.length(); ++i) {
                JSONObject gpa = gpas.getJSONObject(i);
                Map<String, Object> mMap = new HashMap<>();
                String method = gpa.getString("method");
                // The row shows the "rendered" string exactly as the server sent it.
                String value = gpa.getString("rendered");
                mMap.put("method", method);
                mMap.put("value", value);
                mList.add(mMap);
            }
            SimpleAdapter mAdapter = new SimpleAdapter(getApplicationContext(), mList, R.layout.gpa_item, mFrom, mTo);
            gpaList.setAdapter(mAdapter);
            // The progress view is hidden only after the adapter is installed; the other paths
            // close the screen instead.
            showProgress(false);
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
