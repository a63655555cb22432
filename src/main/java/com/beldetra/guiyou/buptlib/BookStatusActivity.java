/*
 * Shows one library book's details and the status of each of its copies. onCreate parses the book
 * JSON passed in the "BOOK" intent extra into fields, binds the views and shows the progress view.
 * init then fills the header text and requests the per-copy status by the book's sid. The response
 * lands in loadBookStatus, which builds the copy list and replaces the displayed id with the first
 * copy's call number.
 */
package com.beldetra.guiyou.buptlib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.BaseActivity;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.GuiyouClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookStatusActivity extends BaseActivity {

	/**
	 * Parsed form of the "BOOK" extra; only onCreate reads from it, to fill the string fields
	 * below.
	 */
	private JSONObject book;
	private String title, id, sid, author, publisher, isbn,
		year, count, available;
	private TextView bookTitle;
	private TextView bookId;
	private TextView bookInfo;
	private TextView bookStatus;
	private ListView bookStatusList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_status);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
        try {
			// Every key read here is required: a missing key throws JSONException, which shows the
			// error text and closes the activity before any view is bound.
			book = new JSONObject(intent.getStringExtra("BOOK"));
			title = book.getString("title");
			author = book.getString("author");
			publisher = book.getString("publisher");
			isbn = book.getString("isbn");
			year = book.getString("year");
			id = book.getString("id");
			count = book.getString("count");
			available = book.getString("available");
			sid = book.getString("sid");
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
        progressView = findViewById(R.id.progress);
        contentView = findViewById(R.id.content);
        bookTitle = (TextView) findViewById(R.id.bookTitle);
        bookId = (TextView) findViewById(R.id.bookId);
        bookInfo = (TextView) findViewById(R.id.bookInfo);
        bookStatus = (TextView) findViewById(R.id.bookStatus);
        bookStatusList = (ListView) findViewById(R.id.bookStatusList);
        // Progress stays visible until the status request either succeeds or fails, since both
        // callbacks in init hide it.
        showProgress(true);
        init();
	}

	private void init() {
		bookTitle.setText(title);
		bookId.setText(id);
		bookInfo.setText(String.format("%s  %s  %s", 
				author, publisher, year));
		// Header sentence holds two numbers, the holdings count and the available count, e.g.
		// count "5" and available "2" fill the first and second placeholder.
		bookStatus.setText(String.format("馆藏%s本，可借%s本", count, available));
		// Status is looked up by sid, not by the id shown on screen.
		new GuiyouClient(getApplicationContext()).getBookStatus(sid,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject results) {
						loadBookStatus(results);
						showProgress(false);
					}

					@Override
					public void onFailure(Throwable e,
							String response) {
						Toast.makeText(getApplicationContext(), "请求失败" 
								+ response , 
								Toast.LENGTH_SHORT).show();
						showProgress(false);
					}
				});
	}

	private void loadBookStatus(JSONObject results) {
		try {
			// A "msg" key marks a server message instead of results; it is shown as a toast and
			// the activity is asked to finish.
			if (results.has("msg")) {
				String msg = results.getString("msg");
	            Toast.makeText(getApplicationContext(), msg,
	                    Toast.LENGTH_SHORT).show();
	            finish();
			}
			JSONArray books = results.getJSONArray("results");
            // Each copy becomes one row: the department, barcode and status keys map in the same
            // order onto the three TextViews of book_status_item.
            String[] mFrom = { "department", "barcode", "status" };
            int[] mTo = { R.id.department, R.id.barcode,
            		R.id.status };
            List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
            for(int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                Map<String, Object> mMap = new HashMap<String, Object>();
                mMap.put("department", book.getString("department"));
                mMap.put("barcode", book.getString("barcode"));
                mMap.put("status", book.getString("status"));
                mList.add(mMap);
            }
            SimpleAdapter mAdapter = new SimpleAdapter(
                    getApplicationContext(), mList,
                    R.layout.book_status_item, mFrom, mTo);
            bookStatusList.setAdapter(mAdapter);
            // An empty results array leaves the id from the intent on screen; otherwise the first
            // copy's call_no replaces it.
            if (books.length() > 0) {
            	id = books.getJSONObject(0).getString("call_no");
            	bookId.setText(id);
            }
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		}
	}

}
