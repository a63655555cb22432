/*
 * Shows one thread as a paged list of articles. The first page comes from init(), and later pages
 * come from pulling the list down (previous page), pulling it up (next page) or the pager dialog.
 * Every page goes through loadArticleList(), which records the server's page numbers, caches the
 * raw response in pageCache and starts LoadThreadTask to build the list adapter off the UI thread.
 * Row taps, long presses and the context menu all index the current page's articles array with
 * position - 1. The options menu offers replying to the thread's first post, jumping to a page,
 * returning to the board and copying the thread's address.
 */
package com.beldetra.guiyou.byr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.Guiyou;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ArticleList;
import com.beldetra.guiyou.utils.ByrClient;
import com.beldetra.guiyou.utils.ThreadLoadAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadActivity extends ByrBaseActivity {
	private PullToRefreshListView articleList;
	/**
	 * Raw page responses keyed by the page number the server reports. A page is fetched over the
	 * network only once per activity instance.
	 */
	private SparseArray<JSONObject> pageCache;
	/**
	 * List position recorded by the long-click listener, so the context menu handler knows which
	 * row it was opened for.
	 */
	private int long_click_position;
	private ListView listview;
	private MenuItem thread_go;

	private int thread_id;
	/**
	 * Updated only from the server's page_current_count, not from the number that was requested.
	 */
	private int thread_page = 1;
	private int thread_page_count = 1;
	private String thread_board;
	private String thread_title;
	// -1 when paging backwards, 1 when paging forwards, 0 otherwise
	private int direction = 0;
	/**
	 * Articles of the page now shown. List position p maps to index p - 1.
	 */
	private JSONArray articles;
	/**
	 * subject holds the first post of the thread and is kept once it has been seen on some page.
	 */
	private JSONObject pagination, subject = null;
	private int articles_per_page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thread);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		progressView = findViewById(R.id.progress);
		articleList = (PullToRefreshListView) findViewById(R.id.articleList);
		contentView = articleList;
		listview = articleList.getRefreshableView();
		this.registerForContextMenu(listview);
		showProgress(true);

		Intent intent = getIntent();
		thread_id = intent.getIntExtra("THREAD_ID", -1);
		thread_board = intent.getStringExtra("THREAD_BOARD");
		// The preference is stored as a string, so it is parsed here. The default "10" gives ten
		// articles per page.
		articles_per_page = Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString(
						"articles_per_page", "10"));
		pageCache = new SparseArray<JSONObject>();
		init();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setListener();
	}

	private void setListener() {
		// BOTH enables pulling down at the top and pulling up at the bottom, which the two
		// callbacks below turn into previous-page and next-page loads.
		articleList.setMode(PullToRefreshBase.Mode.BOTH);

		articleList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						direction = -1;
						// On page 1 this asks for page 0. The server's reply reports its own page,
						// and loadArticleList() uses that page together with direction to notice
						// the start of the thread.
						loadThread(thread_page - 1);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						direction = 1;
						loadThread(thread_page + 1);
					}
				});

		articleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(getApplicationContext(),
						ArticleActivity.class);
				try {
					// Position 0 is not an article row, so the index is shifted down by one.
					intent.putExtra("ARTICLE", articles.getJSONObject(
							position - 1).toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		listview = articleList.getRefreshableView();
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				long_click_position = position;
				// Returning false leaves the long press unconsumed, so the registered context menu
				// still opens for this row.
				return false;
			}
		});
	}

	/**
	 * Central handler for any page response, whether fresh or cached. A response with "msg" is
	 * shown as a toast and ends the refresh and the progress view. Otherwise the page state is
	 * updated, the page is cached and the adapter is rebuilt.
	 */
	private void loadArticleList(JSONObject results) throws JSONException {
		if (results.has("msg")) {
			Toast.makeText(getApplicationContext(), results.getString("msg"),
					Toast.LENGTH_SHORT).show();
			articleList.onRefreshComplete();
			showProgress(false);
		} else {
			articles = results.getJSONArray("article");
			pagination = results.getJSONObject("pagination");

			int current = pagination.getInt("page_current_count");
			int count = pagination.getInt("page_all_count");
			// The server returns the clamped page when asked for one past either end. For example,
			// on page 3 of 3 a pull up requests page 4; the reply has current 3, count 3 and
			// thread_page 3 with direction 1, so the last-page toast is shown.
			if (current == count && current == thread_page && direction == 1)
				Toast.makeText(getApplicationContext(), "已到最后一页",
						Toast.LENGTH_SHORT).show();
			else if (current == 1 && current == thread_page && direction == -1)
				Toast.makeText(getApplicationContext(), "已到第一页",
						Toast.LENGTH_SHORT).show();
			// direction must be reset before any later load, or a jump through the pager could
			// trigger an end-of-thread toast.
			direction = 0;
			thread_page = current;
			thread_page_count = count;

			pageCache.put(thread_page, results);
			// Only the first article on a page can become the subject, and only when the server
			// flags it. Pages without it leave the earlier value in place.
			if (articles.getJSONObject(0).getBoolean("is_subject"))
				subject = articles.getJSONObject(0);

			// The menu may not be created yet when the first response arrives.
			// onCreateOptionsMenu() then sets the title to page 1 itself.
			if (thread_go != null)
				thread_go.setTitle(String.format("第%d页", thread_page));

			new LoadThreadTask(R.layout.article).execute(results);
		}
	}

	/**
	 * Loads page 1 and takes the thread title from it. The thread is recorded in the application's
	 * history only after the page parses. Any parse error or request failure closes the activity,
	 * because there is nothing to show.
	 */
	private void init() {
		ByrClient client = new ByrClient(this);

		client.getThread(thread_board, thread_id, articles_per_page, 1,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject results) {
						try {
							thread_title = results.getString("title");
							setTitle(thread_title);
							loadArticleList(results);

							Guiyou application = (Guiyou) getApplication();
							application.saveHistory(thread_title,
									thread_board, thread_id);
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(),
									e.toString(), Toast.LENGTH_SHORT).show();
							e.printStackTrace();
							finish();
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Toast.makeText(getApplicationContext(),
								"请求失败" + response, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
	}

	/**
	 * Serves a page from pageCache when possible and otherwise requests it. Either way the result
	 * ends in loadArticleList().
	 */
	private void loadThread(int page) {
		final JSONObject results = pageCache.get(page);
		if (results != null) {
			// A cached page is handled after a 200 ms delay instead of inline, so this call
			// returns before the list is refreshed and the refresh is completed.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						loadArticleList(results);
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), e.toString(),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}, 200);
		} else {
			ByrClient client = new ByrClient(this);
			client.getThread(thread_board, thread_id, articles_per_page, page,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject results) {
							try {
								loadArticleList(results);
							} catch (JSONException e) {
								Toast.makeText(getApplicationContext(),
										e.toString(), Toast.LENGTH_SHORT)
										.show();
								e.printStackTrace();
								articleList.onRefreshComplete();
								showProgress(false);
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							// A failed request must end the pull-to-refresh state and hide the
							// progress view here, because LoadThreadTask never runs to do it.
							PullToRefreshListView articleList = (PullToRefreshListView) findViewById(R.id.articleList);
							articleList.onRefreshComplete();
							showProgress(false);
							Toast.makeText(getApplicationContext(),
									"请求失败" + response, Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.thread, menu);
		thread_go = menu.findItem(R.id.thread_go);
		thread_go.setTitle("第1页");
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.thread_reply:
			showReply();
			break;
		case R.id.thread_go:
			showPager();
			break;
		case R.id.thread_return:
			showBoard();
			break;
		case R.id.thread_url_web:
			copyWebUrl();
			break;
		case R.id.thread_url_mobile:
			copyMobileUrl();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// All three items share id 0, so onContextItemSelected() tells them apart by their order
		// value.
		menu.add(0, 0, 1, "回复此楼");
		menu.add(0, 0, 2, "复制内容");
		menu.add(0, 0, 3, "查看作者");
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getOrder()) {
		case 1:
			showReply(long_click_position);
			break;
		case 2:
			copyContent(long_click_position);
			break;
		case 3:
			showUserProfile(long_click_position);
			break;
		}
		return true;
	}

	private void showReply(int position) {
		// Position 0 and positions past the current page have no article, so they are ignored.
		if (position < 1 || position > articles.length())
			return;

		try {
			JSONObject article = articles.getJSONObject(position - 1);

			Intent intent = new Intent(getApplicationContext(),
					ArticleReplyActivity.class);
			intent.putExtra("ARTICLE", article.toString());
			startActivity(intent);
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	private void showReply() {
		if (subject == null) {
			Toast.makeText(getApplicationContext(), "主帖不存在，无法回复",
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(getApplicationContext(),
					ArticleReplyActivity.class);
			intent.putExtra("ARTICLE", subject.toString());
			// QUOTE_TYPE 2 is passed only when replying to the thread as a whole, not when
			// replying to one floor.
			intent.putExtra("QUOTE_TYPE", 2);
			startActivity(intent);
		}
	}

	private boolean showBoard() {
		// byrboardmap maps a board name to its title. When no title is stored, the board is
		// fetched only to read its description for that title.
		SharedPreferences boardMap = getSharedPreferences("byrboardmap", MODE_PRIVATE);
		String thread_board_title = boardMap.getString(thread_board, "");
		if (thread_board_title.isEmpty()) {
			showProgress(true);
			ByrClient client = new ByrClient(this);
			client.getBoard(thread_board, 2, 1, 1,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject results) {
							try {
								String board_title = results
										.getString("description");
								Intent intent = new Intent(
										getApplicationContext(),
										BoardActivity.class);
								intent.putExtra("BOARD_NAME", thread_board);
								intent.putExtra("BOARD_TITLE", board_title);
								// CLEAR_TOP returns to an existing BoardActivity in the back stack
								// instead of stacking a new one on top.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} catch (JSONException e) {
								Toast.makeText(getApplicationContext(),
										e.toString(), Toast.LENGTH_SHORT)
										.show();
								e.printStackTrace();
							}
							showProgress(false);
						}

						@Override
						public void onFailure(Throwable e, String response) {
							Toast.makeText(getApplicationContext(),
									"请求失败" + response, Toast.LENGTH_SHORT)
									.show();
							showProgress(false);
						}

					});
		} else {
			Intent intent = new Intent(getApplicationContext(),
					BoardActivity.class);
			intent.putExtra("BOARD_NAME", thread_board);
			intent.putExtra("BOARD_TITLE", thread_board_title);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return true;
	}

	/**
	 * The SeekBar is zero-based: progress p means page p + 1. With 5 pages the max is 4, and on
	 * page 3 the progress starts at 2.
	 */
	private void showPager() {
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.pager_dialog,
				(ViewGroup) findViewById(R.id.pager));

		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
				String.format("跳转到第%d页", thread_page)).setPositiveButton(
				"跳转", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SeekBar pagerSeeker = (SeekBar) layout
								.findViewById(R.id.pager_seeker);
						showProgress(true);
						loadThread(pagerSeeker.getProgress() + 1);
					}
				}).setNegativeButton("没事", null).setView(layout).create();
		dialog.show();

		// The SeekBar is configured after show(), using the same inflated layout that the positive
		// button reads from.
		SeekBar pagerSeeker = (SeekBar) layout.findViewById(R.id.pager_seeker);
		pagerSeeker.setMax(thread_page_count - 1);
		pagerSeeker.setProgress(thread_page - 1);
		pagerSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				dialog.setTitle(String.format("跳转到第%d页", progress + 1));
			}
		});
	}

	private void copyContent(int position) {
		try {
			String content = articles.getJSONObject(position - 1).getString(
					"content");

			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(content);
			Toast.makeText(getApplicationContext(), "复制成功", Toast.LENGTH_SHORT)
					.show();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void copyWebUrl() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(String.format("http://bbs.byr.cn/#!article/%s/%d",
				thread_board, thread_id));
		Toast.makeText(getApplicationContext(), "复制成功", Toast.LENGTH_SHORT)
				.show();
	}

	private void copyMobileUrl() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(String.format("http://m.byr.cn/article/%s/%d",
				thread_board, thread_id));
		Toast.makeText(getApplicationContext(), "复制成功", Toast.LENGTH_SHORT)
				.show();
	}

	private void showUserProfile(int position) {
		JSONObject user;
		try {
			// An article without a user object makes getJSONObject throw, and that case is
			// reported as a missing user.
			user = articles.getJSONObject(position - 1).getJSONObject("user");
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(), "用户不存在",
					Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(getApplicationContext(), UserActivity.class);
		intent.putExtra("USER", user.toString());
		startActivity(intent);
	}

	/**
	 * Builds the ArticleList and ThreadLoadAdapter in the background, then installs the adapter
	 * and ends the progress and refresh state on the UI thread.
	 */
	public class LoadThreadTask extends
			AsyncTask<JSONObject, String, ThreadLoadAdapter> {
		private int layoutID;

		public LoadThreadTask(int id) {
			layoutID = id;
		}

		@Override
		protected ThreadLoadAdapter doInBackground(JSONObject... params) {
			JSONObject results = params[0];
			ArticleList articleList;
			try {
				articleList = new ArticleList(getApplicationContext(), results);
			} catch (JSONException e) {
				e.printStackTrace();
				publishProgress(e.toString());
				// Returning null here leaves onPostExecute to set a null adapter. The error text
				// reaches the user through onProgressUpdate.
				return null;
			}
			return new ThreadLoadAdapter(getApplicationContext(), articleList,
					layoutID);
		}

		@Override
		protected void onPostExecute(ThreadLoadAdapter mAdapter) {
			articleList.setAdapter(mAdapter);
			showProgress(false);
			articleList.onRefreshComplete();
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT)
					.show();
		}
	}
}
