/*
 * Wraps an asynchronous HTTP client around a JSON web API. Each public helper builds RequestParams
 * and a path relative to BASE_URL, then hands off to the overridden get or post, which attach an
 * HTTP Basic Authorization header built from the stored username and password. GET helpers send
 * the appkey as a query parameter, while POST helpers put it in the path's query string so the
 * body carries only form fields. Credentials live in static fields, so every instance shares
 * whichever pair a constructor or setter set last. Results arrive only through the caller's
 * response handler; no method returns data.
 */
package com.beldetra.guiyou.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ByrBinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

public class ByrClient extends AsyncHttpClient {

    /**
     * Read once when the class loads; a system property can replace the default root that every
     * relative path is appended to.
     */
    private static final String BASE_URL = System.getProperty("guiyou.byr.url", "http://api.byr.cn/");
    /**
     * Every helper below sends this value, as a parameter on GETs and inside the path's query
     * string on POSTs.
     */
    private static final String APPKEY = "YOUR_BYR_APPKEY";
    /**
     * Static, together with password, so all ByrClient instances share one pair; the latest
     * constructor or setter call decides what every instance sends next.
     */
    private static String username;
    private static String password;
    /**
     * Handed to the library with each request; only the Context constructor sets it, so it stays
     * null on clients built from a username and password.
     */
    private Context context;

    /**
     * Plain concatenation with no slash handling: the default root ends in a slash and helpers
     * pass paths without a leading one, so an overriding root needs its own trailing slash.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * Loads credentials from default shared preferences, falling back to "guest" with an empty
     * password when none are saved, and overwrites the shared static pair for every instance; the
     * timeout is 25 seconds, since the library takes milliseconds.
     */
    public ByrClient(Context context) {
        this.context = context;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        setUsername(settings.getString("byr_username", "guest"));
        setPassword(settings.getString("byr_password", ""));
        setTimeout(25000);
    }

    /**
     * Replaces the shared credentials for all instances too, and leaves context unset.
     */
    public ByrClient(String u, String p) {
        setUsername(u);
        setPassword(p);
        setTimeout(25000);
    }

