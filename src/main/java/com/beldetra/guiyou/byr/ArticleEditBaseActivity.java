/*
 * Base screen for writing an article: the mail form without its recipient field. The send menu
 * item, the back key and the up button open the same confirmation dialogs as for a mail.
 * Confirming a send calls attemptPost, which is empty here, so a subclass's override performs the
 * actual post.
 */
package com.beldetra.guiyou.byr;

import android.os.Bundle;
import android.view.View;

public class ArticleEditBaseActivity extends MailEditBaseActivity {

	/**
	 * Public fields for subclasses: the board and the article the post goes to.
	 */
	public String board_name;
	public int article_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An article has no recipient.
		mUserView.setVisibility(View.GONE);
	}

	@Override
	public void attemptSend() {
		attemptPost();
	}

	public void attemptPost() {
	}
}
