/*
 * Lists the boards that the Guiyou application object records as most visited. loadMostVisited
 * reads that JSONArray and maps each board's title and name into rows for a SimpleAdapter. A click
 * reads the same array by list position and opens BoardActivity with the board's name and title.
 * The menu's clear item asks for confirmation, clears the record through the application object
 * and reloads the list.
 */
package com.beldetra.guiyou.byr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldetra.guiyou.Guiyou;
import com.beldetra.guiyou.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MostVisitedActivity extends ByrTopActivity {
	private Guiyou application;
	/**
	 * The click listener indexes this array by row position, so it must stay in the same order as
	 * the adapter's rows.
	 */
	private JSONArray most_visited;
	private ListView mostVisitedList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_most_visited);

		mostVisitedList =  (ListView) findViewById(R.id.mostVisitedList);
		// showProgress switches between these inherited views, so both must be set before the
		// first showProgress(true).
		progressView = findViewById(R.id.progress);
		contentView = mostVisitedList;
		
		showProgress(true);
		
        application = (Guiyou) getApplication();
        loadMostVisited();
	}

	private void loadMostVisited() {
		// The array is re-read on every load so that the list reflects the application's state
		// after a clear.
		most_visited = application.getMostVisited();
		
		try {
			// The keys and view ids pair up by index: title goes to board_title and name to
			// board_name.
			String[] mFrom = {"title", "name"};
			int[] mTo = {R.id.board_title, R.id.board_name};
			
			List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();

			for (int i = 0; i < most_visited.length(); ++i) {
				JSONObject board = most_visited.getJSONObject(i);

				Map<String, Object> mMap = new HashMap<String, Object>();

				String title = board.getString("title");
				String name = board.getString("name");

				mMap.put("title", title);
				mMap.put("name", name);

				mList.add(mMap);
			}

			SimpleAdapter mListAdapter = new SimpleAdapter(getApplicationContext(), mList, R.layout.most_visited_item, mFrom, mTo);
			mostVisitedList.setAdapter(mListAdapter);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Progress is hidden even when building the list failed.
		showProgress(false);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// The listener is attached after onCreate has bound mostVisitedList.
		mostVisitedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A failed lookup is only logged and nothing opens.
				if (position >= 0) {
					try {
						JSONObject board = most_visited.getJSONObject(position);
						Intent intent = new Intent(getApplicationContext(), BoardActivity.class);
						intent.putExtra("BOARD_NAME", board.getString("name"));
						intent.putExtra("BOARD_TITLE", board.getString("title"));
						startActivity(intent);
					} 
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void clearMostVisited() {
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("确定清空最常访问记录？")
		.setNegativeButton("没事", null)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		        showProgress(true);
		        // Clearing and reloading run synchronously, so the spinner is shown and hidden
		        // again within this click.
		        application.clearMostVisited();
		        loadMostVisited();
			}
		})
		.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.most_visited, menu);
	    return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.most_visited_clear:
				clearMostVisited();
				break;
			default:
				break;
		}
		// Every item is also passed on to the superclass, including the clear item handled here.
		return super.onMenuItemSelected(featureId, item);
	}
}
