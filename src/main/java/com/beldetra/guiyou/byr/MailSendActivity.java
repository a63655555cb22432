/*
 * Composes a new mail. onCreate may prefill the recipient from the "USER" extra. attemptSend
 * checks the trimmed title, content and recipient, then calls sendMail, which sends all three
 * through ByrClient. The JSON response decides the outcome: a "msg" key is shown and the screen
 * stays open; otherwise a "status" of true closes the screen and false only shows a failure toast.
 */
package com.beldetra.guiyou.byr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ByrClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MailSendActivity extends MailEditBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		String user = intent.getStringExtra("USER");
		
		// Without the extra the recipient field stays empty for the user to fill in.
		if (user != null) {
			mUserView.setText(user);
		}
	}

	@Override
	public void attemptSend() {
		// Reset errors.
		mTitleView.setError(null);
		mContentView.setError(null);
		mUserView.setError(null);

		// Store values at the time of the send attempt.
		mTitle = mTitleView.getText().toString().trim();
		mContent = mContentView.getText().toString().trim();
		mUser = mUserView.getText().toString().trim();

		boolean cancel = false;
		View focusView = null;

		// Each failing check overwrites focusView, so focus goes to the last failing field in the
		// order title, content, user.
		if (mTitle.isEmpty()) {
			mTitleView.setError(getString(R.string.error_empty_title));
			focusView = mTitleView;
			cancel = true;
		}
		
		if (mContent.isEmpty()) {
			mContentView.setError(getString(R.string.error_empty_content));
			focusView = mContentView;
			cancel = true;
		}
		
		if (mUser.isEmpty()) {
			mUserView.setError(getString(R.string.error_empty_user));
			focusView = mUserView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't send and focus the last form
			// field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner and send the mail.
			showProgress(true);
			sendMail();
		}
	}

	private void sendMail() {
		ByrClient client = new ByrClient(this);
		client.sendMail(mTitle, mContent, mUser, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				// "msg" is checked before "status". A response with neither key shows no toast and
				// only hides the spinner.
				if (results.has("msg")) {
					try {
						String msg = results.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
					catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "发送失败 " + e.toString(), Toast.LENGTH_SHORT).show();
					}
				}
				else if (results.has("status")) {
					try {
						boolean status = results.getBoolean("status");
						
						if (status) {
							Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
							// The screen closes only on an explicit true status.
							finish();
						}
						else {
							Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "发送失败 " + e.toString(), Toast.LENGTH_SHORT).show();
					}
				}
				
				showProgress(false);
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				// This toast shows the exception text rather than the response body.
				Toast.makeText(getApplicationContext(), "发送失败 " + e.toString(), Toast.LENGTH_SHORT).show();
				showProgress(false);
			}
		});
	}
}
