/*
 * Shows a student's course grades in a pull-to-refresh list, for the category named by the
 * "CATEGORY" intent extra. The records are requested through GuiyouClient, and the JSON reply goes
 * to LoadRecordsTask. The task flattens the semesters into one row per course and builds the
 * adapter. It also fills two lists that stay index-aligned with the rows. A tap on a row uses
 * those lists to show every field of the course in a dialog titled with its semester.
 */
package com.beldetra.guiyou.byjw;

import android.app.AlertDialog;
import android.content.Intent;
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

public class RecordsActivity extends ByjwBaseActivity {

	/**
	 * The list view also serves as the content view that showProgress swaps with the progress
	 * view.
	 */
	private PullToRefreshListView recordsList;
	private String category, title;

	/**
	 * Parallel lists: entry i of each belongs to row i of the adapter, with the header row not
	 * counted. Both are rebuilt on every load.
	 */
	private ArrayList<JSONObject> coursesList;
	private ArrayList<String> semesterNameList;
	/**
	 * Holds the semester of the tapped row, which becomes the dialog title. During a load it is
	 * overwritten per semester, so it only means something right after a click.
	 */
	private String semester_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_records);

		Intent intent = getIntent();
		category = intent.getStringExtra("CATEGORY");

		// initialization
		coursesList = new ArrayList<JSONObject>();
		semesterNameList = new ArrayList<String>();
		// Any category other than these three closes the activity before the views are set up.
		if (category.equalsIgnoreCase("all")) {
			title = "所有及格成绩";
		} else if (category.equalsIgnoreCase("current")) {
			title = "本学期成绩";
		} else if (category.equalsIgnoreCase("failed")) {
			title = "不及格成绩";
		} else {
			finish();
			return;
		}
		setTitle(title);

		progressView = findViewById(R.id.progress);
		recordsList = (PullToRefreshListView) findViewById(R.id.recordsList);
		contentView = recordsList;

		// The progress view stays until LoadRecordsTask.onPostExecute hides it, whether or not the
		// load succeeded.
		showProgress(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The listeners are attached after onCreate, when recordsList has already been found.
		setListener();
	}

	/**
	 * set refresh and onclick listeners for the list
	 */
	private void setListener() {
		recordsList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						loadRecords();
					}
				});
		recordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list's header takes position 0
				JSONObject item = coursesList.get(position - 1);
				// Example: two semesters with 2 and 3 courses give 5 rows. semesterNameList then
				// holds the first name twice and the second three times. Tapping position 3 uses
				// index 2, the first course of the second semester.
				semester_name = semesterNameList.get(position - 1);
				showItemDialog(item);
			}
		});
	}

	@Override
	protected void init() {
		GuiyouClient client = new GuiyouClient(this);
		// First load. A failure here shows a toast but leaves the progress view up, because no
		// refresh is in progress to complete.
		client.getRecords(category, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject results) {
				new LoadRecordsTask().execute(results);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(), "请求失败" + response,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * show a Dialog with full content of a particular item
	 * @param item
	 */
	private void showItemDialog(JSONObject item) {
		String course_id, name, english_name, credits, property, grade, message;
		// A course missing any of the six fields shows no dialog at all.
		try {
			course_id = item.getString("course_id");
			name = item.getString("name");
			english_name = item.getString("english_name");
			credits = item.getString("credits");
			property = item.getString("property");
			grade = item.getString("grade");
			message = String.format("课程号：%s\n课程名：%s\n英文名：%s\n学分：%s\n属性：%s\n成绩：%s",
					course_id, name, english_name, credits, property, grade);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		new AlertDialog.Builder(this).setTitle(semester_name).setMessage(message).show();
	}

	/**
	 * request the records again and reload them
	 */
	private void loadRecords() {
		GuiyouClient client = new GuiyouClient(this);
		client.getRecords(category, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				new LoadRecordsTask().execute(results);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// The pull-to-refresh indicator must be ended here too, because on failure
				// LoadRecordsTask never runs to do it.
				recordsList.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "请求失败" + response,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Runs on a JSON reply. It returns null, without touching the lists, when the reply carries
	 * "msg" or fails to parse, and shows that text as a toast through onProgressUpdate.
	 */
	class LoadRecordsTask extends AsyncTask<JSONObject, String, SimpleAdapter> {

		@Override
		protected SimpleAdapter doInBackground(JSONObject... params) {
			SimpleAdapter mAdapter = null;
			JSONObject results = params[0];

			try {
				// A "msg" key marks a server-side error instead of results.
				if (results.has("msg")) {
					publishProgress(results.getString("msg"));
					return null;
				}

				JSONArray semesters = results.getJSONArray("results");
				// The rows of the last load are dropped, so the lists match the new adapter's rows.
				coursesList.clear();
				semesterNameList.clear();

				// Map keys and view ids pair up by position. For example, "credit" fills
				// R.id.record_credit.
				String mFrom[] = new String[] { "name", "grade", "credit",
						"property" };
				int mTo[] = new int[] { R.id.record_name, R.id.record_grade,
						R.id.record_credit, R.id.record_property };
				List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();

				for (int i = 0; i < semesters.length(); i++) {
					JSONObject semester = semesters.getJSONObject(i);
					JSONArray courses = semester.getJSONArray("courses");
					semester_name = semester.getString("semester");

					for (int j = 0; j < courses.length(); j++) {
						semesterNameList.add(semester_name);
						JSONObject course = courses.getJSONObject(j);
						coursesList.add(course);

						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("name", course.getString("name"));
						mMap.put("grade", course.getString("grade"));
						// The credits value gets a unit suffix. For example, "3" is shown with the
						// suffix appended.
						mMap.put("credit", String.format("%s学分", course.getString("credits")));
						mMap.put("property", course.getString("property"));

						mList.add(mMap);
					}
				}
				mAdapter = new SimpleAdapter(getApplicationContext(), mList,
						R.layout.record_item, mFrom, mTo);

			} catch (JSONException e) {
				publishProgress(e.toString());
				e.printStackTrace();
				return null;
			}
			return mAdapter;
		}

		@Override
		protected void onPostExecute(SimpleAdapter mAdapter) {
			// A null adapter from an error path empties the list. The progress view and the
			// refresh indicator are cleared either way.
			recordsList.setAdapter(mAdapter);
			showProgress(false);
			recordsList.onRefreshComplete();
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT).show();
		}
	}
}
