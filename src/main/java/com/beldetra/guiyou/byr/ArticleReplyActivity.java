/*
 * Builds a reply to an existing article. onCreate reads the article JSON from the launching
 * intent, works out the reply title and the id of the post being answered, and fills the content
 * field with a quoted excerpt shaped by the quote mode. attemptPost checks the edited text, may
 * append a client signature, and passes it to postArticle. postArticle sends the text as a reply
 * to re_id and closes the screen only when the server response carries no "msg" field.
 */
package com.beldetra.guiyou.byr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ByrClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleReplyActivity extends ArticleEditBaseActivity {

	private JSONObject article;
	private String article_title;
	/**
	 * Id of the article being answered, sent to the server as the reply target.
	 */
	private int re_id;
	private boolean display_client_name;
	/**
	 * Quote mode: 0 keeps at most three unquoted lines and then a dotted marker, any other value
	 * except 2 keeps every line up to the signature separator, and 2 leaves the content empty.
	 */
	private int quote_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		display_client_name = settings.getBoolean("display_client_name", true);
		// The preference is stored as a string, so it is parsed here; a non-numeric value throws
		// NumberFormatException.
		quote_type = Integer.parseInt(settings.getString("quote_type", "0"));

		if(intent.hasExtra("QUOTE_TYPE")) {
			// An explicit intent extra overrides the saved preference for this reply only.
			quote_type = intent.getIntExtra("QUOTE_TYPE", 0);
		}

		try {
			article = new JSONObject(intent.getStringExtra("ARTICLE"));
			board_name = article.getString("board_name");
			String content = article.getString("content");
			String user;
			// The user field may be an object holding an id or a plain string; the fallback reads
			// the plain form.
			try {
				user = article.getJSONObject("user").getString("id");
			} catch (JSONException e) {
				user = article.getString("user");
			}
			re_id = article.getInt("id");

			// Only a thread's first post gets the "Re: " prefix; otherwise the title is used
			// unchanged.
			if(article.getBoolean("is_subject")) {
				article_title = String.format("Re: %s", article.getString("title"));
			} else {
				article_title = article.getString("title");
			}

			mTitleView.setText(article_title);
			if(quote_type != 2) {
				String[] lines = content.trim().split("\n");
				String formatedContent = "";
				// count starts at 1 and grows with each kept line, so mode 0 stops after the third
				// kept line: lines a, b, c, d keep a, b, c (count reaches 4) and then append the dots.
				for (int i = 0, count = 1; i < lines.length; ++i) {
					// A line of exactly "--" starts the signature, and nothing after it is quoted.
					if (lines[i].startsWith("--") && lines[i].length() == 2)
						break;
					// Lines that begin with the header bracket or ":" are earlier quotes and are
					// dropped, so quotes do not nest.
					if(!(lines[i].startsWith("\u3010") || lines[i].startsWith(":"))) {
						formatedContent += lines[i];
						formatedContent += "\n";
						count += 1;
					}
					if(count > 3 && quote_type == 0) {
						formatedContent += "...................";
						break;
					}
				}
				// After trimming, every kept line gets a ": " prefix, under a header that names
				// the quoted user.
				mContentView.setText(String.format("\n\u3010 \u5728 %s \u7684\u5927\u4f5c\u4e2d\u63d0\u5230: \u3011 \n: %s",
						user, formatedContent.trim().replace("\n", "\n: ")));
			}
		} catch (JSONException e) {
			// Without valid article JSON there is no reply target, so the error is shown and the
			// screen closes.
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	public void attemptPost() {

		// Reset errors.
		mContentView.setError(null);
		// Store the content at the time of the post attempt.
		mContent = mContentView.getText().toString().trim();

		// The signature is added only to non-empty content, so an empty reply still fails the
		// check below.
		if(display_client_name && !TextUtils.isEmpty(mContent)) {
			mContent += "\n\n[url=http://client.example]发自「贵邮」[/url]";
		}

		boolean cancel = false;
		View focusView = null;

		// Check for non-empty content.
		if (TextUtils.isEmpty(mContent)) {
			mContentView.setError(getString(R.string.error_empty_content));
			focusView = mContentView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt post and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off the post request.
			showProgress(true);
			postArticle();
		}

	}

	private void postArticle() {

		new ByrClient(this).postArticle(board_name, article_title, mContent, re_id, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				// A "msg" field means the server rejected the post even though the request
				// succeeded; hiding progress lets the user edit and retry.
				if(results.has("msg")) {
					try {
						String msg = results.getString("msg");
						Toast.makeText(getApplicationContext(), "发布失败 " + msg,
								Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "发布失败 " + e,
								Toast.LENGTH_SHORT).show();
					}
					showProgress(false);
				} else {
					Toast.makeText(getApplicationContext(), "发布成功",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// On a transport failure the form stays open with its text intact.
				Toast.makeText(getApplicationContext(), "发布失败  " + response,
						Toast.LENGTH_SHORT).show();
				showProgress(false);
			}
		});

	}

}
