/*
 * Lists exam arrangements fetched from the server, supports pull-to-refresh, and opens a dialog
 * with the full details of a tapped exam. init(), which the base class calls once credentials
 * exist, and loadExams(), which the pull gesture triggers, send the same request. On success, both
 * hand the reply to LoadExamsTask. The task parses the reply off the UI thread into the exams
 * array and an adapter, then on the UI thread installs the adapter and ends the progress and
 * refresh indicators. The click handler reads the array the task last filled, so the details match
 * the latest parsed reply.
 */
package com.beldetra.guiyou.byjw;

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

public class ExamsActivity extends ByjwBaseActivity {
    private PullToRefreshListView examsList;

    /**
     * Filled by LoadExamsTask and read by the click handler; null until the first reply without a
     * "msg" key has been parsed.
     */
    JSONArray exams;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exams);
        progressView = findViewById(R.id.progress);
        examsList = (PullToRefreshListView) findViewById(R.id.examsList);
        contentView = examsList;
        showProgress(true);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Listeners are attached after the base class's credential check, which may already have
        // started init().
        setListener();
    }

    private void setListener() {
        examsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadExams();
            }
        });
        examsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // List positions are offset by one from the data positions.
                    final JSONObject item = exams.getJSONObject(position -1);
                    showItemDialog(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void init() {
        final GuiyouClient client = new GuiyouClient(this);
        // The initial load hides its progress view on failure; the refresh path also has to end the
        // pull-to-refresh animation.
        client.getExams(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject results) {
                new LoadExamsTask().execute(results);
            }

            @Override
            public void onFailure(Throwable error, String response) {
                showProgress(false);
                Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadExams() {
        final GuiyouClient client = new GuiyouClient(this);
        client.getExams(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject results) {
                new LoadExamsTask().execute(results);
            }

            @Override
            public void onFailure(Throwable error, String response) {
                // The gesture started a refresh, so it must be ended here or the header keeps
                // spinning.
                examsList.onRefreshComplete();
                Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a nine-line detail message from ten fields of the tapped exam, with exam_name as the
     * title. If any key is missing, getString throws and no dialog is shown.
     */
    private void showItemDialog(JSONObject item) {
        String title;
        String message;

        try {
            title = item.getString("exam_name");
            final String campus = item.getString("campus");
            final String location = item.getString("location");
            final String room = item.getString("room");
            final String course = item.getString("course");
            final String week = item.getString("week");
            final String day = item.getString("day");
            final String time = item.getString("time");
            final String seat = item.getString("seat");
            final String permit_no = item.getString("permit_no");

            message = String.format(
                    "课程：%s\n" +
                    "校区：%s\n" +
                    "教学楼：%s\n" +
                    "教室：%s\n" +
                    "考试周次：%s\n" +
                    "考试星期：%s\n" +
                    "考试时间：%s\n" +
                    "座位：%s\n" +
                    "准考证号：%s",
                    course, campus, location, room, week, day, time, seat, permit_no
            );
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .show();
    }

    /**
     * Takes the raw reply, reports text messages through progress updates, and returns the
     * adapter, or null when the reply carried a message or failed to parse.
     */
    class LoadExamsTask extends AsyncTask<JSONObject, String, SimpleAdapter> {
        @Override
        protected SimpleAdapter doInBackground(JSONObject... params) {
            JSONObject results = params[0];
            SimpleAdapter mAdapter = null;

            try {
                // Messages and parse errors go through publishProgress so their toast appears on
                // the UI thread, not the worker thread.
                if (!results.has("msg")) {
                    exams = results.getJSONArray("results");
                    String[] mFrom = {"course", "position"};
                    int[] mTo = {R.id.exam_course, R.id.exam_position};
                    List<Map<String, Object>> mList = new ArrayList<>();
                    for (int i = 0; i < exams.length(); ++i) {
                        JSONObject exam = exams.getJSONObject(i);
                        Map<String, Object> mMap = new HashMap<>();
                        String course = exam.getString("course");
                        String campus = exam.getString("campus");
                        String location = exam.getString("location");
                        String room = exam.getString("room");
                        mMap.put("course", course);
                        // Campus, location and room are joined with single spaces, for example
                        // "A", "B", "101" give "A B 101".
                        mMap.put("position", String.format("%s %s %s", campus, location, room));
                        mList.add(mMap);
                    }
                    mAdapter = new SimpleAdapter(getApplicationContext(), mList, R.layout.exam_item, mFrom, mTo);
                } else {
                    String msg = results.getString("msg");
                    publishProgress(msg);
                }
            } catch (JSONException e) {
                publishProgress(e.toString());
                e.printStackTrace();
            }
            return mAdapter;
        }

        @Override
        protected void onPostExecute(SimpleAdapter mAdapter) {
            // A null adapter from the message or error path leaves the list empty; progress and
            // refresh state are cleared in every case.
            examsList.setAdapter(mAdapter);
            showProgress(false);
            examsList.onRefreshComplete();
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT).show();
        }
    }
}
