/*
 * Shows one section's sub-sections and boards in a pull-to-refresh list, and opens a nested
 * SubSectionActivity or a BoardActivity when a row is tapped. On start, init uses the JSON
 * response cached under the section name if there is one, and otherwise fetches it through
 * ByrClient. Either way the JSON goes to LoadSubSectionTask, which fills the sections and boards
 * fields, caches titles and the raw response, and builds the adapter. Pulling the list always
 * refetches from the network. The click handler reads the fields that the task fills.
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

public class SubSectionActivity extends ByrBaseActivity {

	private String section_name;

	private String section_title;

	private PullToRefreshListView subSectionList;

	/**
	 * Sub-section names as plain strings from the "sub_section" key, assigned by
	 * LoadSubSectionTask on its background thread.
	 */
	private JSONArray sections;

	/**
	 * Board objects from the "board" key; each carries "name" and "description".
	 */
	private JSONArray boards;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_section);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		section_name = intent.getStringExtra("SECTION_NAME");
		section_title = intent.getStringExtra("SECTION_TITLE");
		setTitle(section_title);
		progressView = findViewById(R.id.progress);
		subSectionList = (PullToRefreshListView) findViewById(R.id.subSectionList);
		contentView = subSectionList;
		showProgress(true);

		init();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Registered in onPostCreate, after onCreate has assigned subSectionList.
		setListener();
	}

	private void setListener() {
		subSectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, final View arg1,
					int position, long id) {
				// Rows are offset by one: sub-sections come first, then boards. With 3 sections
				// and 2 boards, positions 1–3 open sections 0–2, and positions 4 and 5 open boards
				// 4-3-1=0 and 1. Position 0 matches neither branch.
				if (position > sections.length()) {
					Intent intent = new Intent(getApplicationContext(),
							BoardActivity.class);
					try {
						JSONObject board = boards.getJSONObject(position
								- sections.length() - 1);
						intent.putExtra("BOARD_NAME", board.getString("name"));
						intent.putExtra("BOARD_TITLE",
								board.getString("description"));
						startActivity(intent);
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), e.toString(),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				} else if (position > 0 && position <= sections.length()) {
					Intent intent = new Intent(getApplicationContext(),
							SubSectionActivity.class);
					try {
						// Sub-section entries are bare names, so the display title is looked up
						// separately.
						String section = sections.getString(position - 1);
						intent.putExtra("SECTION_NAME", section);
						intent.putExtra("SECTION_TITLE",
								getSectionTitle(section));
						startActivity(intent);
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), e.toString(),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		subSectionList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// A pull refresh skips the cached copy and asks the server again.
						loadSubSection(section_name);
					}
				});
	}

	/**
	 * Turns a section response into a SimpleAdapter off the UI thread. It returns null when the
	 * response carries "msg" or parsing fails, and reports that text as a toast through
	 * publishProgress.
	 */
	class LoadSubSectionTask extends
			AsyncTask<JSONObject, String, SimpleAdapter> {

		@Override
		protected SimpleAdapter doInBackground(JSONObject... params) {

			JSONObject results = params[0];
			try {
				// A "msg" key marks an error reply from the server; its text is shown instead of a
				// list.
				if (!results.has("msg")) {
					sections = results.getJSONArray("sub_section");
					boards = results.getJSONArray("board");
					// Every row map holds the same two keys, bound to the title and name views of
					// sub_section_item.
					String[] mFrom = { "title", "name" };
					int[] mTo = { R.id.sub_section_title, R.id.sub_section_name };
					List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < sections.length(); i++) {
						String section = sections.getString(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("title", getSectionTitle(section));
						mMap.put("name", section);
						mList.add(mMap);
					}
					// Records each board's name-to-description pair in "byrboardmap" as a side
					// effect of listing it.
					SharedPreferences boardMap = getSharedPreferences(
							"byrboardmap", MODE_PRIVATE);
					SharedPreferences.Editor boardEditor = boardMap.edit();
					for (int i = 0; i < boards.length(); i++) {
						JSONObject board = boards.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						String title = board.getString("description");
						mMap.put("title", title);
						String name = board.getString("name");
						mMap.put("name", name);
						mList.add(mMap);
						boardEditor.putString(name, title);
					}
					boardEditor.apply();
					SharedPreferences sectionContent = getSharedPreferences(
							"byrsection", MODE_PRIVATE);
					SharedPreferences.Editor sectionEditor = sectionContent
							.edit();
					// Stores the whole response under this section's name, so a later init can
					// show it without a request.
					sectionEditor.putString(section_name, results.toString());
					sectionEditor.apply();
					return new SimpleAdapter(getApplicationContext(), mList,
							R.layout.sub_section_item, mFrom, mTo);
				} else {
					publishProgress(results.getString("msg"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
				publishProgress(e.toString());
			}
			return null;

		}

		@Override
		protected void onPostExecute(SimpleAdapter mAdapter) {
			// On error mAdapter is null, so the list is emptied, and the spinner and refresh
			// indicator still stop.
			subSectionList.setAdapter(mAdapter);
			showProgress(false);
			subSectionList.onRefreshComplete();
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT)
					.show();
		}

	}

	private void init() {

		SharedPreferences sectionContent = getSharedPreferences("byrsection", MODE_PRIVATE);
		// An empty string means nothing is cached for this section.
		String content = sectionContent.getString(section_name, "");
		if (!content.isEmpty()) {
			try {
				// If the cached text fails to parse, control falls through to the network fetch
				// below.
				JSONObject results = new JSONObject(content);
				new LoadSubSectionTask().execute(results);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		new ByrClient(SubSectionActivity.this).getSection(section_name,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject results) {
						new LoadSubSectionTask().execute(results);
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Toast.makeText(getApplicationContext(),
								"请求失败" + response, Toast.LENGTH_SHORT).show();
						// A failure on the first load closes the screen, because there is nothing
						// to show.
						finish();
					}
				});
	}

	/**
	 * Returns the cached title from "byrsectionmap", or the raw section name when no title is
	 * cached. On a miss it starts an asynchronous request that only fills the cache. That means
	 * this call returns the name, and the title appears on a later load.
	 */
	private String getSectionTitle(String section) {
		SharedPreferences sectionMap = getSharedPreferences("byrsectionmap", MODE_PRIVATE);
		String sectionTitle = sectionMap.getString(section, "");
		if (sectionTitle.isEmpty()) {
			new ByrClient(getApplicationContext()).getSection(section,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject results) {
							try {
								// The cache key comes from the response's "name" field rather than
								// from the requested section string.
								String section = results.getString("name");
								String title = results.getString("description");
								SharedPreferences sectionMap = getSharedPreferences(
										"byrsectionmap", MODE_PRIVATE);
								SharedPreferences.Editor sectionEditor = sectionMap
										.edit();
								sectionEditor.putString(section, title);
								sectionEditor.apply();
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(),
										e.toString(), Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
		} else {
			section = sectionTitle;
		}
		return section;
	}

	private void loadSubSection(String name) {
		new ByrClient(SubSectionActivity.this).getSection(name,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject results) {
						new LoadSubSectionTask().execute(results);
					}

					@Override
					public void onFailure(Throwable e, String response) {
						// Unlike the failure in init, a failed refresh keeps the activity open and
						// the current list in place, and only stops the refresh indicator.
						subSectionList.onRefreshComplete();
						Toast.makeText(getApplicationContext(),
								"请求失败" + response, Toast.LENGTH_SHORT).show();
					}
				});
	}
}
