package com.beldetra.guiyou.byr;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.beldetra.guiyou.BaseActivity;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ArticleImagePagerView;

/**
 * Pages through an article's images: URLS and NAMES list them, POSITION is the one shown first.
 * A tap on an image hides or shows the action bar, which lies over the images.
 */
public class ArticleImagePagerActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_article_image_pager);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		ArticleImagePagerView pager = (ArticleImagePagerView) findViewById(R.id.article_image_pager);
		pager.setImages(intent.getIntExtra("POSITION", 0),
				intent.getStringArrayListExtra("URLS"), intent.getStringArrayListExtra("NAMES"));
	}
}
