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
 * Writes a new thread on the board named by the BOARD_NAME extra; the board's title is the
 * screen's title.
 */
public class ArticlePostActivity extends ArticleEditBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		board_name = intent.getStringExtra("BOARD_NAME");
		setTitle(intent.getStringExtra("BOARD_TITLE"));
	}

	/**
	 * Attempts to post the article specified by the form. If there are form errors (missing title
	 * or content), the errors are presented and no actual post attempt is made.
	 */
	@Override
	public void attemptPost() {
		// Reset errors.
		mTitleView.setError(null);
		mContentView.setError(null);

		// Store values at the time of the post attempt.
		mTitle = mTitleView.getText().toString().trim();
		mContent = mContentView.getText().toString().trim();

		View focusView = null;
		if (TextUtils.isEmpty(mTitle)) {
			mTitleView.setError(getString(R.string.error_empty_title));
			focusView = mTitleView;
		}
		if (TextUtils.isEmpty(mContent)) {
			mContentView.setError(getString(R.string.error_empty_content));
			focusView = mContentView;
		}

		if (focusView != null) {
			// There was an error; focus the last form field with an error.
			focusView.requestFocus();
		} else {
			showProgress(true);
			postArticle();
		}
	}

	private void postArticle() {
		new ByrClient(this).postArticle(board_name, mTitle, mContent, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				// A "msg" key means the server refused the post, so the form stays open.
				if (results.has("msg")) {
					try {
						Toast.makeText(getApplicationContext(), "发布失败 " + results.getString("msg"), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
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
