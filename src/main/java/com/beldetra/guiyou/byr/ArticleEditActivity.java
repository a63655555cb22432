package com.beldetra.guiyou.byr;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ByrClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits an existing article: fields are prefilled from the passed JSON and the board and id are
 * kept for the update request.
 */
public class ArticleEditActivity extends ArticleEditBaseActivity {
	private JSONObject article;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			// fetch parameters from intent
			Intent intent = getIntent();
			// On any missing key the form is closed, so board_name and article_id are never used
			// unset.
			article = new JSONObject(intent.getStringExtra("ARTICLE"));

			board_name = article.getString("board_name");
			article_id = article.getInt("id");
			String content = article.getString("content");
			String title = article.getString("title");
			
			mTitleView.setText(title);
			mContentView.setText(content);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Attempts to post the edited article specified by the form.
	 * If there are form errors (missing title or content), the
	 * errors are presented and no actual post attempt is made.
	 */
	@Override
	public void attemptPost() {
		// Reset errors.
		mTitleView.setError(null);
		mContentView.setError(null);

		// Store values at the time of the post attempt.
		mTitle = mTitleView.getText().toString().trim();
		mContent = mContentView.getText().toString().trim();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid title
		if (TextUtils.isEmpty(mTitle)) {
			mTitleView.setError(getString(R.string.error_empty_title));
			focusView = mTitleView;
			cancel = true;
		}

		// Check for a valid content
		if (TextUtils.isEmpty(mContent)) {
			mContentView.setError(getString(R.string.error_empty_content));
			focusView = mContentView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt post and focus the last form
			// field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner and send the update request.
			showProgress(true);
			postArticle();
		}
	}

	private void postArticle() {
		ByrClient client = new ByrClient(this);
		client.updateArticle(board_name, article_id, mTitle, mContent, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				String msg;
				// A "msg" key in a successful reply means the server refused the edit, so the form
				// stays open for another try.
				if (results.has("msg")) {
					try {
						msg = results.getString("msg");
						Toast.makeText(getApplicationContext(), "发布失败 " + msg, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "发布失败 " + e, Toast.LENGTH_SHORT).show();
					}
					showProgress(false);
				} else {
					Toast.makeText(getApplicationContext(), "发布成功", Toast.LENGTH_SHORT).show();
					finish();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(), "发布失败 " + response, Toast.LENGTH_SHORT).show();
				showProgress(false);
			}
		});
	}
}
