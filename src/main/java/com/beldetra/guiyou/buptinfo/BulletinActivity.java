/*
 * Shows one bulletin article. onCreate reads the article id from the launching intent and asks
 * ByrClient for it. The response callback either toasts a server message or stores the JSON in
 * article and calls init, which fills the title, time, content and attachment views. onStop and
 * onRestart share scrollX and scrollY to bring back the scroll position when the activity returns
 * from the background.
 */
package com.beldetra.guiyou.buptinfo;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.BaseActivity;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.ArticleAttachmentView;
import com.beldetra.guiyou.utils.ArticleContentView;
import com.beldetra.guiyou.utils.ByrClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BulletinActivity extends BaseActivity {

    private int id;
    private JSONObject article;

    private TextView bulletinTitleView;
    private TextView bulletinDatetimeView;
    private ArticleContentView bulletinContentView;
    private ArticleAttachmentView bulletinAttachmentView;

    /**
     * Written in onStop and read in onRestart, which the lifecycle only calls after a stop, so the
     * offsets restored are always ones onStop saved.
     */
    public int scrollX = 0;
    public int scrollY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulletin);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressView = findViewById(R.id.progress);
        contentView = findViewById(R.id.content);

        showProgress(true);

        bulletinTitleView = (TextView) findViewById(R.id.bulletin_title);
        bulletinDatetimeView = (TextView) findViewById(R.id.bulletin_datetime);
        bulletinContentView = (ArticleContentView) findViewById(R.id.bulletin_content);
        bulletinAttachmentView = (ArticleAttachmentView) findViewById(R.id.bulletin_attachment_list);

        // Defaults to -1 when the launching intent carries no ID extra; the value goes to the
        // request unchanged.
        id = getIntent().getIntExtra("ID", -1);

        new ByrClient(this).getBulletin(id, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject results) {
                article = results;
                try {
                    // A response carrying msg is a server-side message: it is toasted and init is
                    // skipped, but the activity stays open with empty views.
                    if (results.has("msg")) {
                        Toast.makeText(getApplicationContext(), results.getString("msg"), Toast.LENGTH_SHORT).show();
                    } else {
                        init();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "请求失败" + e.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                // Runs after both branches and after a parse failure, so a successful response
                // always clears the progress indicator.
                showProgress(false);
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                Toast.makeText(getApplicationContext(), "请求失败" + response, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Initialize the article info.
     */
    private void init() throws JSONException {

        String title = article.getString("title");
        // post_time is in seconds while Date expects milliseconds, hence the factor of 1000; a
        // post_time of 60 becomes 60000 ms, one minute past the epoch, formatted in the device's
        // time zone.
        String datetime = new SimpleDateFormat("yyyy/LL/dd HH:mm:ss", Locale.CHINESE).format(new Date(article.getLong("post_time") * 1000));

        bulletinTitleView.setText(title);
        bulletinDatetimeView.setText(datetime);

        bulletinContentView.setArticle(article);

        // getBoolean throws if has_attachment is absent; the catch in onCreate turns that into a
        // toast and finish, after the title and content are already set.
        if (article.getBoolean("has_attachment")) {
            JSONObject attachment = article.getJSONObject("attachment");
            bulletinAttachmentView.setAttachment(attachment, R.layout.article_attachment_item);
        }
    }

    /**
     * Record the x and y coordinates of the scroll before stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ScrollView scrollView = (ScrollView) findViewById(R.id.bulletinScroll);
        scrollX = scrollView.getScrollX();
        scrollY = scrollView.getScrollY();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        final ScrollView scrollView = (ScrollView) findViewById(R.id.bulletinScroll);
        // Posting queues the scroll behind work already pending on the view's message queue, such
        // as the layout that follows the restart.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(scrollX, scrollY);
            }
        });
    }
}
