/*
 * Shows the user's favorites as one pull-to-refresh list. The list is built first from the JSON
 * cached in "byrfavorite" under "root", and only from the network when that cache is empty or
 * fails to parse. Pulling down always fetches again. LoadFavoriteTask turns a reply into rows in a
 * fixed order: sub-folders, then sections, then boards. It saves the raw reply as the new cache
 * and stores the three arrays in fields. The click listener relies on that same order, with a
 * one-row offset for the list header, to map a tapped row to a folder, section or board.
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

public class FavoriteActivity extends ByrTopActivity {
	private PullToRefreshListView favoriteList;
	private JSONArray favorites;
	private JSONArray sections;
	private JSONArray boards;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);

		progressView = findViewById(R.id.progress);
		favoriteList = (PullToRefreshListView) findViewById(R.id.favoriteList);
		contentView = favoriteList;
		// The progress view covers the list until LoadFavoriteTask finishes, or until the first
		// request fails.
		showProgress(true);
		init();
	}
	
	@Override 
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Listeners are set in onPostCreate, after the base class has built the sliding menu.
		setListener();
	}
	
	private void setListener() {
		// Position 0 is the pull-to-refresh header; folders, then sections, then boards follow
		favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		// Example: with 2 folders, 1 section and 3 boards, positions 1 and 2 open folders
	    		// 0 and 1, position 3 opens section 0, and positions 4 to 6 open boards 0 to 2.
	    		if (position > 0 && position <= favorites.length()) {
	    			Intent intent = new Intent(getApplicationContext(), SubFavoriteActivity.class);
	    			try {
	    				JSONObject favorite = favorites.getJSONObject(position - 1);
	    				intent.putExtra("FAVORITE_LEVEL", favorite.getInt("level"));
	    				intent.putExtra("FAVORITE_TITLE", favorite.getString("description"));
	    				startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		} else if ((position > favorites.length()) && (position <= favorites.length() + sections.length())) {
	    			Intent intent = new Intent(getApplicationContext(), SubSectionActivity.class);
	    			try {
	    				JSONObject section = sections.getJSONObject(position - 1 - favorites.length());
	    				intent.putExtra("SECTION_NAME", section.getString("name"));
	    				intent.putExtra("SECTION_TITLE", section.getString("description"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		} else if (position > favorites.length() + sections.length()){
	    			Intent intent = new Intent(getApplicationContext(), BoardActivity.class);
	    			try {
	    				// For position 5 in that example, the index is 5 - 1 - 2 - 1 = 1, the
	    				// second board.
	    				JSONObject board = boards.getJSONObject(position - sections.length() - favorites.length() - 1);
	    				intent.putExtra("BOARD_NAME", board.getString("name"));
	    				intent.putExtra("BOARD_TITLE", board.getString("description"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		}
			}
		});

		favoriteList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
		    @Override
		    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		    	loadFavorite();	
		    }
		});
	}

	private void init() {
		SharedPreferences favoriteContent = getSharedPreferences("byrfavorite", MODE_PRIVATE);
		String content = favoriteContent.getString("root", "");
		// An empty string means nothing is cached. A cache that fails to parse falls through to
		// the network request below.
		if (!content.isEmpty()) {
			try {
				JSONObject results = new JSONObject(content);
				new LoadFavoriteTask().execute(results);
				// Returning here skips the network request whenever the cached JSON parses.
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		final ByrClient client = new ByrClient(this);
		client.getFavorite(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				new LoadFavoriteTask().execute(results);
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
				showProgress(false);
			}
		});
	}

	/**
	 * Unlike init, this ignores the cache, and on failure it ends the pull-to-refresh spinner
	 * instead of the progress view.
	 */
	private void loadFavorite() {
		final ByrClient client = new ByrClient(this);
		client.getFavorite(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				new LoadFavoriteTask().execute(results);
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				favoriteList.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	class LoadFavoriteTask extends AsyncTask<JSONObject, String, SimpleAdapter> {
		@Override
		protected SimpleAdapter doInBackground(JSONObject... params) {
			JSONObject results = params[0];
			try {
				if (!results.has("msg")) {
					// These fields are replaced only when the whole reply parses far enough to
					// read all three arrays; the click listener reads them.
					favorites = results.getJSONArray("sub_favorite");
					boards = results.getJSONArray("board");
					sections = results.getJSONArray("section");
					String[] mFrom = {"title", "name"};
					int[] mTo = {R.id.favorite_title, R.id.favorite_name};
					List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>(); 
					for (int i = 0; i < favorites.length(); ++i) {
						JSONObject favorite = favorites.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						String title = favorite.getString("description");
						mMap.put("title", title);
						// Folder rows show a fixed label in the name column in place of a name.
						mMap.put("name", "目录");
						mList.add(mMap);
					}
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
					SharedPreferences favoriteContent = getSharedPreferences("byrfavorite", MODE_PRIVATE);
					SharedPreferences.Editor favoriteEditor = favoriteContent.edit();
					// The raw reply is cached only after every row was built, so a reply that
					// fails while parsing is not stored. On the cache path this rewrites the same
					// text.
					favoriteEditor.putString("root", results.toString());
					favoriteEditor.apply();
					return new SimpleAdapter(getApplicationContext(), mList, R.layout.favorite_item, mFrom, mTo);
				} else {
					publishProgress(results.getString("msg"));
				}
			} catch (JSONException e) {
				publishProgress(e.toString());
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(SimpleAdapter mAdapter) {
			// A reply that is no list keeps the favorites shown.
			if (mAdapter != null) {
				favoriteList.setAdapter(mAdapter);
			}
			showProgress(false);
			// Called on both the first load and a refresh, so the pull-to-refresh header is always
			// reset after a load.
			favoriteList.onRefreshComplete();
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT).show();
		}
	}
}
