/*
 * Shows one mail from a mailbox. The mail is identified by the box name and index that the
 * launching intent passes. onCreate wires the views and the image loader, then init requests the
 * mail through ByrClient and fills the views when the JSON arrives. init also keeps the raw
 * response in mail_results, which the reply menu item and the avatar click pass on to other
 * screens. Deleting goes through a confirmation dialog before the request is sent, and the scroll
 * position is saved in onStop and restored in onRestart.
 */
package com.beldetra.guiyou.byr;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.beldetra.guiyou.utils.ByrClient;
import com.beldetra.guiyou.utils.Mail;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MailActivity extends ByrBaseActivity {
	private Mail mail;
	TextView mailUserView;
	TextView mailTitleView;
	TextView mailDatetimeView;
	ImageView mailUserImageView;
	TextView mailContentView;
	
	private JSONObject mail_results;

	private String box;
	private int index;
	
	private ImageLoader imageLoader;
	DisplayImageOptions options;

	/**
	 * Scroll offsets are saved in onStop and reapplied in onRestart, so coming back from another
	 * screen keeps the reader's place in a long mail.
	 */
	public int scrollX = 0;
	public int scrollY = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		progressView = findViewById(R.id.progress);
		contentView = findViewById(R.id.content);

		// The content stays hidden behind the progress view until init's success callback fills
		// it.
		showProgress(true);

		mailUserView = (TextView) findViewById(R.id.mail_user);
		mailTitleView = (TextView) findViewById(R.id.mail_title);
		mailDatetimeView = (TextView) findViewById(R.id.mail_datetime);
		mailUserImageView = (ImageView) findViewById(R.id.mail_user_image);
		mailContentView = (TextView) findViewById(R.id.mail_content);

		final Intent intent = getIntent();
		box = intent.getStringExtra("BOX");
		// The index defaults to 0 when the extra is absent; together with box it addresses the
		// mail for both the fetch and the delete request.
		index = intent.getIntExtra("INDEX", 0);
		
		File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());

		imageLoader = ImageLoader.getInstance();
		// The shared ImageLoader singleton is configured here, with an unlimited disc cache in the
		// app's cache directory, before any displayImage call.
		imageLoader.init(new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.discCache(new UnlimitedDiscCache(cacheDir)).build());
		
		// RGB_565 stores 2 bytes per pixel instead of 4, which halves the avatar's memory.
		// resetViewBeforeLoading clears the previous image while the new one loads.
		options = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.build();

		init();
	}
	
	private void init() {
		ByrClient client = new ByrClient(this);
		
		client.getMail(box, index, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				mail_results = results;
				// A "msg" key means the server sent a message instead of a mail, so that message
				// is shown and the screen closes without filling any view.
				if (results.has("msg")) {
					try {
						String msg = results.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "请求失败 " + e.toString(), Toast.LENGTH_SHORT).show();
					}
					finish();
					return;
				}

				try {
					// Mail parsing throws JSONException on bad input; the screen then closes
					// rather than showing partial data.
					mail = new Mail(results, getApplicationContext());
				} catch (JSONException e){
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				mailUserView.setText(mail.fmt_user);
				mailTitleView.setText(mail.title);
				mailDatetimeView.setText(mail.fmt_datetime);
				mailContentView.setText(mail.fmt_content);
				
				if (mail.user_image_url.isEmpty()) {
					imageLoader.displayImage("drawable://" + R.drawable.user_default_picture, mailUserImageView, options, null);
				} else {
					imageLoader.displayImage(mail.user_image_url, mailUserImageView, options, null);
				}
				
				mailUserImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showUserProfile();
					}
					
				});
				
				showProgress(false);
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(),
						"请求失败" + response, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
	
	private void showUserProfile() {
		JSONObject user;
		try {
			// getJSONObject throws when "user" is absent or is not an object; that case is
			// reported as a missing user, and the profile does not open.
			user = mail_results.getJSONObject("user");
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(), "用户不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this.getApplicationContext(), UserActivity.class);
		intent.putExtra("USER", user.toString());
		startActivity(intent);
	}
	
	private void showDeleteConfirm() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定删除信件？")
				.setNegativeButton("没事", null)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								deleteMail();
							}
						}).show();
	}
	
	private void deleteMail() {
		showProgress(true);
		ByrClient client = new ByrClient(this);
		
		client.deleteMail(box, index, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject results) {
				// As in init, a "msg" key signals a refusal: the toast shows the message and the
				// mail stays open. Only the other branch closes the screen.
				if (results.has("msg")) {
					try {
						String msg = results.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "请求失败 " + e.toString(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
					finish();
				}
				showProgress(false);
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(), "请求失败 " + e.toString(), Toast.LENGTH_SHORT).show();
				showProgress(false);
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();

		final ScrollView scrollView = (ScrollView) findViewById(R.id.mailScroll);
		scrollX = scrollView.getScrollX();
		scrollY = scrollView.getScrollY();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		final ScrollView scrollView = (ScrollView) findViewById(R.id.mailScroll);
		// Posting defers the scroll until the view has been laid out again, because scrolling
		// before layout would have no content height to move within.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(scrollX, scrollY);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.mail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mail_reply:
			// There is nothing to reply to until the mail has loaded.
			if (mail_results == null) {
				break;
			}
			Intent intent = new Intent(this.getApplicationContext(), MailReplyActivity.class);
			// The reply screen receives the whole mail JSON captured by init, together with the
			// current box.
			intent.putExtra("MAIL", mail_results.toString());
			intent.putExtra("BOX", box);
			startActivity(intent);
			break;
		case R.id.mail_discard:
			showDeleteConfirm();
			break;
		}
		
		// Items handled above still fall through to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}

}
