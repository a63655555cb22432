/*
 * Displays one forum article passed as a JSON string in the "ARTICLE" intent extra. It shows the
 * author, title, board, post time, avatar, body and any attachment. The shared article object
 * feeds every action: reply, copy, edit and delete. Edit and delete are added to the menu only
 * when the article's is_admin flag is true. Delete asks for confirmation first, then calls
 * ByrClient, and closes the activity on success. The ScrollView offset is saved in onStop and
 * restored in onRestart.
 */
package com.beldetra.guiyou.byr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ArticleAttachmentView;
import com.beldetra.guiyou.utils.ArticleContentView;
import com.beldetra.guiyou.utils.ByrClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleActivity extends ByrBaseActivity {
	/**
	 * The application context, used for toasts once onCreate has set it.
	 */
	private Context context;

	/**
	 * Parsed once in onCreate. Every later action, including those in other activities, reads from
	 * or forwards this object.
	 */
	private JSONObject article;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	TextView articleUserView, articleTitleView, articleBoardView,
			articleDatetimeView;
	ImageView articleUserImageView;
	ArticleContentView articleContentView;
	ArticleAttachmentView articleAttachmentView;

	/**
	 * Scroll offset captured when the activity stops, so it can be reapplied when it restarts.
	 */
	public int scrollX = 0, scrollY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// initialize views
		progressView = findViewById(R.id.progress);
		contentView = findViewById(R.id.content);
		articleUserView = (TextView) findViewById(R.id.article_user);
		articleTitleView = (TextView) findViewById(R.id.article_title);
		articleBoardView = (TextView) findViewById(R.id.article_board);
		articleDatetimeView = (TextView) findViewById(R.id.article_datetime);
		articleUserImageView = (ImageView) findViewById(R.id.article_user_image);
		articleContentView = (ArticleContentView) findViewById(R.id.article_content);
		articleAttachmentView = (ArticleAttachmentView) findViewById(R.id.article_attachment_list);

		// ---configure universal image loader---
		context = getApplicationContext();
		// Images are cached on disc without a size limit in the app's cache directory.
		File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
		ImageLoaderConfiguration imgConf = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).discCache(new UnlimitedDiscCache(
				cacheDir)).build();
		ImageLoader.getInstance().init(imgConf);
		imageLoader = ImageLoader.getInstance();
		// RGB_565 stores 2 bytes per pixel instead of the 4 that ARGB_8888 uses.
		// resetViewBeforeLoading clears the old image before the new one loads.
		options = new DisplayImageOptions.Builder().cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.build();

		// get intent
		Intent intent = getIntent();
		try {
			article = new JSONObject(intent.getStringExtra("ARTICLE"));
			// init runs inside this try, so a missing required field closes the activity with a
			// toast. Such fields include title, board_name, post_time and has_attachment.
			init();
		} catch (JSONException e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			finish();
		}
	}

	private void init() throws JSONException {
		String user, board, title;
		// Long arithmetic below keeps the seconds-to-milliseconds multiply from overflowing int.
		Long posttime;
		String datetime, user_image_url = "";
		boolean has_attachment;

		// get elements from article
		title = article.getString("title");
		try {
			// user given as an object
			String userid = article.getJSONObject("user").getString("id");
			String username = article.getJSONObject("user")
					.getString("user_name");
			user = String.format("%s(%s)", userid, username);
			// When the user arrives as a plain string, this is never reached, so user_image_url
			// stays empty and the default picture is used.
			user_image_url = article.getJSONObject("user").getString("face_url");
		} catch (JSONException e) {
			// user given as a plain string
			user = article.getString("user");
		}

		board = article.getString("board_name");
		posttime = article.getLong("post_time");
		// post_time is in seconds, and Date takes milliseconds, hence the factor 1000. "LL"
		// formats the month as a number.
		datetime = new SimpleDateFormat("yyyy/LL/dd HH:mm:ss", Locale.CHINESE)
				.format(new Date(posttime * 1000));

		// load user image
		if (user_image_url.isEmpty()) {
			// no user image, show the bundled default one
			imageLoader.displayImage("drawable://" + R.drawable.user_default_picture,
					articleUserImageView, options, null);
		} else {
			imageLoader.displayImage(user_image_url, articleUserImageView,
					options, null);
		}
		// The avatar opens the profile. That only works when "user" is a JSON object, as checked
		// in showUserProfile.
		articleUserImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUserProfile();
			}
		});

		articleUserView.setText(user);
		articleTitleView.setText(title);
		articleBoardView.setText(board);
		articleDatetimeView.setText(datetime);
		articleContentView.setArticle(article);

		// display attachment if any
		has_attachment = article.getBoolean("has_attachment");
		// The attachment object is read only when the flag is true, so articles without one need
		// no "attachment" key.
		if (has_attachment) {
			JSONObject attachment = article.getJSONObject("attachment");
			articleAttachmentView.setAttachment(attachment,
					R.layout.article_attachment_item);
		}
	}

	private void showUserProfile() {
		JSONObject user;
		try {
			// A user given as a plain string has no profile object. In that case a toast is shown
			// instead of opening UserActivity.
			user = article.getJSONObject("user");
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(), "用户不存在",
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(getApplicationContext(), UserActivity.class);
		// The user object travels as a JSON string under "USER".
		intent.putExtra("USER", user.toString());
		startActivity(intent);
	}

	// remember the scroll position and restore it on restart
	@Override
	protected void onStop() {
		super.onStop();
		ScrollView scrollView = (ScrollView) findViewById(R.id.articleScroll);
		scrollX = scrollView.getScrollX();
		scrollY = scrollView.getScrollY();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		final ScrollView scrollView = (ScrollView) findViewById(R.id.articleScroll);
		// Posting the scroll queues it on the view's message queue, so it runs after pending
		// layout instead of against an unmeasured view.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(scrollX, scrollY);
			}
		});
	}

	// edit form
	private void showEditForm() {
		Intent intent = new Intent(getApplicationContext(),
				ArticleEditActivity.class);
		// ArticleEditActivity parses this string back and reads board_name, id, title and content
		// from it.
		intent.putExtra("ARTICLE", article.toString());
		startActivity(intent);
	}

	// delete the article and close this activity
	private void deleteArticle() {
		// Every path that does not finish the activity hides the progress again, so the user can
		// retry.
		showProgress(true);

		String board_name;
		int article_id;
		try {
			board_name = article.getString("board_name");
			article_id = article.getInt("id");
		} catch (JSONException e2) {
			Toast.makeText(getApplicationContext(), e2.toString(),
					Toast.LENGTH_SHORT).show();
			e2.printStackTrace();
			showProgress(false);
			return;
		}

		ByrClient client = new ByrClient(getApplicationContext());
		client.deleteArticle(board_name, article_id, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				Toast.makeText(getApplicationContext(), "删除成功",
						Toast.LENGTH_SHORT).show();
				// Closes this activity once the article is gone.
				finish();
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(), "删除失败",
						Toast.LENGTH_SHORT).show();
				showProgress(false);
			}
		});
	}

	// show warning confirmation
	private void showDeleteConfirm() {
		// The negative button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("当前文章将被删除，确定删除？")
				.setNegativeButton("没事", null)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteArticle();
							}
						}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.article, menu);

		try {
			// A missing is_admin key lands in the catch below, which leaves only the inflated menu
			// items.
			boolean is_admin = article.getBoolean("is_admin");
			if (is_admin) {
				menu.add("Edit")
						.setIcon(R.drawable.ic_edit)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(
											MenuItem item) {
										showEditForm();
										// Returning false lets the selection reach
										// onMenuItemSelected. These items carry no id, so its
										// switch matches neither case.
										return false;
									}
								}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add("Delete")
						.setIcon(R.drawable.ic_discard)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(
											MenuItem item) {
										showDeleteConfirm();
										return false;
									}
								}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Reply hands the whole article over as JSON.
		case R.id.article_reply:
			Intent intent = new Intent(getApplicationContext(),
					ArticleReplyActivity.class);
			intent.putExtra("ARTICLE", article.toString());
			startActivity(intent);
			break;
		case R.id.article_copy:
			copyContent();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@SuppressWarnings("deprecation")
	private void copyContent() {
		try {
			String content = article.getString("content");
			// Uses the older android.text ClipboardManager, which the deprecation suppression
			// above covers. The raw "content" field is copied, not the rendered text.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(content);
			Toast.makeText(getApplicationContext(), "复制成功",
					Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_SHORT).show();
		}
	}
}
