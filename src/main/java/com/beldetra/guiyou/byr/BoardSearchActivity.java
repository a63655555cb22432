/*
 * Lets the user search boards by keyword from an action-bar search box and shows the matches in
 * one list, with matching sections first and matching boards after them. The submitted keyword
 * goes to ByrClient.searchBoard, and the JSON reply is parsed on LoadResultsTask's background
 * thread. That task stores the sections and boards arrays in fields, and showBoard reads them to
 * turn a tapped row back into a section or a board. Section titles come from the "byrsectionmap"
 * preferences cache, which getSectionTitle fills over the network. Board titles are written to
 * "byrboardmap". searchView is only created in onCreateOptionsMenu, so that must run before
 * search.
 */
package com.beldetra.guiyou.byr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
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

public class BoardSearchActivity extends ByrTopActivity {
	ListView searchList;
	/**
	 * Section names as plain strings, replaced on each successful search; they fill the first rows
	 * of the list.
	 */
	JSONArray sections;
	/**
	 * Board objects with "name" and "description", replaced on each successful search; they fill
	 * the rows after the sections.
	 */
	JSONArray boards;
	SearchView searchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_board_search);

		searchList = (ListView) findViewById(R.id.searchList);
		progressView = findViewById(R.id.progress);
		// The progress helper switches between progressView and contentView, so both must be set
		// before showProgress is called.
		contentView = searchList;
	}

	@Override 
	protected void onPostCreate(Bundle savedInstanceState) { 
		super.onPostCreate(savedInstanceState);

		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showBoard(position);
			}
		});
	}

	private void showBoard(int position) {
		// Rows follow the layout the task builds, so any position at or past the section count is
		// a board. With 2 sections and 3 boards, position 3 maps to boards index 1.
		if (position >= sections.length()) {
			Intent intent = new Intent(getApplicationContext(), BoardActivity.class);
			try {
				JSONObject board = boards.getJSONObject(position - sections.length());
				intent.putExtra("BOARD_NAME", board.getString("name"));
				intent.putExtra("BOARD_TITLE", board.getString("description"));
				startActivity(intent);
			} catch (JSONException e) {
				Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else if (position >= 0 && position < sections.length()) {
			Intent intent = new Intent(getApplicationContext(), SubSectionActivity.class);
			try {
				String section = sections.getString(position);
				intent.putExtra("SECTION_NAME", section);
				// On a cache miss this passes the raw section name as the title, because the
				// lookup returns before its request finishes.
				intent.putExtra("SECTION_TITLE", getSectionTitle(section));
				startActivity(intent);
			} catch (JSONException e) {
				Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

	// Returns the cached title, or the section name while the title is fetched into the cache
	private String getSectionTitle(String section) {
		// Cache keyed by section name with the description as value; a missing key reads as empty,
		// which triggers the fetch.
		SharedPreferences sectionMap = getSharedPreferences("byrsectionmap", MODE_PRIVATE);
		String sectionTitle = sectionMap.getString(section, "");
		if (sectionTitle.isEmpty()) {
			ByrClient client = new ByrClient(getApplicationContext());
			client.getSection(section, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject results) {
					try {
						// The cache key comes from the reply's own "name" field, not from the
						// argument, so the stored entry matches whatever section the server
						// returned.
						String section = results.getString("name");
						String title = results.getString("description");
						SharedPreferences sectionMap = getSharedPreferences("byrsectionmap", MODE_PRIVATE);
						SharedPreferences.Editor sectionEditor = sectionMap.edit();
						sectionEditor.putString(section, title);
						sectionEditor.apply();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
					}
				}				
			});
			return section;
		} else {
			return sectionTitle;
		}
	}

	private void search(String keyword) {
		// The list is hidden behind the progress view until the task's onPostExecute or the
		// failure callback turns it back off.
		showProgress(true);
		searchView.clearFocus();
		ByrClient client = new ByrClient(this);
		client.searchBoard(keyword, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				// Parsing, and the cache writes it makes, run on a background thread; the adapter
				// is handed back to the UI thread through onPostExecute.
				new LoadResultsTask().execute(results);
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
				showProgress(false);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// The text is read from the view and trimmed, so a query of only spaces counts as
				// empty and sends no request.
				String keyword = searchView.getQuery().toString().trim();
				if (keyword.isEmpty()) {
					Toast.makeText(getApplicationContext(), "关键词不能为空", Toast.LENGTH_SHORT).show();
				} else {
				    InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					search(keyword);
				}
				// Returning false leaves the SearchView's default submit handling in place as
				// well.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		// COLLAPSE_ACTION_VIEW shows the item as a search icon that expands into searchView when
		// tapped.
		menu.add("Search")
				.setActionView(searchView)
				.setIcon(R.drawable.ic_search)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

	/**
	 * Takes the JSON reply, publishes toast messages as Strings, and yields the list adapter, or
	 * null when nothing could be built.
	 */
	class LoadResultsTask extends AsyncTask<JSONObject, String, SimpleAdapter> {
		@Override
		protected SimpleAdapter doInBackground(JSONObject... params) {
			JSONObject results = params[0];
			try {
				// A reply with a "msg" key is treated as a server message: it is toasted and null
				// is returned instead of an adapter.
				if (!results.has("msg")) {
					sections = results.getJSONArray("section");
					boards = results.getJSONArray("board");
					// Keys and view ids pair up by index, so "title" fills sub_section_title and
					// "name" fills sub_section_name.
					String[] mFrom = {"title", "name"};
					int[] mTo = {R.id.sub_section_title, R.id.sub_section_name};
					List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>(); 
					for (int i = 0; i < sections.length(); ++i) {
						String section = sections.getString(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						// This runs on the background thread, so a cache miss starts a request
						// from there and the row shows the section name until a later search.
						mMap.put("title", getSectionTitle(section));
						mMap.put("name", section);
						mList.add(mMap);
					}
					SharedPreferences boardMap = getSharedPreferences("byrboardmap", MODE_PRIVATE);
					SharedPreferences.Editor boardEditor = boardMap.edit();
					for (int i = 0; i < boards.length(); ++i) {
						JSONObject board = boards.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						String title = board.getString("description");
						mMap.put("title", title);
						String name = board.getString("name");
						mMap.put("name", name);
						mList.add(mMap);
						boardEditor.putString(name, title);
					}
					// commit writes synchronously, which is acceptable here because doInBackground
					// is off the UI thread.
					boardEditor.commit();
					return new SimpleAdapter(getApplicationContext(), mList, R.layout.sub_section_item, mFrom, mTo);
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
			// A null adapter from an error reply empties the list.
			searchList.setAdapter(mAdapter);
			showProgress(false);
			// A single row is either the only section or the only board. showBoard(0) handles
			// both, because with zero sections index 0 falls into the board branch.
			if (searchList.getCount() == 1) {
				showBoard(0);
			}
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT).show();
		}
	}
}
