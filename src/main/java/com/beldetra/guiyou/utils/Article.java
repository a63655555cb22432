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

/**
 * The adapter between the article json data and the UI.
 * 
 * Processes the time, the sender ID, construct smilies,
 * process the emphasized syntax, and outputs the human-readable
 * text Spanned object.
 */
public class Article {
   public int id;
   public int group_id;
   public String flag;
   /**
    * Position in the thread; zero is the first post.
    */
   public int position;
   public boolean is_subject;
   public boolean has_attachment;
   public boolean is_admin;
   public String title;
   public long post_time;
   public String user_id;
   public String user_name;
   public String board_name;
   /**
    * Raw content.
    */
   public String content;
   /**
    * {@link android.text.Html.fromHtml Html.fromHtml}ed 
    * {@link #content}.
    */
   public Spanned fmt_content;
   /**
    * Formatted user name, e.g. "id(name)".
    */
   public String fmt_user;
   /**
    * Formatted time, e.g. "2013/08/08 08:08:08".
    */
   public String fmt_datetime;
   /**
    * Formatted position, e.g. "#8".
    */
   public String fmt_position;
   public AttachmentList attachmentList;
   /**
    * True if it's in brief mode, which means no attachment
    * information is included. If it's false, it's in the detail
    * mode, and html will be ignored (set to null).
    */
   private boolean brief = true;
   private Context context;
   
   public Article(JSONObject article, Context context) throws JSONException {
      this.context = context;
      init(article);
   }
   
   public Article(JSONObject article, Context context,
         boolean brief) throws JSONException {
      this.context = context;
      this.brief = brief;
      init(article);
   }
   
   // collect obvious data
   private void init(JSONObject article) throws JSONException {
      id = article.getInt("id");
      group_id = article.getInt("group_id");
      flag = article.getString("flag");
      position = article.getInt("position");
      is_subject = article.getBoolean("is_subject");
      has_attachment = article.getBoolean("has_attachment");
      is_admin = article.getBoolean("is_admin");
      title = article.getString("title");
      post_time = article.getLong("post_time");
      board_name = article.getString("board_name");
      content = article.getString("content");
      // "user" can be an object with id and user_name, or a plain id string. In the string case
      // the name is empty.
      try {
         user_id = article.getJSONObject("user").getString("id");
         user_name = article.getJSONObject("user").getString("user_name");
      } catch (JSONException e) {
         user_id = article.getString("user");
         user_name = "";
      }
      
      // Example: id "abc" with name "Tom" gives "abc(Tom)". An empty name gives just "abc".
      if (user_name.isEmpty()) fmt_user = user_id;
      else fmt_user = String.format("%s(%s)", user_id, user_name);
      
      // Position 0 is the first post and gets a label instead of "#0".
      if (position != 0) {
         fmt_position = String.format("#%s", position);
      } else {
         fmt_position = "楼主";
      }
      
      // convert unix time to corresponding time
      SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy/LL/dd HH:mm:ss", Locale.CHINESE);
      // post_time is a long in seconds, so the multiply to milliseconds does not overflow.
      fmt_datetime = dateFormat.format(new Date(post_time * 1000));
      
      // Brief mode formats the content and needs no "attachment" key. Detail mode requires an
      // "attachment" object or the constructor throws.
      if (brief) {
         fmt_content = getFormatedContent();
         attachmentList = null;
      } else {
         fmt_content = null;
         attachmentList = new AttachmentList(
               article.getJSONObject("attachment"));
      }
   }
   
   /**
    * Replace commands in textContent, e.g. strip the signatures.
    * Converts the characters into HTML meanings.
    */
   private Spanned getFormatedContent() {
      String text = "";
      // Lines are copied until the first line that is exactly "--" or is a whole
      // [url=...]...发布[/url] line. That line and everything after it are dropped. Each kept line
      // gets a trailing "\n".
      String[] lines = content.split("\n");
      
      for (int i = 0; i < lines.length; i++) {
         String line = lines[i];
         if (!line.matches("--") && !line.trim().matches("(?i)\\[url=.*?\\].*?发布\\[/url\\]")) {
            text += line;
            text += "\n";
         } else {
            break;
         }
      }
      
      // The text is HTML-encoded before the tags are converted. Raw markup in the post then shows
      // as text, and only the tags produce HTML.
      return Html.fromHtml(processTags(TextUtils.htmlEncode(text)),
            new ArticleImageGetter(context), null);
   }
   
