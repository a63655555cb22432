/*
 * Lists mention or reply items, chosen by the "TYPE" extra ("at" or "reply"), one server page at a
 * time, and opens ReferActivity for a tapped item. Every page response goes through
 * LoadreferListTask, whether ByrClient fetched it or it is replayed from pageCache. The task
 * records the returned page number in cur_page, keeps the item array in refers for the click
 * handler, caches the response and builds the row adapter. Pulling down asks for cur_page - 1 and
 * pulling up for cur_page + 1. The menu's read action calls setReferRead and then reloads through
 * loadReferList.
 */
package com.beldetra.guiyou.byr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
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

public class ReferListActivity extends ByrTopActivity {

	private PullToRefreshListView referList;

	/**
	 * Raw page responses keyed by the page number the server reported, so going back to a page
	 * skips the network; entries are only added or replaced, never removed.
	 */
	private SparseArray<JSONObject> pageCache;

	private JSONObject pagination;

	private String refer_type;

	/**
	 * Items of the page last parsed; a row position minus one (for the header) indexes into it.
	 */
	private JSONArray refers;

	/**
	 * Page number taken from the last parsed response's pagination, not from the page number that
	 * was requested.
	 */
	int cur_page;

	/**
	 * Page size sent with every request, read from the "threads_per_page" preference as a string;
	 * a non-numeric stored value makes parseInt throw in onCreate.
	 */
	int refers_per_page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refer_list);

		progressView = findViewById(R.id.progress);
		referList = (PullToRefreshListView) findViewById(R.id.referList);
		contentView = referList;
		showProgress(true);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		refers_per_page = Integer.parseInt(sp.getString("threads_per_page",
				"20"));

		pageCache = new SparseArray<JSONObject>();
		refer_type = getIntent().getStringExtra("TYPE");
		// Only the two known types get a title; any other value calls finish() on the activity.
		if (refer_type.equalsIgnoreCase("at"))
			setTitle(getString(R.string.title_activity_mention_list));
		else if (refer_type.equalsIgnoreCase("reply"))
			setTitle(getString(R.string.title_activity_reply_list));
		else
			this.finish();
		init();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setListener();
	}

	private void setListener() {
		// BOTH enables pull-down and pull-up, which map to the two callbacks of OnRefreshListener2
		// below.
		referList.setMode(PullToRefreshBase.Mode.BOTH);
		referList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long id) {
						// position 0 is the pull-to-refresh header
						if (position > 0) {
							Intent intent = new Intent(
									getApplicationContext(), ReferActivity.class);
							JSONObject refer;
							try {
								// The item comes from refers, so it matches the tapped row only
								// while the adapter on screen was built from that same array.
								refer = refers.getJSONObject(position - 1);
								intent.putExtra("ARTICLE_ID",
										refer.getInt("id"));
								intent.putExtra("ARTICLE_BOARD",
										refer.getString("board_name"));
								intent.putExtra("REFER_TYPE", refer_type);
								intent.putExtra("REFER_INDEX",
										refer.getInt("index"));
								String title = refer.getString("title");
								String user;
								try {
									// The user field may be an object carrying an id or a bare
									// string; the object form is tried first, and the string is
									// read when that throws.
									user = refer.getJSONObject("user").getString("id");
								} catch (JSONException e) {
									user = refer.getString("user");
								}
								// Setting the three row views to plain strings drops the bold
								// markup the adapter rendered, so the tapped row loses its unread
								// styling without a reload.
								String board = refer.getString("board_name");
								((TextView)view.findViewById(R.id.refer_item_title)).setText(title);
								((TextView)view.findViewById(R.id.refer_item_user)).setText(user);
								((TextView)view.findViewById(R.id.refer_item_board)).setText(board);
								startActivity(intent);
							} catch (JSONException e) {
								// A missing field or index is shown as a toast, and no activity is
								// started.
								e.printStackTrace();
								Toast.makeText(getApplicationContext(),
										e.toString(), Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				});
		referList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Example: with cur_page 3, pulling down requests page 2 and pulling up
						// requests page 4; either is served from pageCache if that page number was
						// stored before.
						loadReferList(cur_page - 1);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadReferList(cur_page + 1);
					}
				});
	}

	private void init() {
		// The first load always fetches page 1 from the network; on failure it hides the progress
		// view, while later loads end the pull-to-refresh state instead.
		new ByrClient(this).getReferList(refer_type, refers_per_page, 1,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject results) {
						new LoadreferListTask().execute(results);
					}

					@Override
					public void onFailure(Throwable e, String response) {
						showProgress(false);
						Toast.makeText(getApplicationContext(),
								"请求失败" + response, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void loadReferList(final int page) {
		// A cached response is replayed after 200 ms on a Handler bound to the calling thread,
		// with no request; the task then stores it again under the same page.
		final JSONObject results = pageCache.get(page);
		if (results != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new LoadreferListTask().execute(results);
				}
			}, 200);
		} else {
			// On a cache miss the page is fetched; only a successful parse adds it to pageCache,
			// so a failed page is requested again on the next pull.
			new ByrClient(this).getReferList(refer_type, refers_per_page, page,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject results) {
							new LoadreferListTask().execute(results);
						}

						@Override
						public void onFailure(Throwable e, String response) {
							referList.onRefreshComplete();
							Toast.makeText(getApplicationContext(),
									"请求失败" + response, Toast.LENGTH_SHORT)
									.show();
						}
					});
		}
	}

	private void setRead() {
		showProgress(true);
		// On success this calls loadReferList(-1), which goes to the network unless a page
		// numbered -1 was stored in pageCache.
		new ByrClient(this).setReferRead(refer_type, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject results) {
				loadReferList(-1);
			}
			@Override
			public void onFailure(Throwable e, String response) {
				referList.onRefreshComplete();
				showProgress(false);
				Toast.makeText(getApplicationContext(), "请求失败" + response,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.refer_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the read item is handled here; every selection, handled or not, is still passed on
		// to the superclass.
		switch (item.getItemId()) {
		case R.id.refer_setread:
			setRead();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Parses one page response off the main thread and returns the adapter. It returns null when
	 * the response has a "msg" field or a field is missing; that text reaches the user through
	 * publishProgress, whose callback toasts on the main thread.
	 */
	class LoadreferListTask extends AsyncTask<JSONObject, String, SimpleAdapter> {
		@Override
		protected SimpleAdapter doInBackground(JSONObject... params) {
			JSONObject results = params[0];
			try {
				if (!results.has("msg")) {
					// refers, pagination and cur_page are written here on the worker thread and
					// read by the click and refresh listeners on the main thread.
					refers = results.getJSONArray("article");
					pagination = results.getJSONObject("pagination");
					// pageCache is keyed by this server value, so a request for page 5 whose
					// response reports page 4 is stored and tracked as page 4.
					cur_page = pagination.getInt("page_current_count");
					pageCache.put(cur_page, results);
					String mFrom[] = { "title", "user", "board" };
					int mTo[] = { R.id.refer_item_title, R.id.refer_item_user,
							R.id.refer_item_board };
					List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < refers.length(); ++i) {
						Map<String, Object> mMap = new HashMap<String, Object>();
						JSONObject refer = refers.getJSONObject(i);
						String title = refer.getString("title");
						String user;
						try {
							user = refer.getJSONObject("user").getString("id");
						} catch (JSONException e) {
							user = refer.getString("user");
						}
						String board = refer.getString("board_name");
						// Items are escaped, and unread ones then bolded, so the binder's
						// Html.fromHtml shows markup only from this code, not from titles.
						if (refer.getBoolean("is_read")) {
							mMap.put("title", TextUtils.htmlEncode(title));
							mMap.put("user", TextUtils.htmlEncode(user));
							mMap.put("board", TextUtils.htmlEncode(board));
						} else {
							mMap.put("title", String.format("<b>%s</b>", TextUtils.htmlEncode(title)));
							mMap.put("user", String.format("<b>%s</b>", TextUtils.htmlEncode(user)));
							mMap.put("board", String.format("<b>%s</b>", TextUtils.htmlEncode(board)));
						}
						mList.add(mMap);
					}
					SimpleAdapter adapter = new SimpleAdapter(
							getApplicationContext(), mList,
							R.layout.refer_list_item, mFrom, mTo);
					// The binder treats each view in mTo as a TextView and renders the stored
					// string as HTML, returning true so SimpleAdapter does no binding of its own.
					adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Object data,
								String textRepresentation) {
							((TextView) view).setText(Html.fromHtml(
									data.toString(), null, null));
							return true;
						}
					});
					return adapter;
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
			// A null adapter from a failed parse is set as well, which empties the list; the
			// progress view and the refresh state are reset in every case.
			referList.setAdapter(mAdapter);
			showProgress(false);
			referList.onRefreshComplete();
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT)
					.show();
		}
	}
}
