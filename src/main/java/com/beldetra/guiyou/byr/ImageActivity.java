/*
 * Shows one image from the "URL" intent extra full screen with pinch zoom, loaded through the
 * shared ImageLoader with a disc cache. A single tap toggles the action bar. For URLs ending in
 * .gif, the cached file is played in a GifMovieView once loading completes. The menu can copy the
 * cached file to external storage on a background task or hand the URL to another app. Saving
 * reads the disc-cache entry that the display step writes, since the options enable cacheOnDisc.
 */
package com.beldetra.guiyou.byr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.beldetra.guiyou.BaseActivity;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.utils.GifMovieView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageActivity extends BaseActivity {
	
	private DisplayImageOptions options;
	private String url;
	private ImageLoader imageLoader;
	/**
	 * Shared by the image tap listener and the GIF click listener so both toggle the same state.
	 */
	private boolean actionbar_visibility = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; overlay mode lets the image extend beneath the
		// action bar when it is shown.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // Set content view
        setContentView(R.layout.article_attachment_pager_item);
        
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        url = getIntent().getStringExtra("URL");
		
		imageLoader = ImageLoader.getInstance();
		File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).discCache(
				new UnlimitedDiscCache(cacheDir)).build();
		// Configures the process-wide singleton with an unlimited disc cache in the app cache
		// directory, which the GIF and save paths later read with getDiscCache().get(url).
		imageLoader.init(config);

		// Load and display image asynchronously
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		
        ImageViewTouch imageView = (ImageViewTouch) findViewById(R.id.article_attachment_pager_image);
		// Fits the whole image to the screen at first; zoom gestures change the scale from there.
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            public void onSingleTapConfirmed() {
            	if(actionbar_visibility){
            		getSupportActionBar().hide();
            		actionbar_visibility = false;
            	}else{
            		actionbar_visibility = true;
            		getSupportActionBar().show();
            	}
            }
		});
        
        // Declared final so the loading listener below can show and hide it.
        final ProgressBar spinner = (ProgressBar) findViewById(R.id.article_attachment_pager_loading);
        
        imageLoader.displayImage(url, imageView, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				spinner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				String message = null;
				// Maps each listed failure type to a toast message and hides the spinner in every
				// case.
				switch (failReason.getType()) {
				case IO_ERROR:
					message = "Input/Output error";
					break;
				case DECODING_ERROR:
					message = "Image can't be decoded";
					break;
				case NETWORK_DENIED:
					message = "Downloads are denied";
					break;
				case OUT_OF_MEMORY:
					message = "Out Of Memory error";
					break;
				case UNKNOWN:
					message = "Unknown error";
					break;
				}
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
				spinner.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				spinner.setVisibility(View.GONE);
				// Case-insensitive check that the URL ends in ".gif": "a/b.GIF" matches, but
				// "a/b.gif?x=1" does not.
				if(url.matches("(?i)^.*?\\.gif$")){
					DiscCacheAware mCache = imageLoader.getDiscCache();
					File gifFile = mCache.get(url);
					// When the cached file is there, the GIF view is shown and the method returns
					// before the static image is made visible; otherwise the decoded bitmap is
					// shown as a normal image.
					if(gifFile.exists()){
						// Display gif
						GifMovieView gif = (GifMovieView) findViewById(R.id.article_attachment_pager_gif);
						gif.setMovieResource(gifFile);
						gif.setVisibility(View.VISIBLE);
						// The GIF view is separate from the touch image view, so it needs its own
						// tap handler repeating the action-bar toggle.
						gif.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
				            	if(actionbar_visibility){
				            		getSupportActionBar().hide();
				            		actionbar_visibility = false;
				            	}else{
				            		actionbar_visibility = true;
				            		getSupportActionBar().show();
				            	}
							}
						});
						return;
					}
				}
				// view is the ImageViewTouch passed to displayImage.
				view.setVisibility(View.VISIBLE);
			}
        });
	}
	
	/**
	 * Copies the cached image to external storage off the UI thread, and reports each result
	 * through publishProgress so the toast is shown on the UI thread.
	 */
	class SaveImageTask extends AsyncTask<String, String, Void> {
		@Override
		protected Void doInBackground(String... arg) {
			String url = arg[0];
			DiscCacheAware mCache = imageLoader.getDiscCache();
			File imageFile = mCache.get(url);
			// When nothing is cached for the URL, the task ends without any message.
			if(imageFile.exists()){
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					// The file name is the last "/" segment of the URL, so "a/b/c.jpg" is saved as
					// c.jpg in a "guiyou" folder under external storage.
					String path = Environment.getExternalStorageDirectory().toString() + File.separator + "guiyou" + File.separator + url.split("/")[url.split("/").length -1];
					File SDFile = new File(path);
					// Creates the folder on first save so the FileOutputStream can open the file.
					if(!SDFile.getParentFile().exists())
						SDFile.getParentFile().mkdirs();
					// try-with-resources closes both streams even when the copy throws.
					try (InputStream fIn = new FileInputStream(imageFile);
							OutputStream fOut = new FileOutputStream(SDFile)) {
						byte[] bt = new byte[1024];
						int c;
						// Copies in 1024-byte chunks until read returns -1 at end of file.
						while((c = fIn.read(bt)) > 0) {
							fOut.write(bt, 0, c);
						}
						publishProgress("图片已保存 " + path);
					} catch (Exception e) {
						// Any failure while opening or copying is shown to the user as the
						// exception text.
						publishProgress(e.toString());
					}
				}else{
					publishProgress("SD卡不存在");
				}
			}
			return null;
	    }
		@Override
		protected void onProgressUpdate(String... msg) {
			Toast.makeText(getApplicationContext(), msg[0], Toast.LENGTH_SHORT).show();
		}
	}
	
	private void saveImage(){
		// Passes the displayed URL, which the task uses both as the cache key and for the file
		// name.
		new SaveImageTask().execute(url);
	}
	
	private void openInBrowser(){
		Uri u = Uri.parse(url);
		// ACTION_VIEW lets the system choose an app to open the image URL.
		startActivity(new Intent(Intent.ACTION_VIEW , u));
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.attachment, menu);
		// The attachment menu items are handled in onMenuItemSelected below.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
			case R.id.attachment_save:
				saveImage();
				break;
			case R.id.attachment_browser:
				openInBrowser();
				break;
		}
		// Every selection also goes to the superclass after the save or browser action.
		return super.onMenuItemSelected(featureId, item);
	}

}
