/*
 * Shows the user's thread history one page at a time in a pull-to-refresh list, with each page
 * fetched as JSON from the application's getHistory. Pulling down loads the previous page and
 * pulling up loads the next. The menu offers a page-jump dialog and a clear action, and both end
 * in another loadHistory call. The fields page, current, count and direction are shared by
 * loadHistory, the pull listeners and the pager dialog. onCreate does the first load before
 * onPostCreate attaches the click and refresh listeners.
 */
package com.beldetra.guiyou.byr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.beldetra.guiyou.Guiyou;
import com.beldetra.guiyou.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends ByrTopActivity {
	
	private PullToRefreshListView historyList;
	private JSONArray history;
	private Guiyou application;
	
	/**
	 * Set to -1 by a pull-down and to 1 by a pull-up, and reset to 0 after every load, so the edge
	 * toasts appear only after a pull gesture.
	 */
	private int direction = 0;
	/**
	 * Page now on screen, copied from the result's "current" after each load and used as the base
	 * for the previous or next request.
	 */
	private int page = 1;
	private int current = 1;
	private int count = 1;
	
	private MenuItem history_go;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		historyList = (PullToRefreshListView) findViewById(R.id.historyList);
		progressView = findViewById(R.id.progress);
		contentView = historyList;
		
		showProgress(true);
		
		application = (Guiyou) getApplication();
		
		loadHistory(1);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setListener();
	}

	private void loadHistory(int targetPage) {
		try {
			JSONObject result = application.getHistory(targetPage);
			history = result.getJSONArray("history");
			current = result.getInt("current");
			count = result.getInt("count");
			// An edge is reached when the returned page is the one already shown. For example,
			// with page 5 and count 5, a pull-up asks for page 6; if the result reports current 5,
			// the last-page toast shows.
			if(current == count && current == page && direction == 1){
				Toast.makeText(getApplicationContext(), "已到最后一页", Toast.LENGTH_SHORT).show();
			}else if(current ==1 && current == page && direction == -1){
				Toast.makeText(getApplicationContext(), "已到第一页", Toast.LENGTH_SHORT).show();
			}
			direction = 0;
			page = current;
			// history_go is set only in onCreateOptionsMenu, which can run after the first load
			// from onCreate.
			if(history_go != null)
				history_go.setTitle(String.format("第%d页", page));

			// Fill listview
			String[] mFrom = { "title", "board" };
			// mFrom and mTo pair up by index, so "title" fills thread_title and "board" fills
			// thread_board.
			int[] mTo = { R.id.thread_title, R.id.thread_board };
			List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();

			// Every entry needs string "title" and "board" values; one missing key throws and
			// skips setAdapter, so the previous list stays on screen.
			for (int i = 0; i < history.length(); i++) {
				JSONObject thread = history.getJSONObject(i);
				Map<String, Object> mMap = new HashMap<String, Object>();
				String title = thread.getString("title");
				String board = thread.getString("board");
				mMap.put("title", title);
				mMap.put("board", board);
				mList.add(mMap);
			}
			SimpleAdapter mAdapter = new SimpleAdapter(getApplicationContext(), mList, R.layout.history_thread_item, mFrom, mTo);
			historyList.setAdapter(mAdapter);
		} catch (JSONException e) {
			// Fields assigned before the failing call keep their new values; the toast shows the
			// exception text.
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_SHORT).show();
		}
		// Runs after both success and failure, so the spinner and the pull indicator always stop.
		showProgress(false);
		historyList.onRefreshComplete();
	}

	private void setListener() {

		// Open Thread
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getApplicationContext(), ThreadActivity.class);
				// The first thread is at position 1 and position 0 does nothing; for example,
				// position 3 opens history entry 2.
				if (position > 0) {
					JSONObject thread;
					try {
						thread = history.getJSONObject(position-1);
						intent.putExtra("THREAD_ID", thread.getInt("id"));
						intent.putExtra("THREAD_BOARD", thread.getString("board"));
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					startActivity(intent);
				}
			}
		});

		// Set a listener to be invoked when the list should be refreshed.
		historyList.setMode(PullToRefreshBase.Mode.BOTH);
		historyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				direction = -1;
				// The load runs on this thread's looper after 200 ms, so loadHistory sees the
				// direction set just above.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						loadHistory(page - 1);
					}
				}, 200);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				direction = 1;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						loadHistory(page + 1);
					}
				}, 200);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.history, menu);
		history_go = menu.findItem(R.id.history_go);
		// Matches the first page loaded in onCreate; later loads update this title.
		history_go.setTitle("第1页");
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
			case R.id.history_go:
				showPager();
				break;
			case R.id.history_clear:
				clearHistory();
				break;
		}
		// Every selection is also passed to the superclass, including the two handled here.
		return super.onMenuItemSelected(featureId, item);
	}

	private void showPager(){
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.pager_dialog,
		                               (ViewGroup) findViewById(R.id.pager));
		// The title starts at the current page and is rewritten as the seek bar moves.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(String.format("跳转到第%d页", page))
			.setPositiveButton("跳转", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SeekBar pagerSeeker = (SeekBar) layout.findViewById(R.id.pager_seeker);
					showProgress(true);
					// Progress is zero-based, so progress 2 loads page 3; direction stays 0, so no
					// edge toast can appear.
					loadHistory(pagerSeeker.getProgress() + 1);
				}
			})
			.setNegativeButton("没事", null)
			.setView(layout).create();
		dialog.show();
		SeekBar pagerSeeker = (SeekBar) layout.findViewById(R.id.pager_seeker);
		// Range 0..count-1 maps onto pages 1..count; for example, with count 10 and page 4 the max
		// is 9 and the progress is 3.
		pagerSeeker.setMax(count - 1);
		pagerSeeker.setProgress(page - 1);
		pagerSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				dialog.setTitle(String.format("跳转到第%d页", progress + 1));
			}
		});
	}
	
	private void clearHistory(){
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("确定清空历史记录？")
		.setNegativeButton("没事", null)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showProgress(true);
				// Reloads page 1 right after clearing, so the list and page counters reflect the
				// cleared history.
				application.clearHistory();
				loadHistory(1);
			}
		}).show();
	}

}
