/*
 * Shows the top-ten threads in a pull-to-refresh list. On start, it replays the last response
 * saved in the byrtopten preferences. It fetches from the network only when nothing is saved or
 * the saved text does not parse, and a pull always fetches again. Each successful fetch overwrites
 * the saved response, and then LoadToptenTask builds a SimpleAdapter in the background. Tapping a
 * row opens ThreadActivity with the thread's id and board name.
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

public class ToptenActivity extends ByrTopActivity {
	private PullToRefreshListView toptenList;
	/**
	 * Filled by LoadToptenTask's background work and read by the click handler, indexed by
	 * position - 1.
	 */
	private JSONArray threads;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_topten);
		setContentView(R.layout.activity_topten);
		toptenList = (PullToRefreshListView) findViewById(R.id.toptenList);
		progressView = findViewById(R.id.progress);
		contentView = toptenList;
		showProgress(true);
		init();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setListener();
	}

	private void setListener() {
		toptenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getApplicationContext(),
						ThreadActivity.class);
				// Position 0 is not a thread row and is ignored.
				if (position > 0) {
					try {
						JSONObject thread = threads.getJSONObject(position - 1);
						intent.putExtra("THREAD_ID", thread.getInt("id"));
						intent.putExtra("THREAD_BOARD",
								thread.getString("board_name"));
					} catch (JSONException e) {
						e.printStackTrace();
						// A thread missing id or board_name opens nothing.
						return;
					}

					startActivity(intent);
				}
			}
		});

		toptenList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadTopten();
			}
		});
	}

	private void init() {
		SharedPreferences toptenContent = getSharedPreferences("byrtopten", MODE_PRIVATE);
		String content = toptenContent.getString("content", "");
		// Unparseable saved content falls through to a network load instead of showing nothing.
		if (!content.isEmpty()) {
			try {
				JSONObject results = new JSONObject(content);
				new LoadToptenTask().execute(results);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		loadTopten();
	}

	private void loadTopten() {
		ByrClient client = new ByrClient(this);
		client.getTopten(new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject results) {
				SharedPreferences toptenContent = getSharedPreferences(
						"byrtopten", MODE_PRIVATE);
				SharedPreferences.Editor toptenEditor = toptenContent.edit();
				// The raw response is saved before it is parsed, so a reply carrying only "msg"
				// also replaces the previous list on the next start.
				toptenEditor.putString("content", results.toString());
				toptenEditor.apply();
				
				new LoadToptenTask().execute(results);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				toptenList.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "请求失败" + response,
						Toast.LENGTH_SHORT).show();
				showProgress(false);
			}

		});
	}

	class LoadToptenTask extends AsyncTask<JSONObject, String, SimpleAdapter> {

		@Override
		protected SimpleAdapter doInBackground(JSONObject... params) {
			JSONObject results = params[0];
			SimpleAdapter adapter = null;
			try {
				// A "msg" reply leaves adapter null. The message is shown as a toast and the list
				// is set to a null adapter.
				if (results.has("msg"))
					publishProgress(results.getString("msg"));
				else {
					threads = results.getJSONArray("article");
					String[] mFrom = { "title", "board" };
					int[] mTo = { R.id.thread_title, R.id.thread_board };
					List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < threads.length(); i++) {
						JSONObject thread = threads.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						String title = thread.getString("title");
						String user;
						// The user field is read either as an object with an id or as a plain
						// string. Only title and board are bound to views, per mFrom and mTo.
						try {
							user = thread.getJSONObject("user").getString("id");
						} catch (JSONException e) {
							user = thread.getString("user");
						}
						String board = thread.getString("board_name");
						mMap.put("title", title);
						mMap.put("user", user);
						mMap.put("board", board);
						mList.add(mMap);
					}
					adapter = new SimpleAdapter(getApplicationContext(), mList,
							R.layout.topten_thread_item, mFrom, mTo);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				publishProgress(e.toString());
			}
			return adapter;
		}

		@Override
		protected void onPostExecute(SimpleAdapter mAdapter) {
			toptenList.setAdapter(mAdapter);
			showProgress(false);
			toptenList.onRefreshComplete();
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT)
					.show();
		}

	}

}
