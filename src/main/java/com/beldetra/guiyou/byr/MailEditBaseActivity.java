/*
 * Base screen for writing a mail, with recipient, title and content fields from one shared layout.
 * The send menu item, the back key and the up button all open confirmation dialogs. Confirming a
 * send calls attemptSend, which is empty here, so a subclass's override performs the actual send.
 * Confirming a leave finishes the screen and drops the draft.
 */
package com.beldetra.guiyou.byr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldetra.guiyou.BaseActivity;
import com.beldetra.guiyou.R;

public class MailEditBaseActivity extends BaseActivity {

	public EditText mUserView;
	public EditText mTitleView;
	public EditText mContentView;

	/**
	 * Public fields for subclasses; nothing in this class reads or writes them.
	 */
	public String mUser;
	public String mTitle;
	public String mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mail_edit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		progressView = findViewById(R.id.progress);
		contentView = findViewById(R.id.content);

		mTitleView = (EditText) findViewById(R.id.edit_mail_title);
		mContentView = (EditText) findViewById(R.id.edit_mail_content);
		mUserView = (EditText) findViewById(R.id.edit_mail_user);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.mail_edit, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case R.id.mail_send:
			showSendConfirm();
			break;
		default:
			res = super.onMenuItemSelected(featureId, item);
			break;
		}

		return res;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;

		// The back key is consumed on key-down and turned into the leave dialog; all other keys go
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			showLeaveConfirm();
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button gets the same leave dialog as the back key.
		case android.R.id.home:
			showLeaveConfirm();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showSendConfirm() {
		// The soft keyboard is hidden first, using the title field's window token, so it does not
		// cover the dialog.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTitleView.getApplicationWindowToken(), 0);

		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定提交吗？")
				.setNegativeButton("没事", null)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								attemptSend();
							}
						}).show();
	}

	private void showLeaveConfirm() {
		new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("当前内容将被丢弃，确定离开吗？")
				.setNegativeButton("没事", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Finishing discards whatever was typed; nothing is saved.
						finish();
					}
				}).show();
	}

	public void attemptSend() {
	}
}
