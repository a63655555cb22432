/*
 * Shows the top-level sections in a pull-to-refresh list and opens SubSectionActivity with a
 * section's name and description when one is tapped. On start it first replays the response saved
 * in the "byrsection" preferences under "root", falling back to ByrClient.getSection; a pull
 * always fetches anew. Every response runs through LoadSectionTask, which fills sections for the
 * click handler, saves the raw response as the new cache and builds the adapter.
 */
package com.beldetra.guiyou.byr;

import android.content.Intent;
import android.content.SharedPreferences;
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
import com.beldetra.guiyou.utils.ByrClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionActivity extends ByrTopActivity {

	private PullToRefreshListView sectionList;

	/**
	 * Section array from the last parsed response; a row position minus one (for the header)
	 * indexes it.
	 */
	private JSONArray sections;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_section);
		progressView = findViewById(R.id.progress);
		sectionList = (PullToRefreshListView) findViewById(R.id.sectionList);
		contentView = sectionList;
		showProgress(true);
		init();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setListener();
	}

	private void setListener() {
		sectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				Intent intent = new Intent(getApplicationContext(), SubSectionActivity.class);
				// The intent is built for every tap, but only rows after the header at position 0
				// start it.
				if (position > 0)
					try {
						JSONObject section = sections.getJSONObject(position - 1);
						intent.putExtra("SECTION_NAME", section.getString("name"));
						intent.putExtra("SECTION_TITLE", section.getString("description"));
						startActivity(intent);
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
			}
		});
		sectionList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadSection();
			}
		});
	}

	private void init() {
		// use the cached section list if there is one
		SharedPreferences sectionContent = getSharedPreferences("byrsection", MODE_PRIVATE);
		String content;
		// An empty string, the default when the key is absent, means there is no cache; a stored
		// value that fails to parse is logged and falls through to the network request.
		if (((content = sectionContent.getString("root", "")).isEmpty()) == false)
		{
			JSONObject results;
			try {
				results = new JSONObject(content);
				new LoadSectionTask().execute(results);
				// Returning here skips the network, so a cached list is shown with no request
				// until the user pulls to refresh.
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		new ByrClient(this).getSection(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				new LoadSectionTask().execute(results);
			}
			@Override
			public void onFailure(Throwable e, String response) {
				// On a failed first load only the progress view is hidden; the list gets no
				// adapter.
				Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
				showProgress(false);
			}
		});
	}

	private void loadSection() {
		new ByrClient(this).getSection(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				new LoadSectionTask().execute(results);
			}
			@Override
			public void onFailure(Throwable e, String response) {
				// Ends the pull-to-refresh state so the header stops showing progress after a
				// failed reload.
				PullToRefreshListView sectionList = (PullToRefreshListView) findViewById(R.id.sectionList);
				sectionList.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
			}
		});
	}

	class LoadSectionTask extends AsyncTask<JSONObject, String, SimpleAdapter> {
		@Override
		protected SimpleAdapter doInBackground(JSONObject... params) {
			JSONObject results = params[0];
			try {
				// A "msg" field marks a server error; its text is toasted and no adapter is
				// returned.
				if (!results.has("msg")) {
					sections = results.getJSONArray("section");
					String mFrom[] = { "title", "name" };
					int mTo[] = { R.id.section_title, R.id.section_name };
					List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < sections.length(); ++i) {
						JSONObject section = sections.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						String title = section.getString("description");
						mMap.put("title", title);
						String name = section.getString("name");
						// The name column shows the section name with a fixed suffix appended; the
						// click handler still reads the raw name from sections.
						mMap.put("name", name + "区");
						mList.add(mMap);
					}
					SharedPreferences sectionContent = getSharedPreferences("byrsection", MODE_PRIVATE);
					SharedPreferences.Editor sectionEditor = sectionContent.edit();
					// The whole response is cached, not just the array, so init can feed it
					// straight back into this task. It is written only after every item has
					// parsed, so a response with a missing field never replaces the cache; apply()
					// writes to disk asynchronously.
					sectionEditor.putString("root", results.toString());
					sectionEditor.apply();
					return new SimpleAdapter(getApplicationContext(), mList,
							R.layout.section_item, mFrom, mTo);
				} else {
					publishProgress(results.getString("msg"));
					return null;
				}
			} catch (JSONException e) {
				publishProgress(e.toString());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(SimpleAdapter mAdapter) {
			// A null adapter after an error is still set, which clears the list, and the progress
			// and refresh indicators are reset either way.
			sectionList.setAdapter(mAdapter);
			showProgress(false);
			sectionList.onRefreshComplete();
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT)
					.show();
		}
	}
}
