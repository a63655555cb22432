/*
 * Shows a single article identified by the board and id given in the intent, and marks the
 * matching refer entry as read. onCreate binds the views, configures the shared ImageLoader with a
 * disk cache, then calls init, which fetches the article through ByrClient. When the request
 * succeeds, loadArticle fills the header, avatar, attachments and body. onPostCreate sends the
 * read mark using REFER_TYPE and REFER_INDEX. The menu opens a reply screen with the loaded
 * article JSON, or opens the whole thread by board and group id. onStop saves the scroll position
 * and onRestart restores it.
 */
package com.beldetra.guiyou.byr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.beldetra.guiyou.utils.ByrImageDownloader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferActivity extends ByrBaseActivity {
	ArticleContentView articleContentView;
	ArticleAttachmentView articleAttachmentView;
	TextView articleUserView, articleTitleView, articleBoardView, articleDatetimeView;
	ImageView articleUserImageView;
	private ImageLoader imageLoader;
	private Context context;
	private JSONObject article;
	/**
	 * article_thread_id is filled from "group_id" in loadArticle, so it is 0 until the article has
	 * loaded.
	 */
	private int article_id, article_thread_id;
	private String article_board;
	DisplayImageOptions options;
	/**
	 * These hold the ScrollView offsets saved in onStop so that onRestart can scroll back to them.
	 */
	public int scrollX = 0;
	public int scrollY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// showProgress switches between these inherited views, so they are bound before it is
		// first called.
		progressView = findViewById(R.id.progress);
		contentView = findViewById(R.id.content);
		
		showProgress(true);
		
		articleUserView = (TextView)findViewById(R.id.article_user);
		articleTitleView = (TextView)findViewById(R.id.article_title);
		articleBoardView = (TextView)findViewById(R.id.article_board);
		articleDatetimeView = (TextView)findViewById(R.id.article_datetime);
		articleUserImageView = (ImageView) findViewById(R.id.article_user_image);
		articleContentView = (ArticleContentView)findViewById(R.id.article_content);
		articleAttachmentView = (ArticleAttachmentView)findViewById(R.id.article_attachment_list);

		context = getApplicationContext();

		imageLoader = ImageLoader.getInstance();

		File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
		// Images are fetched through ByrImageDownloader and cached without a size limit in the
		// app's cache directory.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.imageDownloader(new ByrImageDownloader(getApplicationContext()))
			.discCache(new UnlimitedDiscCache(cacheDir))
			.build();
		imageLoader.init(configuration);
		
		// RGB_565 uses two bytes per pixel instead of four, and resetting the view before loading
		// clears any stale avatar.
		options = new DisplayImageOptions.Builder()
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.resetViewBeforeLoading(true)
			.build();

		Intent intent = getIntent();
		try {
			// A missing extra gives -1, which is passed on to the request unchanged.
			article_id = intent.getIntExtra("ARTICLE_ID", -1);
			article_board = intent.getStringExtra("ARTICLE_BOARD");

			init();
		} catch (JSONException e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			finish();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		Intent intent = getIntent();
		String type = intent.getStringExtra("REFER_TYPE");
		int index = intent.getIntExtra("REFER_INDEX", -1);
		
		ByrClient client = new ByrClient(this);
		// The handler is null, so the response to the read mark is ignored. Missing extras give a
		// null type and index -1.
		client.setReferRead(type, index, null);
	}

	private void init() throws JSONException {
		ByrClient client = new ByrClient(this);
		// The request is asynchronous, so the spinner stays visible until loadArticle finishes
		// inside the callback.
		client.getArticle(article_board, article_id, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				try {
					loadArticle(results);
					showProgress(false);
				}
				catch (JSONException e) {
					Toast.makeText(context, e.toString(),Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					finish();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				// A failed request closes the screen.
				Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	private void loadArticle(JSONObject results) throws JSONException {
		// A "msg" key is treated as an error from the server, and the screen shows it and closes.
		if (results.has("msg")) {
			Toast.makeText(getApplicationContext(), results.getString("msg"), Toast.LENGTH_SHORT).show();
			finish();
		}
		else {
			article = results;

			// A missing "group_id" throws, and onSuccess catches it and closes the screen.
			article_thread_id = article.getInt("group_id");

			String title = article.getString("title");
			String user;
			String user_image_url = "";
			
			// An object user is shown as "id(user_name)", for example "abc(Abc)". When the user is
			// not an object, the plain "user" string is used and no avatar URL is set.
			try {
				String user_id = article.getJSONObject("user").getString("id");
				String user_name = article.getJSONObject("user").getString("user_name");
				user = String.format("%s(%s)", user_id, user_name);
				user_image_url = article.getJSONObject("user").getString("face_url");
			}
			catch (JSONException e) {
				user = article.getString("user");
			}
			
			String board = article.getString("board_name");
			// post_time is in seconds and Date takes milliseconds, so 1000 seconds becomes
			// 1,000,000 ms.
			String datetime = new SimpleDateFormat("yyyy/LL/dd HH:mm:ss", Locale.CHINESE)
				.format(new Date(article.getLong("post_time") * 1000));

			if (user_image_url.isEmpty()) {
				imageLoader.displayImage("drawable://" + R.drawable.user_default_picture, articleUserImageView, options, null);
			}
			else {
				imageLoader.displayImage(user_image_url, articleUserImageView, options, null);					
			}

			// "attachment" is only read when "has_attachment" is true.
			if (article.getBoolean("has_attachment")) {
				JSONObject attachment = article.getJSONObject("attachment");
				articleAttachmentView.setAttachment(attachment, R.layout.article_attachment_item);
			}

			articleUserView.setText(user);
			articleTitleView.setText(title);
			articleBoardView.setText(board);
			articleDatetimeView.setText(datetime);
			articleContentView.setArticle(article);

			// The avatar listener is set only after article has been assigned, so showUserProfile
			// always has an article to read.
			articleUserImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showUserProfile();
				}
			});
		}
	}

	private void showUserProfile() {
		JSONObject user;

		try {
			// When the user is a plain string rather than an object, there is no profile to open.
			user = article.getJSONObject("user");
		}
		catch (JSONException e) {
			Toast.makeText(getApplicationContext(), "用户不存在", Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(getApplicationContext(), UserActivity.class);
		intent.putExtra("USER", user.toString());
		startActivity(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The offsets are saved every time the screen stops and are reused on the next onRestart.
		ScrollView scrollView = (ScrollView) this.findViewById(R.id.articleScroll);
		this.scrollX = scrollView.getScrollX();
		this.scrollY = scrollView.getScrollY();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		ScrollView scrollView = (ScrollView) this.findViewById(R.id.articleScroll);
		// Posting the scroll queues it behind pending layout work, so it runs against the laid-out
		// content.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(ReferActivity.this.scrollX, ReferActivity.this.scrollY);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.refer, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void showArticle() {
		// The reply screen receives the whole article JSON, so nothing opens before loadArticle
		// has run.
		if (article == null) {
			return;
		}
		Intent intent = new Intent(getApplicationContext(), ArticleReplyActivity.class);
		intent.putExtra("ARTICLE", article.toString());
		startActivity(intent);
	}
	
	private void showThread() {
		Intent intent = new Intent(getApplicationContext(), ThreadActivity.class);
		// Before the article loads, this sends thread id 0.
		intent.putExtra("THREAD_ID", article_thread_id);
		intent.putExtra("THREAD_BOARD", article_board);
		startActivity(intent);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refer_reply:
				showArticle();
				break;
			case R.id.refer_return:
				showThread();
				break;
			default:
				break;
		}
		// Every item is also passed on to the superclass, including the up button, which is not
		// handled here.
		return super.onMenuItemSelected(featureId, item);
	}
}
