/*
 * Shows an article's attachments as a list that does not scroll on its own. setAttachment parses
 * the attachment JSON on a background AsyncTask into an AttachmentList. Back on the UI thread it
 * installs an AttachmentAdapter, grows the list to its full content height and wires item clicks.
 * Image rows open ArticleImagePagerActivity with the image URLs and names. Other rows ask for
 * confirmation, download the bytes through ByrClient and write them under a "guiyou" folder on
 * external storage. The attList field is set by the task before the click listener is attached,
 * and the click, launch and download code all read it.
 */
package com.beldetra.guiyou.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.ByrBinaryHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.byr.ArticleImagePagerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAttachmentView extends ListView {
	private Context context;
	private DisplayImageOptions options;
	private DisplayImageOptions fileoptions;
	private ImageLoader imageLoader;
	private AttachmentList attList;
	private int layoutID;

	public ArticleAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ArticleAttachmentView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Sets up the shared ImageLoader singleton with ByrImageDownloader and an unlimited disc cache
	 * in the app cache directory. options caches thumbnails on disc; fileoptions shows the blank
	 * drawable when a file-type icon URI is empty or fails to load.
	 */
	private void init() {
		File cacheDir = StorageUtils.getCacheDirectory(context);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).imageDownloader(new ByrImageDownloader(context))
				.discCache(new UnlimitedDiscCache(cacheDir)).build();
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
		fileoptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.blank)
				.showImageOnFail(R.drawable.blank).build();
	}

	private void adjustHeight() { // 把item高度和分割线高度加起来,设置给listview
									// 这样listview就不会滚动了
		int totalHeight = 0;
		ListAdapter listAdapter = this.getAdapter();
		if (listAdapter == null) {
			return;
		}
		// Each row is built fresh and measured with unspecified constraints, so its measured
		// height is its natural content height.
		for (int i = 0; i < getCount(); i++) {
			View listItem = listAdapter.getView(i, null, this);
			listItem.measure(0, 0); // 计算子项宽度和高度
			totalHeight += listItem.getMeasuredHeight(); // 累加高度
		}
		ViewGroup.LayoutParams params = this.getLayoutParams();
		// Example: three 60px rows with a 2px divider give 3*60 + 2*2 = 184. Math.max keeps an
		// empty adapter from adding a negative divider count.
		params.height = totalHeight + this.getDividerHeight()
				* Math.max(this.getAdapter().getCount() - 1, 0);
		this.setLayoutParams(params);
	}

	/**
	 * layoutID must be stored before the task starts, because doInBackground reads it to build the
	 * adapter. Each call starts a new task.
	 */
	public void setAttachment(JSONObject att, int id) {
		layoutID = id;
		new LoadAttachmentTask().execute(att);
	}

	public class LoadAttachmentTask extends
			AsyncTask<JSONObject, String, AttachmentAdapter> {

		/**
		 * Runs off the UI thread. On a JSONException it publishes the error text as progress and
		 * returns null, so onPostExecute receives a null adapter.
		 */
		@Override
		protected AttachmentAdapter doInBackground(JSONObject... params) {
			JSONObject attachment = params[0];
			try {
				attList = new AttachmentList(attachment);
			} catch (JSONException e) {
				e.printStackTrace();
				this.publishProgress(e.toString());
				return null;
			}
			return new AttachmentAdapter(context, attList, layoutID);
		}

		/**
		 * The adapter is set before adjustHeight, which reads getAdapter and returns early when
		 * there is none.
		 */
		@Override
		protected void onPostExecute(AttachmentAdapter mAdapter) {
			setAdapter(mAdapter);
			adjustHeight();
			setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The row's is_image flag decides between opening the image pager and offering
					// a download.
					if (attList.get(position).is_image) {
						startImagePagerActivity(position);
					} else {
						downloadAttachment(position);
					}
				}
			});
		}
	}

	/**
	 * Binds each AttachmentList entry to a row inflated from the given layout, which must contain
	 * the info, name and image view ids.
	 */
	public class AttachmentAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Attachment mAttachment;
		private AttachmentList mList;
		private int layoutID;

		public AttachmentAdapter(Context context, AttachmentList list,
				int layoutID) {
			mInflater = LayoutInflater.from(context);
			mList = list;
			this.layoutID = layoutID;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A convertView is reused only when it carries a ViewHolder tag. adjustHeight passes
			// null, so it always gets freshly inflated rows.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(layoutID, null);
				TextView infoView = (TextView) convertView
						.findViewById(R.id.article_attachment_item_info);
				TextView nameView = (TextView) convertView
						.findViewById(R.id.article_attachment_item_name);
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.article_attachment_item_image);
				holder.infoView = infoView;
				holder.nameView = nameView;
				holder.imageView = imageView;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			mAttachment = mList.get(position);
			holder.infoView.setText(mAttachment.info);
			holder.nameView.setText(mAttachment.name);
			if (mAttachment.is_image) {
				imageLoader.displayImage(mAttachment.thumbnail_small,
						holder.imageView, options, null);
			} else {
				String fileUrl = String.format("assets://%s.png",
						mAttachment.filetype);
				imageLoader.displayImage(fileUrl, holder.imageView,
						fileoptions, null);
			}
			return convertView;
		}
	}

	/**
	 * Passes the attachment's own position field rather than the list row index, together with the
	 * image URL and name lists taken from attList.
	 */
	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(context, ArticleImagePagerActivity.class);
		intent.putExtra("POSITION", attList.get(position).position);
		intent.putStringArrayListExtra("URLS", attList.getImageUrls());
		intent.putStringArrayListExtra("NAMES", attList.getImageNames());
		context.startActivity(intent);
	}

	/**
	 * name and url are captured as finals for the dialog and response callbacks. Nothing is
	 * fetched unless the positive button is pressed; the negative button only dismisses.
	 */
	private void downloadAttachment(int position) {
		final Attachment attachment = attList.get(position);
		final String name = attachment.name;
		final String url = attachment.url;
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage(String.format("下载 %s ？", name))
				.setNegativeButton("没事", null)
				.setPositiveButton("下载",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT)
										.show();
								ByrClient client = new ByrClient(context);
								client.downloadAttachment(url,
										new ByrBinaryHttpResponseHandler() {

											@Override
											public void onSuccess(
													byte[] binaryData) {
												// The downloaded bytes are written in one piece by
												// saveFile under the attachment's name.
												saveFile(name, binaryData);
											}

											@Override
											public void onFailure(
													Throwable error,
													byte[] binaryData) {
												Toast.makeText(
														context,
														"下载失败 "
																+ error.toString(),
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							}
						}).show();
	}

	/**
	 * Writes only when external storage is mounted, to external storage/guiyou/fileName, and
	 * creates the parent folder if it is missing. Any exception, including the containment check
	 * below, ends as a toast showing its text.
	 */
	private void saveFile(String fileName, byte[] data) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String downloadDir = Environment.getExternalStorageDirectory()
					.toString() + File.separator + "guiyou" + File.separator
					+ fileName;
			File downloadFile = new File(downloadDir);
			File baseDir = new File(Environment.getExternalStorageDirectory(),
					"guiyou");
			try {
				// The name is checked before any folder is created or byte written, so a name
				// resolving outside guiyou writes nothing.
				if (!isInsideDir(baseDir, downloadFile)) {
					throw new IOException("无效的文件名 " + fileName);
				}
				if (!downloadFile.getParentFile().exists()) {
					downloadFile.getParentFile().mkdirs();
				}
				// The error is only shown as a toast.
				OutputStream fout = new FileOutputStream(downloadFile);
				try {
					fout.write(data);
				} finally {
					fout.close();
				}
				Toast.makeText(context, "下载完成 " + downloadDir,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(context, "SD卡不存在", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and symlinks are resolved first. The
	 * trailing separator matters. For example, /sdcard/guiyou/a.txt passes.
	 * /sdcard/guiyou/../a.txt resolves to /sdcard/a.txt and fails. /sdcard/guiyouX/a also fails,
	 * even though it shares the text prefix.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Kept in each row's tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView imageView;
		TextView infoView;
		TextView nameView;
	}
}
