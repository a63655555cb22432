/*
 * Renders a forum post as a vertical stack of views. setArticle reads the image-size preference
 * and starts LoadArticleTask, whose background step parses the post, cuts its text at [img] and
 * [upload] tags, and publishes one Message per piece in reading order. On the UI thread each
 * Message becomes an appended TextView or ImageView. Text pieces go through processTags, which
 * rewrites forum markup to HTML, and then through Html.fromHtml with tagHandler, which turns
 * custom tags into clickable spans that open users, threads, boards or attachment downloads.
 * attachmentList is assigned on the background thread before the first publishProgress call, and
 * the UI-thread handlers and click actions read it afterwards.
 */
package com.beldetra.guiyou.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.ByrBinaryHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.beldetra.guiyou.byr.ArticleImagePagerActivity;
import com.beldetra.guiyou.byr.BoardActivity;
import com.beldetra.guiyou.byr.ImageActivity;
import com.beldetra.guiyou.byr.ThreadActivity;
import com.beldetra.guiyou.byr.UserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class ArticleContentView extends LinearLayout {

	/**
	 * Preference-chosen image size: 1 means small thumbnail, 2 middle thumbnail and 3 the full
	 * image URL. Any other value leaves attachment image views blank, because the switch in
	 * onProgressUpdate has no default.
	 */
	private int image_type;
	private AttachmentList attachmentList;
	
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	/**
	 * Configures the shared ImageLoader singleton each time a view is built, with a downloader
	 * tied to this context and an unbounded disc cache in the app cache directory. The options
	 * clear each view before loading, decode as RGB_565 (two bytes per pixel instead of four for
	 * ARGB_8888), fade in over 300 ms and cache on disc.
	 */
	private void init() {  
		
	    File cacheDir = StorageUtils.getCacheDirectory(context);  
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	    	 .imageDownloader(new ByrImageDownloader(context))
	         .discCache(new UnlimitedDiscCache(cacheDir))
	         .build();
	    
	    ImageLoader.getInstance().init(config);
	    imageLoader = ImageLoader.getInstance();
	    options = new DisplayImageOptions.Builder()
	    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .resetViewBeforeLoading(true)
	    .displayer(new FadeInBitmapDisplayer(300))
	    .cacheOnDisc(true)
        .build();
	}
	
	public ArticleContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public ArticleContentView(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public void setArticle(JSONObject json_article) {
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string, so it is parsed here, and the default "2" selects
		// middle thumbnails. A non-numeric stored value throws NumberFormatException before the
		// task starts.
		image_type = Integer.parseInt(sharedPreferences.getString("image_type", "2"));		
		new LoadArticleTask().execute(json_article);
		
	}

	private void startImagePagerActivity(int position) {
		
		// The pager receives the full image URL and name lists from the same attachmentList, plus
		// a position, so it can open at the tapped image.
		Intent intent = new Intent(context, ArticleImagePagerActivity.class);
        intent.putExtra("POSITION", position);
        intent.putStringArrayListExtra("URLS", attachmentList.getImageUrls());
        intent.putStringArrayListExtra("NAMES", attachmentList.getImageNames());
        context.startActivity(intent);
        
	}
	
	private void startImageActivity(String url) {
		
		Intent intent = new Intent(context, ImageActivity.class);
		intent.putExtra("URL", url);
		context.startActivity(intent);
		
	}

	/**
	 * Asks for confirmation first. Only the positive button starts the network download, and the
	 * response handler then either saves the bytes under the attachment name or shows the error
	 * text.
	 */
	private void downloadAttachment(int position) {
		
		Attachment attachment = attachmentList.get(position);
		final String name = attachment.name;
		final String url = attachment.url;
		
		new AlertDialog.Builder(context)
		.setTitle("提示")
		.setMessage(String.format("下载 %s ？", name))
		.setNegativeButton("没事", null)
		.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show();
			    new ByrClient(context).downloadAttachment(url, new ByrBinaryHttpResponseHandler() {
			    	
			    	@Override
					public void onSuccess(byte[] fileData) {
			    		
						saveFile(name, fileData);
						
					}
			    	
			    	@Override
			    	public void onFailure(Throwable error, byte[] fileData) {
						
			    		Toast.makeText(context, "下载失败 " + error.toString(), Toast.LENGTH_SHORT).show();
			    		
					}
			    	
			    });
			}
		}).show();
		
	}

	/**
	 * Writes into a folder named after the app in external storage and uses the attachment name as
	 * the file name. The containment check runs before any directory is created, so a name such as
	 * ../x is refused with a failure toast and nothing is written.
	 */
	private void saveFile(String name, byte[] fileData) {
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		 
		   String appName = "guiyou";
		   String path = Environment.getExternalStorageDirectory().toString() + File.separator + appName + File.separator + name;
		   File file = new File(path);
		   File baseDir = new File(Environment.getExternalStorageDirectory(), appName);
		   
		   if (!isInsideDir(baseDir, file)) {
			   Toast.makeText(context, "下载失败 " + name, Toast.LENGTH_SHORT).show();
			   return;
		   }
		 
		   // mkdirs also creates subfolders carried in the name; for example, the name a/b.png
		   // creates guiyou/a first.
		   if (!file.getParentFile().exists()) {
			   file.getParentFile().mkdirs();
		   }
		 
		   try {
		    
		      // Any open or write failure is caught below and shown by its message. The finally
		      // block closes the stream even when write throws.
		      OutputStream out = new FileOutputStream(file);
		      try {
		    	  out.write(fileData);
		      } finally {
		    	  out.close();
		      }
		 
		      Toast.makeText(context, "下载完成 " + path, Toast.LENGTH_SHORT).show();
		       		 
		   } catch (Exception e) {
			   
			   Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
		   
		   }
		} else {
			
			Toast.makeText(context, "SD卡不存在", Toast.LENGTH_SHORT).show();
			
		}
	}
	
	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. The appended
	 * separator stops a sibling such as guiyou2/x from counting as inside guiyou, and it also
	 * rejects the base folder itself. A failure to canonicalise counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Span for user tags: the id comes from the tag name, and a click opens that user's page.
	 */
	class UserTagSpan extends ClickableSpan {
	
		private String user_id;
	    
		public UserTagSpan(String user_id) {
	    	this.user_id = user_id;
	    }
	
	    @Override
	    public void onClick(View view) {
	    	
	    	Intent intent = new Intent(context, UserActivity.class);
	    	intent.putExtra("ID", user_id);
	    	context.startActivity(intent);
	    	
	    }
	
	}
	
	/**
	 * Span for att tags: attPosition indexes attachmentList, and a click opens the download
	 * confirmation for that attachment.
	 */
	class AttTagSpan extends ClickableSpan {
	
		private int attPosition;
	    
		public AttTagSpan(int attPosition) {
	    	this.attPosition = attPosition;
	    }
	
	    @Override
	    public void onClick(View view) {
	    	
	    	downloadAttachment(attPosition);
	    	
	    }
	
	}
	
	/**
	 * Span for article tags, which carry a board name and a numeric thread id; a click opens the
	 * thread view.
	 */
	class ArticleTagSpan extends ClickableSpan {
	
		private String board_name;
		private int thread_id;
		
	    public ArticleTagSpan(String board_name, int thread_id) {
	    	this.board_name = board_name;
	    	this.thread_id = thread_id;
	    }
	
	    @Override
	    public void onClick(View view) {
	    	
	    	Intent intent = new Intent(context, ThreadActivity.class);
	    	intent.putExtra("THREAD_BOARD", board_name);
	    	intent.putExtra("THREAD_ID", thread_id);
	    	context.startActivity(intent);
	    	
	    }
	
	}
	
	class BoardTagSpan extends ClickableSpan {
	
		private String board_name;
	    
		public BoardTagSpan(String board_name) {
	    	this.board_name = board_name;
	    }
	
	    @Override
	    public void onClick(View view) {
	    	
	    	// The tag carries only the board name, so the name is also sent as the title.
	    	Intent boardIntent = new Intent(context, BoardActivity.class);
			boardIntent.putExtra("BOARD_NAME", board_name);
			boardIntent.putExtra("BOARD_TITLE", board_name);
			context.startActivity(boardIntent);
	    	
	    }
	
	}
	
	
	/**
	 * Carries one piece of the post from the background thread to the UI thread. Which field is
	 * filled depends on the constructor: content for TEXT, url for IMAGE, and index into
	 * attachmentList for ATTACHMENT.
	 */
	public static class Message {
		
		public enum Type {
			TEXT,
			IMAGE,
			ATTACHMENT,
		}
		
		public Type type;
		public Spanned content;
		public String url;
		public int index;
		
		public Message(Type type, int index) {
			this.type = type;
			this.index = index;
		}
		
		
		public Message(Type type, String url) {
			this.type = type;
			this.url = url;
		}
		
		public Message(Type type, Spanned content) {
			this.type = type;
			this.content = content;
		}
		
		
	}
	
	public class LoadArticleTask extends AsyncTask<JSONObject, Message, Void> {
		
		private Article article;

		@Override
		protected void onProgressUpdate(Message... params) {
			
			Message msg = params[0];
			
			if (msg.type == Message.Type.TEXT) {
				
				TextView textView = new TextView(context);
				addView(textView);
		        textView.setText(msg.content);
		        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		        textView.setMovementMethod(new LinkMovementMethod());
		        
			} else if (msg.type == Message.Type.ATTACHMENT) {
				
				Attachment attachment = attachmentList.get(msg.index);
				// msg.index selects the attachment, but the pager is opened at
				// attachment.position, the attachment's own stored position.
				final int position = attachment.position;
				
				if (attachment.is_image) {
					
	            	ImageView imageView = new ImageView(context);
	            	addView(imageView);
		            imageView.setLayoutParams(new LayoutParams(
		            		LayoutParams.FILL_PARENT,
		            		LayoutParams.WRAP_CONTENT,
		            		49.0f
		            		));
	            	
		            switch (image_type) {
		            case 1:
		            	imageLoader.displayImage(attachment.thumbnail_small, imageView, options, null);
		            	break;
		            case 2:
		            	imageLoader.displayImage(attachment.thumbnail_middle, imageView, options, null);
		            	break;
		            case 3:
		            	imageLoader.displayImage(attachment.url, imageView, options, null);
		            	break;
		            }
		            imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							
							startImagePagerActivity(position);
							
						}
					});
					
				} else {
					
					// Non-image attachments get a text link built as an att-N tag pair, so
					// tagHandler attaches an AttTagSpan for index N. For example, index 2 yields
					// att-2, and a click asks to download attachmentList.get(2).
					TextView textView = new TextView(context);
					addView(textView);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			        textView.setText(Html.fromHtml(
				        	String.format("<att-%d>[下载附件]</att-%d>",
				        			msg.index,
				        			msg.index
				        			), null, tagHandler));
			        textView.setMovementMethod(new LinkMovementMethod());
				}
			} else if (msg.type == Message.Type.IMAGE) {
				
				// Inline [img] images load straight from the tag URL, whatever image_type says,
				// and a tap opens a single-image viewer for that URL.
				ImageView imageView = new ImageView(context);
				final String imageUrl = msg.url;
				addView(imageView);
            
				imageLoader.displayImage(imageUrl, imageView, options, null);
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						
						startImageActivity(imageUrl);
						
					}
				});
			}
		}

		@Override
		protected Void doInBackground(JSONObject... jsonParams) {
			
			try {
			
				article = new Article(jsonParams[0], context, false);
			
			} catch (JSONException e) {
				
				e.printStackTrace();
				return null;
				
			}
			// Encoding first turns any raw HTML in the post into entities, so only the markup
			// built by processTags reaches Html.fromHtml; processTags turns "&amp;" back into "&"
			// for links.
			String content = TextUtils.htmlEncode(article.content);
			
			// Written here on the background thread and read later by onProgressUpdate and the
			// click handlers on the UI thread.
			attachmentList = article.attachmentList;
			
			int attCount = attachmentList.getAttCount();
			int attPosition = 0;
			int position = 0;
			
        	// Limit -1 keeps trailing empty strings, so contentParts has one more entry than there
        	// are [img] matches, and contentParts[n] is the text after the nth image that m finds.
        	// For example, a[img=u][/img] gives the parts a and an empty string.
        	String contentParts[] = content.split("(?i)\\[img=.*?\\].*?\\[/img\\]", -1);
        	Pattern p = Pattern.compile("(?i)\\[img=(.*?)\\].*?\\[/img\\]");
        	Matcher m = p.matcher(content);
        	
        	String part = contentParts[0];
        	
        	//[upload] tag
        	String dirtyParts[] = part.split("(?i)\\[upload=.*?\\].*?\\[/upload\\]", -1);
    		// The same pairing applies inside a piece: dirtyParts[i] is the text after the ith
    		// upload tag that dmatcher finds.
    		Pattern dpattern = Pattern.compile("(?i)\\[upload=(.*?)\\].*?\\[/upload\\]");
    		Matcher dmatcher = dpattern.matcher(part);
    		
			publishProgress(new Message(
						Message.Type.TEXT,
						Html.fromHtml(processTags(dirtyParts[0]), new ArticleImageGetter(context), tagHandler)));
    		
    		int i = 1;
    		while (dmatcher.find()) {
    			
    			// Reset for each tag, so an unparsable number leaves position at 0 and the first
    			// attachment is shown. Tag numbers are 1-based, so [upload=1] maps to index 0.
    			position = 0;
    			try {
	    			position = Integer.valueOf(dmatcher.group(1)) - 1;
    			} catch (Exception e) {
    				
    			}
    			
    			// attPosition counts the attachments already shown and caps them at attCount. An
    			// out-of-range number is skipped, but the text after it is still published. For
    			// example, with 2 attachments, [upload=3] gives position 2 and shows nothing.
    			if (attPosition < attCount && position >= 0 && position < attCount) {
    				
    				publishProgress(new Message(Message.Type.ATTACHMENT, position));
    				attPosition++;
    			}
    			
    			publishProgress(new Message(
						Message.Type.TEXT,
						Html.fromHtml(processTags(dirtyParts[i]), new ArticleImageGetter(context), tagHandler)));

    			i++;
    		}
        	
        	int n = 1;
        	// For each image match, the IMAGE is published first and then the text after it, using
        	// the same upload handling as the first piece. attPosition carries over, so the cap
        	// applies to the whole post.
        	while (m.find()) {
        		
        		String imageUrl = m.group(1);
        		publishProgress(new Message(Message.Type.IMAGE, imageUrl));
        		
        		part = contentParts[n];
        		
        		//[upload] tag
            	dirtyParts = part.split("(?i)\\[upload=(.*?)\\].*?\\[/upload\\]", -1);
        		dpattern = Pattern.compile("(?i)\\[upload=(.*?)\\].*?\\[/upload\\]");
        		dmatcher = dpattern.matcher(part);
        		
    			publishProgress(new Message(
						Message.Type.TEXT,
						Html.fromHtml(processTags(dirtyParts[0]), new ArticleImageGetter(context), tagHandler)));
	    		
	    		int j = 1;
	    		while (dmatcher.find()) {
	    			
	    			position = 0;
	    			try {
		    			position = Integer.valueOf(dmatcher.group(1)) - 1;
	    			} catch (Exception e) {
	    				
	    			}
	    			
	    			if (attPosition < attCount && position >= 0 && position < attCount) {
	    				
	    				publishProgress(new Message(Message.Type.ATTACHMENT, position));
	    				attPosition++;
	    			}
	    			
	    			// Guarded like the parse above: a non-numeric tag would end the background task.
	    			try {
	    				position = Integer.valueOf(dmatcher.group(1)) - 1;
	    			} catch (Exception e) {
	    				
	    			}
	    			
	    			publishProgress(new Message(
							Message.Type.TEXT,
							Html.fromHtml(processTags(dirtyParts[j]), new ArticleImageGetter(context), tagHandler)));
	
	    			j++;
	    		}
        		n++;
        	}
			
			return null;
		}
		
	}
	
	

	/**
	 * Turns forum markup into the HTML that Html.fromHtml and tagHandler understand, and order
	 * matters. &amp; is restored before bare URLs are matched, so & in a query string stays part
	 * of the link. Bare URLs are wrapped only when not preceded by =, [, ] or a quote, which skips
	 * the value inside [url=...]. Article and board anchors are rewritten only after every anchor
	 * has been created.
	 */
	private String processTags(String content) {
		
		// A leading and a trailing newline give the URL pattern below a character on each side, so
		// a link at the very start or end matches whole; trim() later removes them.
		content = "\n" + content + "\n";
		Log.i("text", content);
		
    	// Some results: [em12] becomes an img tag with source em12 for ArticleImageGetter. @abc
    	// becomes a user-abc tag pair, unless the name is followed by a dot or hyphen. A forum
    	// anchor to article/board/123 becomes an article-board-123 tag, which tagHandler splits on
    	// hyphens into board and id. Leftover tags of the listed kinds are stripped, and the
    	// remaining newlines become line breaks.
    	content = content
    			.replaceAll("\u001b\\[[0-9;]*[a-zA-Z@]", "") //ascii terminal escape
    			.replaceAll("\\[(em[abc]?\\d+)\\]", "<img src=\"$1\"/>")//emoticon
    			.replaceAll("(?s)(?i)\\[face=.*?\\](.*?)\\[/face\\]","$1")
    			.replaceAll("(?s)(?i)\\[size=.*?\\](.*?)\\[/size\\]","$1")
    			.replaceAll("(?s)(?i)\\[color=.*?\\](.*?)\\[/color\\]","$1")
    			.replaceAll("(?s)(?i)\\[code=.*?\\](.*?)\\[/code\\]", "<pre>$1</pre>")
    			
    			.replaceAll("(?s)(?i)\\[u\\](.*?)\\[/u\\]","<u>$1</u>")
    			.replaceAll("(?s)(?i)\\[i\\](.*?)\\[/i\\]","<i>$1</i>")
    			.replaceAll("(?s)(?i)\\[b\\](.*?)\\[/b\\]","<b>$1</b>")
    			
    			.replaceAll("(?s)(?i)\\[fly\\](.*?)\\[/fly\\]","$1") //fly
    			.replaceAll("(?i)\\[vote=.*?\\].*?\\[/vote\\]","") //remove vote
    			.replaceAll("(?i)\\[mp3=(.*?)\\](.*?)\\[/mp3\\]","[url=$1]$1[/url]") //mp3 to url
    			.replaceAll("(?i)\\[swf=(.*?)\\](.*?)\\[/swf\\]","[url=$1]$1[/url]") //swf to url
    			.replaceAll("(?i)(.*?)\\[email=(.*?)\\](.*?)\\[/email\\](.*?)","$1 <a href=\"mailto:$2\">$3</a> $4") //email to <a href>...</a>
    			.replaceAll("&amp;", "&")
    			.replaceAll("(?i)([^=\\[\\]\"])(https?://[0-9a-zA-Z&_/=#~!\\.\\-\\?]+)([^\\[\\]\"])","$1&nbsp;<a href=\"$2\">$2</a>&nbsp;$3") //protect url from [url=***]
    			.replaceAll("(?s)(?i)(.*?)\\[url=(.*?)\\](.*?)\\[/url\\](.*?)", "$1 <a href=\"$2\">$3</a> $4") //[url=...]...[/url] to <a href>...</a>
    			.replaceAll("@(?![0-9a-zA-Z]+[\\.\\-])([0-9a-zA-Z]+)","&nbsp;<user-$1>@$1</user-$1>&nbsp;") //auto-link @username
    			.replaceAll("(?i)<a href=\"http://(m|bbs6?)\\.byr\\.cn/#?!?article/(.*?)/(\\d+)\">(.*?)</a>","<article-$2-$3>$4</article-$2-$3>") //active link
    			.replaceAll("(?i)<a href=\"http://(m|bbs6?)\\.byr\\.cn/#?!?board/(.*?)\">(.*?)</a>","<board-$2>$3</board-$2>") //active link
    			.replaceAll("(?s)(?i)\\[/?(face|size|color|code|url|img|mp3|swf|email).*?\\]", "")//[...][/...]
    			.trim()
    			.replaceAll("\n", "<br />");
    	
    	return content;
	}
	
	   
	/**
	 * Html.fromHtml passes every tag it does not know to this handler. An opening tag records the
	 * current output length, and the matching closing tag reads the payload after the hyphen in
	 * the tag name and spans the text in between. One instance serves every fromHtml call, so the
	 * start indexes are fields that each new opening tag of the same kind overwrites.
	 */
	Html.TagHandler tagHandler = new Html.TagHandler() {

		private int attStartIndex = 0;
	    private int attEndIndex = 0;
	    private int userStartIndex = 0;
	    private int userEndIndex = 0;
	    private int articleStartIndex = 0;
	    private int articleEndIndex = 0;
	    private int boardStartIndex = 0;
	    private int boardEndIndex = 0;
	    
	    private String user_id;
	    private String thread_board_name;
	    private int thread_id;
	    private int attPosition;
	    private String board_name;
	    
	    @Override
	    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
	        if (opening) {
		    	if (tag.startsWith("att")) {
		    		startAtt(tag, output, xmlReader);
		    	} 
		    	if (tag.startsWith("user")) {
		    		startUser(tag, output, xmlReader);
		    	} 
		    	if (tag.startsWith("article")) {
		    		startArticle(tag, output, xmlReader);
		    	} 
		    	if (tag.startsWith("board")) {
		    		startBoard(tag, output, xmlReader);
		    	} 
	        } else {
		    	if (tag.startsWith("att")) {
		    		endAtt(tag, output, xmlReader);
		    	} 
		    	if (tag.startsWith("user")) {
		    		endUser(tag, output, xmlReader);
		    	} 
		    	if (tag.startsWith("article")) {
		    		endArticle(tag, output, xmlReader);
		    	} 
		    	if (tag.startsWith("board")) {
		    		endBoard(tag, output, xmlReader);
		    	}
	        }
	    }

		public void startAtt(String tag, Editable output,
				XMLReader xmlReader) {
			attStartIndex = output.length();
		}

		public void endAtt(String tag, Editable output,
				XMLReader xmlReader) {
			attEndIndex = output.length();
			// The index comes from the tag name itself; for example, att-3 gives 3.
			attPosition = Integer.parseInt(tag.split("-")[1]);
			output.setSpan(new AttTagSpan(attPosition), attStartIndex, attEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		
		public void startUser(String tag, Editable output, XMLReader xmlReader) {
			userStartIndex = output.length();
		}

		public void endUser(String tag, Editable output, XMLReader xmlReader) {
			userEndIndex = output.length();
			user_id = tag.split("-")[1];
			output.setSpan(new UserTagSpan(user_id), userStartIndex, userEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		
		public void startArticle(String tag, Editable output, XMLReader xmlReader) {
			articleStartIndex = output.length();
		}

		public void endArticle(String tag, Editable output, XMLReader xmlReader) {
			articleEndIndex = output.length();
			thread_board_name = tag.split("-")[1];
			// For example, article-board-123 splits into the board name board and the thread id
			// 123.
			thread_id = Integer.parseInt(tag.split("-")[2]);
			output.setSpan(new ArticleTagSpan(thread_board_name, thread_id), articleStartIndex, articleEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		
		public void startBoard(String tag, Editable output, XMLReader xmlReader) {
			boardStartIndex = output.length();
		}

		public void endBoard(String tag, Editable output, XMLReader xmlReader) {
			boardEndIndex = output.length();
			board_name = tag.split("-")[1];
			output.setSpan(new BoardTagSpan(board_name), boardStartIndex, boardEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}

	};    
}
