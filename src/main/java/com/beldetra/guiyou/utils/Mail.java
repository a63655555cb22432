/*
 * Builds one mail record from a JSON object and prepares its display strings. The constructor
 * reads the flags, title, body, box name and post time, and takes the sender either from a nested
 * user object or from a bare id string. From these it derives the sender label, a formatted date
 * and styled content. The body is HTML-escaped, its forum tags are turned into HTML by regex
 * passes, and the result is parsed into a Spanned with an image getter that uses the stored
 * Context.
 */
package com.beldetra.guiyou.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Mail{

    public String title;
    public String user_id;
    public String user_name;           // 用户昵称
    public String user_image_url;      // 用户头像
    public String box_name;            // 信箱名称
    public String content;             // 信件原内容
    public Spanned fmt_content;        // ubb转html后的内容(Spanned)
    public String fmt_datetime;        // 时间
    public String fmt_user;

    public long post_time;              // 发表时间（unix时间戳）

    public int index;                   // 信件索引
    public boolean is_m;
    public boolean is_read;             // 是否已经阅读过
    public boolean is_reply;            // 是否已经回复

    /**
     * Kept only so getFormatedContent can hand it to ArticleImageGetter when the constructor
     * builds fmt_content.
     */
    private Context context;

    public Mail(JSONObject mail, Context c) throws JSONException {
        context = c;
        index = mail.getInt("index");
        is_m = mail.getBoolean("is_m");
        is_read = mail.getBoolean("is_read");
        is_reply = mail.getBoolean("is_reply");
        title = mail.getString("title");
        content = mail.getString("content");
        // If "user" is not an object, getJSONObject throws, and the catch reads it as a plain id
        // string with an empty name and image.
        try {
            JSONObject user = mail.getJSONObject("user");
            user_id = user.getString("id");
            user_name = user.getString("user_name");
            user_image_url = user.getString("face_url");
        } catch (JSONException e) {
            // "user" 只是用户id字符串
            user_id = mail.getString("user");
            user_name = "";
            user_image_url = "";
        }
        // post_time holds seconds. The multiplication by 1000L below is done in long, so large
        // timestamps do not overflow int.
        post_time = mail.getInt("post_time");
        box_name = mail.getString("box_name");
        // An empty name leaves the label as the id alone; id "abc" with name "Bob" gives
        // "abc(Bob)".
        if (user_name.isEmpty()) {
            fmt_user = user_id;
        } else {
            fmt_user = String.format("%s(%s)", user_id, user_name);
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy/LL/dd HH:mm:ss", Locale.CHINESE);
        Date date = new Date(post_time * 1000L);
        fmt_datetime = df.format(date);
        // This must stay last, because it reads content and context, which are set above.
        fmt_content = getFormatedContent();
    }

    private Spanned getFormatedContent() {
        // Escaping comes first so that raw HTML in the mail shows as text. Only the tags converted
        // by processTags become markup, and emoticon img sources are resolved by the image getter.
        return Html.fromHtml(processTags(TextUtils.htmlEncode(content)), new ArticleImageGetter(context), null);
    }

    private String processTags(String content) {
        // The leading newline gives the URL pattern below a preceding character for a link at the
        // very start. The trim step later removes it.
        content = "\n" + content;
        // This strips terminal escape sequences such as ESC[1;31m.
        content = content.replaceAll("\033\\[[0-9;]*[a-zA-Z@]", "");  // 颜色与格式
        // For example, [em12] becomes <img src="em12"/>.
        content = content.replaceAll("\\[(em[abc]?\\d+)\\]", "<img src=\"$1\"/>");  // 表情
        content = content.replaceAll("(?s)(?i)\\[face=.*?\\](.*?)\\[/face\\]", "$1");
        content = content.replaceAll("(?s)(?i)\\[size=.*?\\](.*?)\\[/size\\]", "$1");
        content = content.replaceAll("(?s)(?i)\\[color=.*?\\](.*?)\\[/color\\]", "$1");
        content = content.replaceAll("(?s)(?i)\\[code=.*?\\](.*?)\\[/code\\]", "<pre>$1</pre>");
        content = content.replaceAll("(?s)(?i)\\[u\\](.*?)\\[/u\\]", "<u>$1</u>");
        content = content.replaceAll("(?s)(?i)\\[i\\](.*?)\\[/i\\]", "<i>$1</i>");
        content = content.replaceAll("(?s)(?i)\\[b\\](.*?)\\[/b\\]", "<b>$1</b>");
        content = content.replaceAll("(?s)(?i)\\[fly\\](.*?)\\[/fly\\]", "$1");
        content = content.replaceAll("(?i)\\[vote=.*?\\].*?\\[/vote\\]", "");
        content = content.replaceAll("(?i)\\[mp3=(.*?)\\](.*?)\\[/mp3\\]", "<a href=\"$1\">$1</a>");
        content = content.replaceAll("(?i)\\[swf=(.*?)\\](.*?)\\[/swf\\]", "<a href=\"$1\">$1</a>");
        content = content.replaceAll("(?i)(.*?)\\[email=(.*?)\\](.*?)\\[/email\\](.*?)", "$1 <a href=\"mailto:$2\">$3</a> $4");  // 邮件链接
        // Escaping turned & into &amp;, which would break query strings in URLs; it is restored
        // before links are detected.
        content = content.replaceAll("&amp;", "&");
        // A URL must have a character on each side that is not =, [, ] or a quote. This leaves
        // URLs inside [url=...] or href attributes alone. The surrounding characters are consumed
        // and put back as $1 and $3.
        content = content.replaceAll("(?i)([^=\\[\\]\"])(https?://[0-9a-zA-Z&_/=#~!\\.\\-\\?]+)([^\\[\\]\"])", "$1&nbsp;<a href=\"$2\">$2</a>&nbsp;$3");  // 普通网址转为链接
        content = content.replaceAll("(?s)(?i)(.*?)\\[url=(.*?)\\](.*?)\\[/url\\](.*?)", "$1 <a href=\"$2\">$3</a> $4");
        // This drops any opening or closing tags the earlier passes left unmatched.
        content = content.replaceAll("(?s)(?i)\\[/?(face|size|color|code|url|img|mp3|swf|email).*?\\]", "");
        content = content.trim();
        // Newlines become <br /> because Html.fromHtml would otherwise collapse them.
        content = content.replaceAll("\n", "<br />");
        return content;
    }
}
