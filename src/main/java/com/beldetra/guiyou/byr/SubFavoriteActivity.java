/*
 * Shows one level of the favorites tree: folders, sections and boards for the level in the
 * "FAVORITE_LEVEL" extra, merged into one pull-to-refresh list. A tapped folder opens another
 * SubFavoriteActivity for that folder's level, a section opens SubSectionActivity and a board
 * opens BoardActivity. LoadFavoriteTask fills favorites, sections and boards and builds the rows
 * in that order. The click handler maps a row position back into those arrays by their lengths, so
 * the two must keep the same order.
 */
package com.beldetra.guiyou.byr;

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
import com.beldetra.guiyou.utils.ByrClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubFavoriteActivity extends ByrBaseActivity {

	private PullToRefreshListView favoriteList;

	/**
	 * Level requested from the server; 0 when the starting intent has no FAVORITE_LEVEL extra.
	 */
	private int favorite_level;

	private String favorite_title;

	/**
	 * Arrays from the last parsed response, shared with the click handler; their lengths decide
	 * which row range belongs to each kind.
	 */
	private JSONArray favorites, boards, sections;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_favorite);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		favorite_level = intent.getIntExtra("FAVORITE_LEVEL", 0);
		favorite_title = intent.getStringExtra("FAVORITE_TITLE");
		setTitle(favorite_title);

		progressView = findViewById(R.id.progress);
		favoriteList = (PullToRefreshListView) findViewById(R.id.favoriteList);
		contentView = favoriteList;
		showProgress(true);
		init();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setListener();
	}

	private void setListener() {
		favoriteList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long id) {
						// list rows are favorites, then sections, then boards, after the header row
						if (position > 0 && position <= favorites.length()) {
							Intent intent = new Intent(
									getApplicationContext(), SubFavoriteActivity.class);
							try {
								JSONObject favorite = favorites
										.getJSONObject(position - 1);
								// The new activity requests the folder's level and uses the
								// folder's description as its title.
								intent.putExtra("FAVORITE_LEVEL",
										favorite.getInt("level"));
								intent.putExtra("FAVORITE_TITLE",
										favorite.getString("description"));
								startActivity(intent);
							} catch (JSONException e) {
								// A JSON error on tap is only logged, with no toast and no
								// navigation; the other two branches do the same.
								e.printStackTrace();
							}
						} else if (position > favorites.length()
								&& position <= favorites.length()
								+ sections.length()) {
							Intent intent = new Intent(
									getApplicationContext(), SubSectionActivity.class);
							try {
								JSONObject section = sections
										.getJSONObject(position - 1 - favorites.length());
								intent.putExtra("SECTION_NAME",
										section.getString("name"));
								intent.putExtra("SECTION_TITLE",
										section.getString("description"));
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (position > favorites.length()
								+ sections.length()) {
							Intent intent = new Intent(
									getApplicationContext(), BoardActivity.class);
							try {
								// The board index subtracts the header row and the counts of
								// folders and sections ahead of it.
								JSONObject board = boards
										.getJSONObject(position
												- sections.length()
												- favorites.length() - 1);
								intent.putExtra("BOARD_NAME",
										board.getString("name"));
								intent.putExtra("BOARD_TITLE",
										board.getString("description"));
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
		favoriteList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadFavorite();
					}
				});
	}

	private void init() {
		// A failed first load hides the progress view, while the pull path in loadFavorite ends
		// the refresh state instead.
		new ByrClient(this).getFavorite(favorite_level,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject results) {
						new LoadFavoriteTask().execute(results);
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Toast.makeText(getApplicationContext(),
								"请求失败" + response, Toast.LENGTH_SHORT)
								.show();
						showProgress(false);
					}
				});
	}

	private void loadFavorite() {
		new ByrClient(this).getFavorite(favorite_level,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject results) {
						new LoadFavoriteTask().execute(results);
					}

					@Override
					public void onFailure(Throwable e, String response) {
						favoriteList.onRefreshComplete();
						Toast.makeText(getApplicationContext(),
								"请求失败" + response, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	class LoadFavoriteTask extends
			AsyncTask<JSONObject, String, SimpleAdapter> {
		@Override
		protected SimpleAdapter doInBackground(JSONObject... params) {
			JSONObject results = params[0];
			try {
				// A "msg" field marks a server error, whose text is toasted instead of building
				// rows.
				if (!results.has("msg")) {
					// The three keys are read in this order. If a later key is absent, the earlier
					// fields already hold this response's arrays while the rest keep their
					// previous values.
					favorites = results.getJSONArray("sub_favorite");
					boards = results.getJSONArray("board");
					sections = results.getJSONArray("section");
					String mFrom[] = { "title", "name" };
					int mTo[] = { R.id.favorite_title, R.id.favorite_name };
					List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < favorites.length(); ++i) {
						JSONObject favorite = favorites.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						String title = favorite.getString("description");
						mMap.put("title", title);
						// Folder rows have no server name, so the name column gets a fixed label.
						mMap.put("name", "目录");
						mList.add(mMap);
					}
					// Sections are appended before boards even though boards are read first; the
					// click handler's position ranges depend on this row order.
					for (int i = 0; i < sections.length(); ++i) {
						JSONObject section = sections.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						String title = section.getString("description");
						String name = section.getString("name");
						mMap.put("title", title);
						mMap.put("name", name);
						mList.add(mMap);
					}
					for (int i = 0; i < boards.length(); ++i) {
						JSONObject board = boards.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						String title = board.getString("description");
						String name = board.getString("name");
						mMap.put("title", title);
						mMap.put("name", name);
						mList.add(mMap);
					}
					return new SimpleAdapter(getApplicationContext(), mList,
							R.layout.favorite_item, mFrom, mTo);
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
			// A null adapter after an error is still set, and the progress and refresh state are
			// reset in either case.
			favoriteList.setAdapter(mAdapter);
			showProgress(false);
			favoriteList.onRefreshComplete();
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			// Runs on the main thread, which lets it show a toast for messages published from
			// doInBackground.
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT)
					.show();
		}
	}
}
