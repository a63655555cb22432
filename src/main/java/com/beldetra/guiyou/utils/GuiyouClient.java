/*
 * Talks to a campus web service through an asynchronous HTTP client. Most helpers put the appkey
 * under key, add their own fields, and call the overridden get or post, which only prefix
 * BASE_URL. Two credential pairs, byjw and buptlib, are read from default shared preferences into
 * static fields by the constructor and travel as username and password form fields, never as an
 * auth header. Only the helpers that need a login send a pair, choosing the one that matches the
 * endpoint, and responses arrive only through the caller's JSON handler.
 */
package com.beldetra.guiyou.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class GuiyouClient extends AsyncHttpClient {

    /**
     * Read once when the class loads; paths are appended by plain concatenation, so an overriding
     * root needs a trailing slash.
     */
    private static final String BASE_URL = System.getProperty("guiyou.campus.url", "http://campus-api.example/");
    private static final String APPKEY = "YOUR_SERVER_APPKEY";
    /**
     * All four are static and shared by every instance; an empty string means nothing was saved,
     * and that empty value is still sent.
     */
    private static String byjw_username;
    private static String byjw_password;
    private static String buptlib_username;
    private static String buptlib_password;

    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * Refreshes all four credentials from preferences; with no setters in this class, building a
     * new client is the only way to pick up changed settings. The timeout is 25 seconds.
     */
    public GuiyouClient(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        byjw_username = settings.getString("byjw_username", "");
        byjw_password = settings.getString("byjw_password", "");
        buptlib_username = settings.getString("buptlib_username", "");
        buptlib_password = settings.getString("buptlib_password", "");
        setTimeout(25000);
    }

    @Override
    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // No headers or context are added, so requests carry only the parameters the helper built.
        super.get(getAbsoluteUrl(url), params, responseHandler);
    }

    @Override
    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        super.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * The record name is appended to records/ unchanged; getGPA sends the same request with the
     * record "gpa".
     */
    public void getRecords(String record, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("username", getByjwUsername());
        params.put("password", getByjwPassword());
        post("records/" + record, params, responseHandler);
    }

    public void getGPA(JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("username", getByjwUsername());
        params.put("password", getByjwPassword());
        post("records/gpa", params, responseHandler);
    }

    public void getExams(JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("username", getByjwUsername());
        params.put("password", getByjwPassword());
        post("exams", params, responseHandler);
    }

    /**
     * Campus "hongfu" in any letter case picks search/post_hongfu, and every other value,
     * including an empty string, uses search/post; a null campus throws NullPointerException
     * before any request.
     */
    public void searchPost(String campus, String identifier, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("keyword", identifier);
        if (campus.equalsIgnoreCase("hongfu")) {
            post("search/post_hongfu", params, responseHandler);
        } else {
            post("search/post", params, responseHandler);
        }
    }

    public void searchPhone(String identifier, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("keyword", identifier);
        post("search/phone", params, responseHandler);
    }

    /**
     * The service's own field names are used: page goes out as curpage and page_size as size, e.g.
     * page 2 of 20 sends curpage=2 and size=20. No credentials are needed.
     */
    public void searchBook(String title, int page_size, int page, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("keyword", title);
        params.put("curpage", String.valueOf(page));
        params.put("size", String.valueOf(page_size));
        get("library/search", params, responseHandler);
    }

    /**
     * Status lookup needs only the key and the book id, sent as sid.
     */
    public void getBookStatus(String book_id, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("sid", book_id);
        get("library/status", params, responseHandler);
    }

    /**
     * Library-account requests use the buptlib pair, never the byjw one.
     */
    public void getBorrowingBooks(JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("username", getBuptlibUsername());
        params.put("password", getBuptlibPassword());
        post("library/current", params, responseHandler);
    }

    public void getBorrowingHistory(JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("username", getBuptlibUsername());
        params.put("password", getBuptlibPassword());
        post("library/history", params, responseHandler);
    }

    /**
     * The book_id goes out as barcode; department and library ids are sent as given, along with
     * the buptlib credentials.
     */
    public void renewBook(String book_id, String department_id, String library_id, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("username", getBuptlibUsername());
        params.put("password", getBuptlibPassword());
        params.put("barcode", book_id);
        params.put("department_id", department_id);
        params.put("library_id", library_id);
        post("library/renew_book", params, responseHandler);
    }

    /**
     * The limit is sent as a string; ranking requests carry only the key besides it.
     */
    public void getSearchRanking(int limit, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("limit", String.valueOf(limit));
        get("library/ranking/search", params, responseHandler);
    }

    public void getBorrowRanking(int limit, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", getAppkey());
        params.put("limit", String.valueOf(limit));
        get("library/ranking/borrow", params, responseHandler);
    }

    /**
     * This helper and the next two pass null params, so not even the key is sent.
     */
    public void getUpdateInfo(JsonHttpResponseHandler responseHandler) {
        get("update", null, responseHandler);
    }

    public void getCalendarInfo(JsonHttpResponseHandler responseHandler) {
        get("calendar", null, responseHandler);
    }

    public void getWaterInfo(JsonHttpResponseHandler responseHandler) {
        get("water", null, responseHandler);
    }

    /**
     * Static, so the key can be read without a client.
     */
    public static String getAppkey() {
        return GuiyouClient.APPKEY;
    }

    public String getByjwUsername() {
        return GuiyouClient.byjw_username;
    }

    public String getByjwPassword() {
        return GuiyouClient.byjw_password;
    }

    public String getBuptlibUsername() {
        return GuiyouClient.buptlib_username;
    }

    public String getBuptlibPassword() {
        return GuiyouClient.buptlib_password;
    }

}
