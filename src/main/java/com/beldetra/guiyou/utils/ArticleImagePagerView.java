/*
 * Shows a swipeable, zoomable gallery of remote images. setImages installs an adapter over
 * parallel URL and name lists. Each page the adapter inflates loads its picture through the shared
 * ImageLoader; when the name ends in .gif and the download sits in the disc cache, the page uses a
 * GifMovieView fed from that cached file instead. A tap on any page toggles the host activity's
 * ActionBar through the shared actionbar_visibility flag. onInterceptTouchEvent reads the current
 * page's zoom scale and sets switch_enabled, and onTouchEvent then obeys that flag, so paging
 * stays off while an image is zoomed in.
 */
package com.beldetra.guiyou.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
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
import com.beldetra.guiyou.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.ArrayList;

public class ArticleImagePagerView extends ViewPager {
	
    /**
     * Used for the loader configuration, page inflation and toasts; the adapter also casts it to
     * SherlockActivity.
     */
    private Context context;
    
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	//ActionBar是否可见，初始为true
	private boolean actionbar_visibility = true;
	//ViewPager滑动开关
	private boolean switch_enabled = true;
    
    /*
     * 构造方法
     * @Context ctx 需为SherlockActivity
     */
	public ArticleImagePagerView(Context ctx) {
		super(ctx);
		context = ctx;
		init();
	}
	
    public ArticleImagePagerView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;
		init();
    }
	
    private void init() {
		//初始化imageLoader和options
		imageLoader = ImageLoader.getInstance();
		// The same directory backs the UnlimitedDiscCache that onLoadingComplete later reads gif
		// files back from.
		File cacheDir = StorageUtils.getCacheDirectory(context);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		    .imageDownloader(new ByrImageDownloader(context))
			.discCache(new UnlimitedDiscCache(cacheDir))
			.build();
		// ImageLoader is a process-wide singleton, and it is initialized again each time a pager
		// is constructed.
		imageLoader.init(config);
		// cacheOnDisc must stay true: the gif branch reads the downloaded file back from the disc
		// cache and skips animation when that file is absent.
		options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
    }
	

    /*
     * 定义图片Adapter
     */
    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * Parallel to urls: names.get(i) decides whether page i is treated as a gif, so both lists
         * need the same length.
         */
        private ArrayList<String> urls;
        private ArrayList<String> names;
        private LayoutInflater inflater;
        private SherlockActivity activity;

        ImagePagerAdapter(ArrayList<String> url_list, ArrayList<String> name_list) {
            urls = url_list;
            names = name_list;
            inflater = LayoutInflater.from(context);
            // Throws ClassCastException unless the pager was created with a SherlockActivity
            // context.
            activity = (SherlockActivity)context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View view) {

        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int index) {
            final View imageLayout = inflater.inflate(R.layout.article_attachment_pager_item, view, false);
			// The page index as a string tag lets onInterceptTouchEvent find the current page's
			// ImageViewTouch through findViewWithTag.
			imageLayout.setTag(String.valueOf(index));
            //获取该位置的ImageViewTouch
            ImageViewTouch imageView = (ImageViewTouch)imageLayout.findViewById(R.id.article_attachment_pager_image);
            imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
			//添加单击事件监听器
			imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener(){
                    @Override
                    public void onSingleTapConfirmed(){
						//显示或隐藏ActionBar
                        if(actionbar_visibility){
                            activity.getSupportActionBar().hide();
							actionbar_visibility = false;
                        }else{
							actionbar_visibility = true;
                            activity.getSupportActionBar().show();
                        }
                    }
                });

			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.article_attachment_pager_loading);
            // The listener drives the spinner: it is shown when loading starts and hidden on
            // failure or completion.
            imageLoader.displayImage(urls.get(index), imageView, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Maps the failure type to a short text shown as a toast.
                        String message = null;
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
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        spinner.setVisibility(View.GONE);
						//若图片为gif，则使用Movie显示动画
						if(names.get(index).matches("(?i)^.*?\\.gif$")){
							DiscCacheAware discCache = imageLoader.getDiscCache();
							// Reads back the file the loader just saved, which exists only because
							// the options enable disc caching.
							File cacheFile = discCache.get(urls.get(index));
							//判断是否有缓存
							if(cacheFile.exists()){
								GifMovieView gifview = (GifMovieView)imageLayout.findViewById(R.id.article_attachment_pager_gif);
								gifview.setMovieResource(cacheFile);
								gifview.setVisibility(View.VISIBLE);
								gifview.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View view) {
											if(actionbar_visibility){
												activity.getSupportActionBar().hide();
												actionbar_visibility=false;
											}
											else{
												actionbar_visibility=true;
												activity.getSupportActionBar().show();
											}
										}

									});
								// Returning here skips making the static image view visible, so
								// only the animated GifMovieView shows.
								return;
							}
						}
                        view.setVisibility(View.VISIBLE);
                    }
                });

            ((ViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page layout itself as the key, so comparing the view
            // with the key is enough.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, and restoreState ignores whatever it receives.
            return null;
        }

        @Override
        public void startUpdate(View view) {
			// The title shows the 1-based current page over the total; for example, item 2 of 5
			// gives "3/5".
			activity.setTitle(String.format("%d/%d", ArticleImagePagerView.this.getCurrentItem() + 1, this.getCount()));
        }
    }

	/*
	 * 改写该方法以屏蔽手势导致的图片错乱
	 * 即当getScale大于1，屏蔽ViewPager的onInterceptTouchEvent方法
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		int index = this.getCurrentItem();
		// Relies on the tag set in instantiateItem to locate the current page's image view.
		ImageViewTouch imageview = (ImageViewTouch)this.findViewWithTag(String.valueOf(index)).findViewById(R.id.article_attachment_pager_image);
		float scale = imageview.getScale();
		// A scale of 1 means unzoomed. A scale of 1.5 gives diff 0.5, so paging is blocked and the
		// drag goes to the image view for panning; a scale of 1.0 gives 0 and paging works
		// normally.
		float diff = scale - 1;
		if(diff <= 0){
			//不屏蔽滑动
			switch_enabled = true;
			return super.onInterceptTouchEvent(ev);
		}
		else{
			// Cleared so that onTouchEvent also refuses the gesture while the image is zoomed.
			switch_enabled = false;
			return false;
		}
	}
	
	/*
	 * 改写该方法以屏蔽手势导致的图片错乱
	 */
	public boolean onTouchEvent(MotionEvent ev){
		// Holds the value set by the last onInterceptTouchEvent; while it is false the pager
		// consumes no touches.
		if(switch_enabled){
			return super.onTouchEvent(ev);
		}
		else{
			return false;
		}
	}

	/*
	 *画廊设置图片方法
	 */
	public void setImages(int pos, ArrayList<String> urls, ArrayList<String> names){
		// Builds a new adapter on every call; pos should be a valid index into urls.
		this.setAdapter(new ImagePagerAdapter(urls, names));
		// Runs after setAdapter so that the position refers to the new pages.
		this.setCurrentItem(pos);
	}

}