    @Override
    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // The header is rebuilt on every call from the current static credentials, so a setter
        // call takes effect on the next request without a new client; the false argument asks for
        // a server header rather than a proxy one.
        Header header = BasicScheme.authenticate(new UsernamePasswordCredentials(ByrClient.this.getUsername(), ByrClient.this.getPassword()), "UTF-8", false);
        Header[] headers = {
                header
        };
        // The path is always resolved against BASE_URL here, so absolute URLs must not come
        // through this method; downloadAttachment, which takes absolute URLs, calls the superclass
        // directly instead.
        super.get(context, getAbsoluteUrl(url), headers, params, responseHandler);
    }

    @Override
    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Same Basic header as get.
        Header header = BasicScheme.authenticate(new UsernamePasswordCredentials(ByrClient.this.getUsername(), ByrClient.this.getPassword()), "UTF-8", false);
        Header[] headers = {
                header
        };
        // Params become the request body, and no explicit content type is passed.
        super.post(context, getAbsoluteUrl(url), headers, params, null, responseHandler);
    }

    /**
     * The id is formatted into the path as given, e.g. "abc" requests user/query/abc.json with the
     * appkey parameter.
     */
    public void getUser(String user_id, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get(String.format("user/query/%s.json", user_id), params, responseHandler);
    }

    public void getTopten(JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get("widget/topten.json", params, responseHandler);
    }

    /**
     * Fills the defaults count 10 and page 1.
     */
    public void getThread(String thread_board, int thread_id, JsonHttpResponseHandler responseHandler) {
        int count = 10;
        int page = 1;
        getThread(thread_board, thread_id, count, page, responseHandler);
    }

    /**
     * Count and page go out as strings; board "Test", id 42, count 10, page 2 requests
     * threads/Test/42.json with count=10 and page=2.
     */
    public void getThread(String thread_board, int thread_id, int count, int page, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        params.put("count", String.valueOf(count));
        params.put("page", String.valueOf(page));
        get(String.format("threads/%s/%d.json", thread_board, thread_id), params, responseHandler);
    }

    public void getArticle(String article_board, int article_id, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get(String.format("article/%s/%d.json", article_board, article_id), params, responseHandler);
    }

    /**
     * The default chain runs through three overloads: this one fills count 30 and page 1, the next
     * adds mode 2, and the last builds the request, so getBoard("Test") ends as board/Test.json
     * with mode=2, count=30 and page=1.
     */
    public void getBoard(String board_name, JsonHttpResponseHandler responseHandler) {
        int count = 30;
        int page = 1;
        getBoard(board_name, count, page, responseHandler);
    }

    public void getBoard(String board_name, int count, int page, JsonHttpResponseHandler responseHandler) {
        int mode = 2;
        getBoard(board_name, mode, count, page, responseHandler);
    }

    public void getBoard(String board_name, int mode, int count, int page, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        params.put("mode", String.valueOf(mode));
        params.put("count", String.valueOf(count));
        params.put("page", String.valueOf(page));
        get(String.format("board/%s.json", board_name), params, responseHandler);
    }

    /**
     * Unlike getBoard, the board name travels in a board parameter, not in the path.
     */
    public void searchBoard(String board_name, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        params.put("board", board_name);
        get("search/board.json", params, responseHandler);
    }

    public void getSection(String section_name, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get(String.format("section/%s.json", section_name), params, responseHandler);
    }

    /**
     * Without a name the request goes to section.json instead of section/<name>.json.
     */
    public void getSection(JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get("section.json", params, responseHandler);
    }

    /**
     * Level 0 becomes favorite/0.json.
     */
    public void getFavorite(JsonHttpResponseHandler responseHandler) {
        int favorite_level = 0;
        getFavorite(favorite_level, responseHandler);
    }

    public void getFavorite(int favorite_level, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get(String.format("favorite/%d.json", favorite_level), params, responseHandler);
    }

    /**
     * Defaults to type "inbox", 20 per page, page 1; the overload taking only a type keeps the
     * same count and page.
     */
    public void getMailBox(JsonHttpResponseHandler responseHandler) {
        String type = "inbox";
        int count = 20;
        int page = 1;
        getMailBox(type, count, page, responseHandler);
    }

    public void getMailBox(String type, JsonHttpResponseHandler responseHandler) {
        int count = 20;
        int page = 1;
        getMailBox(type, count, page, responseHandler);
    }

    /**
     * The type becomes a path segment: "inbox" with count 20 and page 1 requests mail/inbox.json
     * with count=20, page=1 and the appkey.
     */
    public void getMailBox(String type, int count, int page, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        params.put("count", String.valueOf(count));
        params.put("page", String.valueOf(page));
        get(String.format("mail/%s.json", type), params, responseHandler);
    }

    public void getMailBoxInfo(JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get("mail/info.json", params, responseHandler);
    }

    public void getMail(String type, int num, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get(String.format("mail/%s/%d.json", type, num), params, responseHandler);
    }

    public void sendMail(String title, String content, String recipient_id, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("content", content);
        params.put("id", recipient_id);
        // Here params is the form body, so the appkey is written into the path's query string; the
        // recipient goes in the id field.
        post(String.format("mail/send.json?appkey=%s", getAppkey()), params, responseHandler);
    }

    public void replyMail(String title, String content, String type, int original_id, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("content", content);
        // The mailbox type and the original mail's number both sit in the path, e.g. type "inbox"
        // and id 7 post to mail/inbox/reply/7.json.
        post(String.format("mail/%s/reply/%d.json?appkey=%s", type, original_id, getAppkey()), params, responseHandler);
    }

    public void deleteMail(String type, int num, JsonHttpResponseHandler responseHandler) {
        // Null params means no form fields; everything the server needs is in the path.
        post(String.format("mail/%s/delete/%d.json?appkey=%s", type, num, getAppkey()), null, responseHandler);
    }

    public void postArticle(String board, String title, String content, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("content", content);
        post(String.format("article/%s/post.json?appkey=%s", board, getAppkey()), params, responseHandler);
    }

    /**
     * Same endpoint as the plain overload; the only difference is the extra reid field carrying
     * reply_id as a string.
     */
    public void postArticle(String board, String title, String content, int reply_id, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("content", content);
        params.put("reid", String.valueOf(reply_id));
        post(String.format("article/%s/post.json?appkey=%s", board, getAppkey()), params, responseHandler);
    }

    public void updateArticle(String board, int post_id, String title, String content, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("content", content);
        // The post id goes in the path, and the new title and content go in the body.
        post(String.format("article/%s/update/%d.json?appkey=%s", board, post_id, getAppkey()), params, responseHandler);
    }

    public void deleteArticle(String board, int post_id, JsonHttpResponseHandler responseHandler) {
        // No form fields, as with deleteMail.
        post(String.format("article/%s/delete/%d.json?appkey=%s", board, post_id, getAppkey()), null, responseHandler);
    }

    public void getAttachment(String board, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get(String.format("attachment/%s.json", board), params, responseHandler);
    }

    public void getAttachment(String board, int post_id, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get(String.format("attachment/%s/%d.json", board, post_id), params, responseHandler);
    }

    public void uploadAttachment(String board, File file, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // RequestParams.put with a File throws FileNotFoundException when the file is missing; the
        // handler's onFailure then runs at once on the calling thread with an empty message, and
        // no request is sent.
        try {
            params.put("file", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            responseHandler.onFailure(e, "");
            return;
        }
        post(String.format("attachment/%s/add.json?appkey=%s", board, getAppkey()), params, responseHandler);
    }

    /**
     * Variant addressed by type and post id in the path; failure handling matches the board
     * variant.
     */
    public void uploadAttachment(String type, int post_id, File file, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        try {
            params.put("file", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            responseHandler.onFailure(e, "");
            return;
        }
        post(String.format("attachment/%s/add/%d.json?appkey=%s", type, post_id, getAppkey()), params, responseHandler);
    }

    public void deleteAttachment(String board, String filename, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // The file is named by the name form field, not in the path.
        params.put("name", filename);
        post(String.format("attachment/%s/delete.json?appkey=%s", board, getAppkey()), params, responseHandler);
    }

    public void deleteAttachment(String type, int post_id, String filename, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("name", filename);
        post(String.format("attachment/%s/delete/%d.json?appkey=%s", type, post_id, getAppkey()), params, responseHandler);
    }

    /**
     * Takes an absolute URL and calls the superclass get directly, skipping BASE_URL, yet still
     * sends the Basic header and the appkey parameter. Java picks this overload when the handler's
     * static type is ByrBinaryHttpResponseHandler, and only this one logs the URL, under the tag
     * "url".
     */
    public void downloadAttachment(String url, ByrBinaryHttpResponseHandler responseHandler) {
        Header header = BasicScheme.authenticate(new UsernamePasswordCredentials(ByrClient.this.getUsername(), ByrClient.this.getPassword()), "UTF-8", false);
        Header[] headers = {
                header
        };
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        Log.i("url", url);
        super.get(context, url, headers, params, responseHandler);
    }

    /**
     * Same request for any other handler type, without the log line.
     */
    public void downloadAttachment(String url, AsyncHttpResponseHandler responseHandler) {
        Header header = BasicScheme.authenticate(new UsernamePasswordCredentials(ByrClient.this.getUsername(), ByrClient.this.getPassword()), "UTF-8", false);
        Header[] headers = {
                header
        };
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        super.get(context, url, headers, params, responseHandler);
    }

    /**
     * The type is a path segment, as refer/<type>.json, with count and page sent as strings.
     */
    public void getReferList(String type, int count, int page, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        params.put("count", String.valueOf(count));
        params.put("page", String.valueOf(page));
        get(String.format("refer/%s.json", type), params, responseHandler);
    }

    public void getReferInfo(String type, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get(String.format("refer/%s/info.json", type), params, responseHandler);
    }

    public void setReferRead(String type, JsonHttpResponseHandler responseHandler) {
        // Without an id this posts refer/<type>/setRead.json; the next overload adds the id as
        // setRead/<id>.json.
        post(String.format("refer/%s/setRead.json?appkey=%s", type, getAppkey()), null, responseHandler);
    }

    public void setReferRead(String type, int refer_id, JsonHttpResponseHandler responseHandler) {
        post(String.format("refer/%s/setRead/%d.json?appkey=%s", type, refer_id, getAppkey()), null, responseHandler);
    }

    /**
     * The server sees only the Basic header from the current static credentials plus the appkey,
     * so those must be set before calling.
     */
    public void userLogin(JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get("user/login.json", params, responseHandler);
    }

    /**
     * A board request fixed to the BYR_Bulletin board, with mode "2" written as a literal,
     * matching getBoard's default mode.
     */
    public void getBulletinList(int count, int page, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        params.put("mode", "2");
        params.put("count", String.valueOf(count));
        params.put("page", String.valueOf(page));
        get("board/BYR_Bulletin.json", params, responseHandler);
    }

    /**
     * Reads one article from that same board, in the same path form getArticle uses.
     */
    public void getBulletin(int bulletin_id, JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("appkey", getAppkey());
        get(String.format("article/BYR_Bulletin/%d.json", bulletin_id), params, responseHandler);
    }

    /**
     * Static, so the key can be read without a client; it always returns the compiled constant.
     */
    public static String getAppkey() {
        return ByrClient.APPKEY;
    }

    public String getUsername() {
        return ByrClient.username;
    }

    public String getPassword() {
        return ByrClient.password;
    }

    /**
     * Affects every instance's next request, since get and post rebuild the header each time.
     */
    public void setUsername(String u) {
        ByrClient.username = u;
    }

    public void setPassword(String p) {
        ByrClient.password = p;
    }
}