   /**
    * Processes the tags, e.g. [url], [em\\d+].
    */
   private String processTags(String text) {
      // The leading "\n" and the trailing "\n" from each kept line give the bare-URL pattern a
      // character on each side. Without them, a link at the very start or end of the text would
      // not match.
      return ("\n" + text)
            // remove terminal commands
            .replaceAll("\u001B\\[[0-9;]*[a-zA-Z@]", "")
            // emoticons
            .replaceAll("\\[(em[abc]?\\d+)\\]",
                  "<img src=\"$1\"/>")
            // faces
            .replaceAll("(?s)(?i)\\[face=.*?\\](.*?)\\[/face\\]",
                  "$1")
            // remove sizes
            .replaceAll("(?s)(?i)\\[size=.*?\\](.*?)\\[/size\\]",
                  "$1")
            // remove colors
            .replaceAll("(?s)(?i)\\[color=.*?\\](.*?)\\[/color\\]",
                  "$1")
            // code
            .replaceAll("(?s)(?i)\\[code=.*?\\](.*?)\\[/code\\]",
                  "<pre>$1</pre>")
            // underline
            .replaceAll("(?s)(?i)\\[u\\](.*?)\\[/u\\]",
                  "<u>$1</u>")
            // italic
            .replaceAll("(?s)(?i)\\[i\\](.*?)\\[/i\\]",
                  "<i>$1</i>")
            // bold
            .replaceAll("(?s)(?i)\\[b\\](.*?)\\[/b\\]",
                  "<b>$1</b>")
            // fly
            .replaceAll("(?s)(?i)\\[fly\\](.*?)\\[/fly\\]",
                  "$1")
            // votes
            .replaceAll("(?s)(?i)\\[vote=.*?\\].*?\\[/vote\\]",
                  "")
            // uploads
            .replaceAll("(?i)\\[upload=.*?\\].*?\\[/upload\\]",
                  "<a href=\"#\">[查看附件]</a>")
            // img
            .replaceAll("(?i)\\[img=.*?\\].*?\\[/img\\]",
                  "<a href=\"#\">[查看图片]</a>")
            // mp3
            .replaceAll("(?i)\\[mp3=(.*?)\\](.*?)\\[/mp3\\]",
                  "<a href=\"$1\">$1</a>")
            // swf
            .replaceAll("(?i)\\[swf=(.*?)\\](.*?)\\[/swf\\]",
                  "<a href=\"$1\">$1</a>")
            // email
            .replaceAll("(?i)(.*?)\\[email=(.*?)\\](.*?)\\[/email\\](.*?)",
                  "$1 <a href=\"mailto:$2\">$3</a> $4")
            // remove double-encoding
            .replaceAll("&amp;", "&")
            // urls
            .replaceAll("(?i)([^=\\[\\]\"])(https?://[0-9a-zA-Z&_/=#~!\\.\\-\\?]+)([^\\[\\]\"])",
                  "$1&nbsp;<a href=\"$2\">$2</a>&nbsp;$3")
            // url
            .replaceAll("(?s)(?i)(.*?)\\[url=(.*?)\\](.*?)\\[/url\\](.*?)",
                  "$1 <a href=\"$2\">$3</a> $4")
            // @id
            .replaceAll("@(?![0-9a-zA-Z]+[\\.\\-])([0-9a-zA-Z]+)",
                  "&nbsp;<a href=\"#\">@$1</a>&nbsp;")
            // article from m/bbs.byr.cn
            .replaceAll("(?i)<a href=\"http://(m|bbs6?)\\.byr\\.cn/#?!?article/(.*?)/(\\d+)\">(.*?)</a>",
                  "<a href=\"#\">$4</a>")
            // board from m/bbs.byr.cn
            .replaceAll("(?i)<a href=\"http://(m|bbs6?)\\.byr\\.cn/#?!?board/(.*?)\">(.*?)</a>",
                  "<a href=\"#\">$3</a>")
                  
            // sanitize head/tail
            .replaceAll("(?s)(?i)\\[/?(face|size|color|code|url|img|mp3|swf|email).*?\\]",
                  "")
            // trim things
            .trim()
            
            // control chars
            .replaceAll("\n", "<br />");
   }
}
