/*
 * Shows one page of a board's thread list and lets the user move between pages. init fetches page
 * 1. Later pages come from pull gestures or the pager dialog through loadBoard, which reuses a
 * cached response when one exists. Every response, cached or fresh, passes through LoadBoardTask.
 * The task updates the shared page, title, post-permission and thread fields, caches the response
 * under its page number and builds the list adapter, which onPostExecute then installs. Item
 * clicks read the same threads array to open a thread.
 */
package com.beldetra.guiyou.byr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.SparseArray;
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
import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.Guiyou;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ByrClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardActivity extends ByrBaseActivity {

	/**
	 * Current page number as reported by the server, 1-based; pull gestures step relative to it.
	 */
	private int board_page = 1;
	/**
	 * Total page count from the last response; it sets the pager dialog's range.
	 */
	private int board_page_count = 1;
	/**
	 * Threads of the displayed page; list click positions index into it with an offset of one.
	 */
	private JSONArray threads;
	private JSONObject pagination;
	private PullToRefreshListView boardList;
	private MenuItem board_go;
	private String board_name;
	private String board_title;
	/**
	 * Stays false until a page has loaded, so composing before then shows the not-allowed toast.
	 */
	private boolean allowPost;
	private int threads_per_page;
	/**
	 * Responses keyed by page number; the shown code only adds entries, so revisited pages skip
	 * the network.
	 */
	private SparseArray<JSONObject> pageCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_board);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		progressView = findViewById(R.id.progress);
		boardList = (PullToRefreshListView) findViewById(R.id.boardList);
		contentView = boardList;

		Intent intent = getIntent();

		board_name = intent.getStringExtra("BOARD_NAME");
		board_title = intent.getStringExtra("BOARD_TITLE");

		setTitle(board_title);
		showProgress(true);

		threads_per_page = Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getString("threads_per_page", "20"));

		// Must exist before any response arrives, because LoadBoardTask writes every loaded page
		// into it.
		pageCache = new SparseArray<JSONObject>();

		init();

		Guiyou application = (Guiyou)getApplication();
		// Records this board as visited, using the title passed in the intent.
		application.saveMostVisited(board_title, board_name);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setListener();
	}

	private void setListener() {

		// BOTH turns on both gestures: pulling down loads the previous page and pulling up loads
		// the next.
		boardList.setMode(PullToRefreshBase.Mode.BOTH);
		boardList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						// Position 0 is skipped, and position p maps to threads index p - 1.
						if (position > 0) {
							Intent intent = new Intent(getApplicationContext(),
									ThreadActivity.class);
							try {
								JSONObject thread = threads
										.getJSONObject(position - 1);
								intent.putExtra("THREAD_ID",
										thread.getInt("id"));
                                intent.putExtra("THREAD_BOARD",
                                        thread.getString("board_name"));
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(),
										e.toString(), Toast.LENGTH_SHORT)
										.show();
								return;
							}
							startActivity(intent);
						}
					}
				});

		boardList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadBoard(board_page - 1);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadBoard(board_page + 1);
					}

				});

	}

	private void init() {

		// A failure on the first load closes the activity, since there is no page to show.
		new ByrClient(this).getBoard(board_name, threads_per_page, 1, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				new LoadBoardTask().execute(results);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(), "请求失败" + response,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		});

	}

	private void loadBoard(int page) {

		final JSONObject results = pageCache.get(page);

		// A cached page is replayed after 200 ms through the same task, so a cached page is
		// displayed the same way as a network load.
		if(results != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new LoadBoardTask().execute(results);
				}
			}, 200);
		} else {
			new ByrClient(this).getBoard(board_name, threads_per_page, page, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject results) {
					new LoadBoardTask().execute(results);
				}

				@Override
				public void onFailure(Throwable e, String response) {
					// Stops the refresh indicator and the pager's progress view, and leaves the
					// current page on screen.
					boardList.onRefreshComplete();
					showProgress(false);
					Toast.makeText(getApplicationContext(), "请求失败" + response,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.board, menu);
		board_go = menu.findItem(R.id.board_go);
		// The label starts at page 1 because the menu can be created before the first load;
		// onPostExecute updates it later.
		board_go.setTitle("第1页");
		return super.onCreateOptionsMenu(menu);
	}

	private void showPager() {

		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.pager_dialog,
				(ViewGroup) findViewById(R.id.pager));

		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(String.format("跳转到第%d页", board_page))
				.setPositiveButton("跳转", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SeekBar pagerSeeker = (SeekBar) layout
								.findViewById(R.id.pager_seeker);
						showProgress(true);
						// Adds one back to turn the zero-based seek position into a page number.
						loadBoard(pagerSeeker.getProgress() + 1);
					}
				}).setNegativeButton("没事", null).setView(layout).create();

		dialog.show();

		SeekBar pagerSeeker = (SeekBar) layout
				.findViewById(R.id.pager_seeker);
		// The seek bar is zero-based: 5 pages with page 3 current give max 4 and progress 2.
		pagerSeeker.setMax(board_page_count - 1);
		pagerSeeker.setProgress(board_page - 1);

		pagerSeeker
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// The dialog title follows the slider, showing the 1-based page the user
						// would jump to.
						dialog.setTitle(String.format("跳转到第%d页", progress + 1));
					}
				});

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.board_go:
			showPager();
			break;
		case R.id.board_compose:
			boardCompose();
			break;
		case R.id.board_url_web:
			copyWebUrl();
			break;
		case R.id.board_url_mobile:
			copyMobileUrl();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void boardCompose() {
		if(allowPost) {
			Intent intent = new Intent(getApplicationContext(), ArticlePostActivity.class);
			intent.putExtra("BOARD_NAME", board_name);
			intent.putExtra("BOARD_TITLE", board_title);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "该版面不可发文", Toast.LENGTH_SHORT).show();
		}
	}

	private void copyWebUrl() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Builds the board's web address from board_name and puts it on the clipboard.
		clipboard.setText(String.format("http://bbs.byr.cn/#!board/%s", board_name));
		Toast.makeText(getApplicationContext(), "复制成功", Toast.LENGTH_SHORT).show();
	}

	private void copyMobileUrl() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(String.format("http://m.byr.cn/board/%s", board_name));
		Toast.makeText(getApplicationContext(), "复制成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Parses a board response off the main thread, then updates the list on the main thread; it
	 * runs for both cached and fresh pages.
	 */
	class LoadBoardTask extends AsyncTask<JSONObject, String, SimpleAdapter> {

		@Override
		protected SimpleAdapter doInBackground(JSONObject... params) {

			JSONObject results = params[0];

			try {

				// A response without "msg" is a page of threads; with it, the message text is
				// shown as a toast and no adapter is built.
				if (!results.has("msg")) {
					threads = results.getJSONArray("article");
					pagination = results.getJSONObject("pagination");
					board_page = pagination.getInt("page_current_count");
					board_page_count = pagination.getInt("page_all_count");
					board_title = results.getString("description");
					// Saves the board description under the board name in private preferences, so
					// a name-to-title lookup is kept.
					SharedPreferences boardMap = getSharedPreferences("byrboardmap", MODE_PRIVATE);
					SharedPreferences.Editor boardEditor = boardMap.edit();
					boardEditor.putString(board_name, board_title);
					boardEditor.apply();
					allowPost = results.getBoolean("allow_post");

					// Cached under the page number the server reports, not the number that was
					// requested.
					pageCache.put(board_page, results);

					String[] mFrom = { "title", "user", "reply" };
					int[] mTo = { R.id.thread_title, R.id.thread_user,
							R.id.thread_reply };

					List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();

					for (int i = 0; i < threads.length(); ++i) {

						Map<String, Object> mMap = new HashMap<String, Object>();

						JSONObject thread = threads.getJSONObject(i);
						String title = thread.getString("title");
						String user;
						try {
							user = thread.getJSONObject("user").getString("id");
						} catch (JSONException e) {
							user = thread.getString("user");
						}
						int reply_count = thread.getInt("reply_count");
						// Shows reply_count minus one; a thread with reply_count 5 reads as 4
						// replies.
						String reply = String.format(Locale.CHINESE, "%d个回复",
								reply_count - 1);

						mMap.put("title", title);
						mMap.put("user", user);
						mMap.put("reply", reply);
						mList.add(mMap);
					}

					return new SimpleAdapter(getApplicationContext(), mList,
							R.layout.thread_item, mFrom, mTo);

				} else {
					publishProgress(results.getString("msg"));
				}

			} catch (JSONException e) {
				publishProgress(e.toString());
				e.printStackTrace();
			}

			// Reached only on a "msg" response or a parse error, so onPostExecute receives null.
			return null;

		}

		@Override
		protected void onPostExecute(SimpleAdapter mAdapter) {
			// The menu item is null until onCreateOptionsMenu has run, so a fast first load skips
			// the label update.
			if(board_go != null) {
				board_go.setTitle(String.format("第%d页", board_page));
			}
			setTitle(board_title);
			// A reply that is no page keeps the page shown.
			if (mAdapter != null) {
				boardList.setAdapter(mAdapter);
			}
			showProgress(false);
			boardList.onRefreshComplete();
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			// publishProgress delivers the error text here on the main thread, where showing a
			// toast is allowed.
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT)
					.show();
		}

	}

}
