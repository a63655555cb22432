/*
 * Builds a reply to a received mail. onCreate parses the mail JSON from the intent and fills the
 * title, recipient and optional quoted body into the edit views inherited from
 * MailEditBaseActivity, keeping the mail's box and index for the send. attemptSend checks the
 * trimmed fields and, only when none is empty, shows progress and calls sendMail. sendMail posts
 * the reply through ByrClient and reports the result in a toast, closing the screen only when the
 * response has no "msg" key.
 */
package com.beldetra.guiyou.byr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ByrClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MailReplyActivity extends MailEditBaseActivity {
	private JSONObject mail;
	private String mail_title;
	private String box;
	private int index;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.mail_reply));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The preference is stored as a string. 0 quotes at most three lines, 2 skips quoting, and
		// any other value quotes every line up to the signature.
		int quote_type = Integer.parseInt(sharedPrefs.getString("quote_type", "0"));

		try {
			Intent intent = getIntent();
			mail = new JSONObject(intent.getStringExtra("MAIL"));
			box = intent.getStringExtra("BOX");
			
			index = mail.getInt("index");
			String title = mail.getString("title");
			String content = mail.getString("content");
			
			String user;
			// The sender may arrive either as an object carrying an "id" or as a plain string, so
			// the plain "user" string is the fallback.
			try {
				user = mail.getJSONObject("user").getString("id");
			}
			catch (JSONException e) {
				user = mail.getString("user");
			}
			
			// This keeps prefixes from stacking: "Re: Hello" stays as it is, while "Hello" becomes
			// "Re: Hello".
			if (title.startsWith("Re: ")) {
				mail_title = title;
			}
			else {
				mail_title = String.format("Re: %s", title);
			}

			mTitleView.setText(mail_title);
			mUserView.setText(user);
			
			// 不引用
			if (quote_type == 2) {
				// Returning here leaves the content view as the base activity set it up.
				return;
			}
			
			String[] lines = content.trim().split("\n");
			String formatedContent = "";
			int count = 1;
			
			for (int n = 0; n < lines.length; ++n) {
				String line = lines[n];
				
				// A line that is exactly "--" starts the signature, so quoting stops there.
				if (line.startsWith("--") && (line.length() == 2)) {
					break;
				}
				
				// Lines starting with 【 or : are the header and quoted text of earlier mails. They
				// are dropped so quotes do not nest, and count only advances for lines that are
				// kept.
				if (!line.startsWith("【") && !line.startsWith(":")) {
					formatedContent += line;
					formatedContent += "\n";
					++count;
				}
				
				// With type 0 and the lines "a", "b", "c", "d": after "c" is kept count reaches 4,
				// the dots are appended and "d" is never read.
				if ((count > 3) && (quote_type == 0)) {
					formatedContent += "...................";
					break;
				}
			}
			
			// The format gives the first line its ": " prefix, and replace gives one to each later
			// line, so "a\nb" becomes ": a\n: b" under the header.
			mContentView.setText(
					String.format(
							"\n【 在 %s 的来信中提到: 】 \n: %s",
							user,
							formatedContent.trim().replace("\n", "\n: ")
					)
			);
			return;
		}
		catch (JSONException e) {
			// If index, title or content is missing, the screen shows the error and closes.
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
			finish();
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

		// Each failing check overwrites focusView, so focus lands on the last failing field in the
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
			// There was an error; don't send and focus the last
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner and send the mail.
			showProgress(true);
			sendMail();
		}
	}

	private void sendMail() {
		ByrClient client = new ByrClient(this);
		// The reply is addressed by the original mail's box and index, both stored in onCreate.
		client.replyMail(mTitle, mContent, box, index,
				new JsonHttpResponseHandler() {
					@Override
					// 成功
					public void onSuccess(JSONObject results) {
						// A "msg" key is shown as the server's message and the screen stays open.
						// Without it the send counts as a success and the screen closes.
						if (results.has("msg")) {
							try {
								String msg = results.getString("msg");
								Toast.makeText(getApplicationContext(), msg,
										Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(),
										"发送失败 " + e.toString(),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "发送成功",
									Toast.LENGTH_SHORT).show();
							finish();
						}

						// The spinner is hidden on both branches, including when the screen is
						// finishing.
						showProgress(false);
					}

					@Override
					// 失败
					public void onFailure(Throwable e, String response) {
						Toast.makeText(getApplicationContext(),
								"发送失败 " + response,
								Toast.LENGTH_SHORT).show();
						showProgress(false);
					}
				});
	}
}
