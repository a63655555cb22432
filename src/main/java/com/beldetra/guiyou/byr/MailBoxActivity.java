/*
 * Lists the mails of one box as a pull-to-refresh list, fed one page of 20 at a time; the box is
 * chosen from the action bar's drop-down. Choosing a box clears the page cache and fetches page 1,
 * and pulling down or up asks for the page before or after mail_page. Every response, whether
 * fresh or cached, goes through LoadMailBoxTask. That task stores the page's mails, pagination and
 * page number in shared fields, caches the JSON and builds a new adapter. Tapping a row opens
 * MailActivity with the box and the mail's index.
 */
package com.beldetra.guiyou.byr;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ByrClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailBoxActivity extends ByrTopActivity implements
		ActionBar.OnNavigationListener {
	/**
	 * Server name of the current box; onNavigationItemSelected keeps it in step with the drop-down
	 * position.
	 */
	private String box = "inbox";

	private PullToRefreshListView mailList;
	private JSONArray mails;
	private JSONObject pagination;
	/**
	 * The page the list shows, taken from the server's pagination. The pull listeners step from
	 * it, so on page 3 pulling down loads page 2 and pulling up loads page 4.
	 */
	private int mail_page = 1;
	/**
	 * Holds the response JSON keyed by page number, for the current box only. switchBox empties it
	 * because the same page number refers to different mails in another box.
	 */
	private SparseArray<JSONObject> pageCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_box);

		progressView = findViewById(R.id.progress);
		mailList = (PullToRefreshListView) findViewById(R.id.mailBoxList);
		contentView = mailList;

		final ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
				getSupportActionBar().getThemedContext(), R.array.mail_boxes,
				R.layout.sherlock_spinner_item);
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(list, this);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		pageCache = new SparseArray<JSONObject>();

		// No request is made here; the first load starts when the list navigation reports a
		// selected box.
		showProgress(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setListener();
	}

	private void setListener() {
		// BOTH enables pulling from both the top and the bottom, which map to the previous and the
		// next page.
		mailList.setMode(PullToRefreshBase.Mode.BOTH);
		mailList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadMailBox(mail_page - 1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadMailBox(mail_page + 1);
			}

		});

		mailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					final int position, long id) {
				Intent intent = new Intent(getApplicationContext(),
						MailActivity.class);
				try {
					// Row 0 is the pull-to-refresh header
					final JSONObject mail = mails.getJSONObject(position - 1);
					intent.putExtra("BOX", box);
					// MailActivity addresses the mail by the server's index, not by its position
					// in the list.
					intent.putExtra("INDEX", mail.getInt("index"));

					String user;
					try {
						// "user" may be an object carrying an id or a plain string; the catch
						// reads the plain-string form.
						user = mail.getJSONObject("user")
								.getString("id");
					} catch (JSONException e) {
						user = mail.getString("user");
					}
					// The row's texts are rewritten as plain strings before the mail opens, which
					// replaces the bold unread rendering the adapter gave them.
					String title = mail.getString("title");
					// post_time is in seconds and Date expects milliseconds, so a post_time of
					// 1,000 becomes 1,000,000 ms.
					String datetime = (new SimpleDateFormat(
							"yyyy/LL/dd HH:mm:ss", Locale.CHINESE)).format(new Date(
							mail.getLong("post_time") * 1000));

					((TextView) view.findViewById(R.id.mail_box_item_user))
							.setText(user);
					((TextView) view.findViewById(R.id.mail_box_item_title))
							.setText(title);
					((TextView) view
							.findViewById(R.id.mail_box_item_datetime))
							.setText(datetime);

					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	private void loadMailBox(int page) {
		// A cached page is replayed 200 ms later through the Handler rather than inline, so the
		// task starts after the refresh callback has returned.
		final JSONObject results = pageCache.get(page);
		if (results != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new LoadMailBoxTask().execute(results);
				}
			}, 200);
		} else {
			ByrClient client = new ByrClient(this);
			final String requested = box;
			// The request asks for 20 mails of the given page. The failure path must also call
			// onRefreshComplete, or the list's refresh indicator would stay visible.
			client.getMailBox(box, 20, page, new JsonHttpResponseHandler() {
	
				@Override
				public void onSuccess(JSONObject results) {
					// A page of a box left since is neither shown nor cached.
					if (requested.equals(box)) {
						new LoadMailBoxTask().execute(results);
					}
				}
	
				@Override
				public void onFailure(Throwable e, String response) {
					mailList.onRefreshComplete();
					showProgress(false);
					Toast.makeText(getApplicationContext(),
							"请求失败" + response, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	class LoadMailBoxTask extends AsyncTask<JSONObject, String, SimpleAdapter> {

		@Override
		protected SimpleAdapter doInBackground(JSONObject... params) {
			JSONObject results = params[0];
			final String[] mFrom = new String[] { "title", "user", "datetime" };
			final int[] mTo = new int[] { R.id.mail_box_item_title,
					R.id.mail_box_item_user, R.id.mail_box_item_datetime };

			final SimpleAdapter adapter;
			final List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();

			try {
				// doInBackground runs off the UI thread, so toasts are routed through
				// publishProgress. A "msg" response returns null, and onPostExecute then keeps the
				// mails shown.
				if (results.has("msg")) {
					publishProgress(results.getString("msg"));
					return null;
				}

				// These fields are written on the task's worker thread and read later by the click
				// and refresh listeners on the UI thread.
				mails = results.getJSONArray("mail");
				pagination = results.getJSONObject("pagination");
				// The page number comes from the response, not from the request, and the cache is
				// keyed by it.
				mail_page = pagination.getInt("page_current_count");
				pageCache.put(mail_page, results);

				for (int i = 0; i < mails.length(); i++) {
					final JSONObject mail = mails.getJSONObject(i);
					final Map<String, Object> mMap = new HashMap<String, Object>();

					String user;
					try {
						user = mail.getJSONObject("user").getString("id");
					} catch (JSONException e) {
						user = mail.getString("user");
					}
					String title = mail.getString("title");
					String datetime = (new SimpleDateFormat("yyyy/LL/dd HH:mm:ss",
							Locale.CHINESE)).format(new Date(mail
							.getLong("post_time") * 1000));

					// Values are HTML-escaped and unread ones wrapped in bold. For example, a title
					// "a<b" becomes "<b>a&lt;b</b>", so the binder shows it in bold with the angle
					// bracket kept as text.
					if (mail.getBoolean("is_read")) {
						mMap.put("title", TextUtils.htmlEncode(title));
						mMap.put("user", TextUtils.htmlEncode(user));
						mMap.put("datetime", TextUtils.htmlEncode(datetime));
					} else {
						mMap.put("title",
								String.format("<b>%s</b>",
										TextUtils.htmlEncode(title)));
						mMap.put("user",
								String.format("<b>%s</b>",
										TextUtils.htmlEncode(user)));
						mMap.put("datetime",
								String.format("<b>%s</b>",
										TextUtils.htmlEncode(datetime)));
					}

					mList.add(mMap);
				}
				
				adapter = new SimpleAdapter(getApplicationContext(), mList,
						R.layout.mail_box_item, mFrom, mTo);

				// The binder renders every bound value with Html.fromHtml and returns true, so
				// SimpleAdapter's default text binding never runs.
				adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Object data,
							String textRepresentation) {
						((TextView) view).setText(Html.fromHtml(data.toString(),
								null, null));
						return true;
					}
				});
				return adapter;
			} catch (JSONException e) {
				publishProgress(e.toString());
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(SimpleAdapter mAdapter) {
			// This runs on the UI thread. Even when the adapter is null, the refresh and the
			// progress view are still ended.
			if (mAdapter != null) {
				mailList.setAdapter(mAdapter);
			}
			showProgress(false);
			mailList.onRefreshComplete();
		}
		
		@Override
		protected void onProgressUpdate(String... msg) {
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT).show();
		}

	}

	private void switchBox() {
		showProgress(true);
		pageCache.clear();

		ByrClient client = new ByrClient(this);
		final String requested = box;
		// Switching boxes always starts from page 1 of the new box.
		client.getMailBox(box, 20, 1, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject results) {
				if (requested.equals(box)) {
					new LoadMailBoxTask().execute(results);
				}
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
		getSupportMenuInflater().inflate(R.menu.mailbox, menu);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mail_compose:
			Intent intent = new Intent(getApplicationContext(),
					MailSendActivity.class);
			startActivity(intent);
			break;
		default:
			// Unhandled items go to the superclass, and handled ones return true.
			return super.onMenuItemSelected(featureId, item);
		}

		return true;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Positions follow the order of the mail_boxes array. Any other position leaves box
		// unchanged and loads nothing.
		switch (itemPosition) {
		case 0:
			box = "inbox";
			switchBox();
			break;
		case 1:
			box = "outbox";
			switchBox();
			break;
		case 2:
			box = "deleted";
			switchBox();
			break;
		}

		return true;
	}
}
