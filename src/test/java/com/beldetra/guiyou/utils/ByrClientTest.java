/*
 * Tests of ByrClient calls made straight against the forum, with no screen involved. client stores
 * the account in the preferences, as the settings do, before building the client. answer hands a
 * handler to one call, waits for it and returns the JSON the server sent. The forum's refusals
 * arrive as successful answers with a msg field, while a transport failure fails the test.
 */
package com.beldetra.guiyou.utils;

import static org.junit.Assert.*;

import com.beldetra.guiyou.GuiyouTestBase;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ByrClientTest extends GuiyouTestBase {

    /** Logs in as the app does (the account settings) and makes a client. */
    private static ByrClient client(String user, String password) {
        setPrefs("byr_username", user, "byr_password", password);
        return new ByrClient(RuntimeEnvironment.getApplication());
    }

    /** Makes the call and waits for the object the server answers. */
    private static JSONObject answer(Consumer<JsonHttpResponseHandler> call) {
        // The callbacks are run by the HTTP client, not by this code, so the result is passed back
        // through an AtomicReference that waitFor polls.
        AtomicReference<Object> answer = new AtomicReference<>();
        call.accept(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject results) {
                answer.set(results);
            }

            @Override
            public void onFailure(Throwable e, String response) {
                // A failure is stored as an AssertionError carrying the response text. The wait
                // then ends on failure too, and the error is rethrown on the test's own thread
                // below.
                answer.set(new AssertionError(response, e));
            }
        });
        waitFor("the answer", () -> answer.get() != null);
        if (answer.get() instanceof AssertionError) throw (AssertionError) answer.get();
        return (JSONObject) answer.get();
    }

    @Test
    public void attachmentsUploadedListedAndDeletedPerBoardAndPerArticle() throws Exception {
        ByrClient alice = client("alice", "alice123");
        File notes = new File(Files.createTempDirectory("upload").toFile(), "notes.txt");
        // A file of 1000 zero bytes is enough to count as an upload.
        Files.write(notes.toPath(), new byte[1000]);

        JSONObject pending = answer(h -> alice.uploadAttachment("Study", notes, h));
        assertEquals("notes.txt", pending.getJSONArray("file").getJSONObject(0).getString("name"));
        // One upload takes the remaining file count from 20, as seen after the deletion below,
        // down to 19.
        assertEquals(19, pending.getInt("remain_count"));
        assertEquals("5119.0KB", pending.getString("remain_space"));
        // Listing the board's attachments gives back the same JSON as the upload's answer.
        assertEquals(pending.toString(), answer(h -> alice.getAttachment("Study", h)).toString());
        JSONObject none = answer(h -> alice.deleteAttachment("Study", "notes.txt", h));
        assertEquals(0, none.getJSONArray("file").length());
        assertEquals(20, none.getInt("remain_count"));

        // The overload with an article id stores files per article; the returned URL ends in the
        // board, the article id and the file's number.
        JSONObject files = answer(h -> alice.uploadAttachment("Photo", 201, notes, h));
        assertTrue(files.getJSONArray("file").getJSONObject(0).getString("url").endsWith("att/Photo/201/1"));
        assertEquals(files.toString(), answer(h -> alice.getAttachment("Photo", 201, h)).toString());
        assertEquals(0, answer(h -> alice.deleteAttachment("Photo", 201, "notes.txt", h)).getJSONArray("file").length());
        // Uploading to another author's article is refused inside a normal answer, with the reason
        // in msg.
        assertEquals("您不是作者，无权操作", answer(h -> alice.uploadAttachment("Photo", 200, notes, h)).getString("msg"));
    }

    @Test
    public void userLoginChecksTheAccount() throws Exception {
        ByrClient alice = client("alice", "alice123");
        JSONObject me = answer(alice::userLogin);
        assertEquals("爱丽丝", me.getString("user_name"));
        ByrClient wrong = client("alice", "bob123");
        // A wrong password and an account with an empty password give different messages, both in
        // msg.
        assertEquals("用户名或密码错误", answer(wrong::userLogin).getString("msg"));
        ByrClient guest = client("guest", "");
        assertEquals("请先登录", answer(guest::userLogin).getString("msg"));
    }
}
