/*
 * Base class for the app's screens. It registers each activity with the Guiyou application object,
 * dims the window with a semi-transparent black overlay while the application's dark_mode flag is
 * set, and builds the right-hand sliding main menu. Menu taps and subclasses call the goto
 * methods, each of which starts one screen through an explicit intent, adding extras such as TYPE,
 * CATEGORY or CAMPUS that the target reads. Update checking works in two steps: checkUpdate
 * fetches version info asynchronously and stores it in fields, and showUpdateDialog then reads
 * those fields. Subclasses must assign sm, contentView and progressView before they use
 * initMainMenu or showProgress.
 */
package com.beldetra.guiyou;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.beldetra.guiyou.buptinfo.BulletinListActivity;
import com.beldetra.guiyou.buptinfo.PhoneSearchActivity;
import com.beldetra.guiyou.buptinfo.PostSearchActivity;
import com.beldetra.guiyou.buptinfo.WaterInfoActivity;
import com.beldetra.guiyou.buptlib.BookSearchActivity;
import com.beldetra.guiyou.buptlib.BorrowRankingActivity;
import com.beldetra.guiyou.buptlib.BorrowingBooksActivity;
import com.beldetra.guiyou.buptlib.BorrowingHistoryActivity;
import com.beldetra.guiyou.buptlib.SearchRankingActivity;
import com.beldetra.guiyou.byjw.ExamsActivity;
import com.beldetra.guiyou.byjw.GpaActivity;
import com.beldetra.guiyou.byjw.RecordsActivity;
import com.beldetra.guiyou.byr.BoardSearchActivity;
import com.beldetra.guiyou.byr.FavoriteActivity;
import com.beldetra.guiyou.byr.HistoryActivity;
import com.beldetra.guiyou.byr.MailBoxActivity;
import com.beldetra.guiyou.byr.MostVisitedActivity;
import com.beldetra.guiyou.byr.ReferListActivity;
import com.beldetra.guiyou.byr.SectionActivity;
import com.beldetra.guiyou.byr.ToptenActivity;
import com.beldetra.guiyou.utils.GuiyouClient;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends SherlockActivity {
    /**
     * Assigned by subclasses; initMainMenu configures it and throws a NullPointerException if it
     * is still null.
     */
    public SlidingMenu sm;
    /**
     * showProgress swaps this view with progressView, so both must be set before it is called.
     */
    public View contentView;
    public View progressView;
    /**
     * Overlay added to the window manager in onResume while dark mode is on; null means no overlay
     * is currently attached.
     */
    public TextView darkView;
    /**
     * Installed versionCode, read in checkUpdate and compared with the server's version_number.
     */
    private int versionNumber;
    /**
     * These fields are filled from the update response in checkUpdate and read later by
     * showUpdateDialog; storeUrl and apkUrl are set only when the server reports a newer version.
     */
    private int updateVersionNumber;
    private String updateVersionName;
    private String storeUrl;
    private String apkUrl;
	
	/**
	 * Shows exactly one of the two views: true hides the content behind the progress view, and
	 * false does the reverse.
	 */
	public void showProgress(final boolean show) {
	    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        contentView.setVisibility(show ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Guiyou application = ((Guiyou)getApplication());
		// Registers every activity built on this class with the application object.
		application.addActivity(this);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    Guiyou application = ((Guiyou)getApplication());
	    WindowManager mWindowManager = (WindowManager)
	            getSystemService(Context.WINDOW_SERVICE);
        // Checked on every resume, so a dark-mode change made on another screen takes effect when
        // the user returns here; the null checks keep at most one overlay attached per activity.
        if (application.dark_mode) { 
            if (darkView == null) {  
                // Full-size window that cannot take focus or touches, so input still reaches the
                // activity underneath while the overlay only dims it.
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.TYPE_APPLICATION,
                        LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                darkView = new TextView(this);
                // ARGB colour: alpha 0x99 (153 of 255, about 60% opaque) over black.
                darkView.setBackgroundColor(0x99000000);
                mWindowManager.addView(darkView, lp);
            }
        } else {
            if (darkView != null) {
                // Clearing the reference lets a later resume add a fresh overlay if dark mode is
                // turned back on.
                mWindowManager.removeView(darkView);
                darkView = null;
            }
        }
	}

	@Override
	protected void onDestroy() {
		// The dark mode overlay lives in the window manager, not in the activity's own views.
		if (darkView != null) {
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(darkView);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button closes this screen; the item is still passed to the
		// superclass, and its result is returned.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void initMainMenu() {
		// Requires sm to be set already; the main menu fills the secondary (right) side.
		sm.setBehindWidthRes(R.dimen.slide_menu_width);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setSecondaryMenu(R.layout.main_menu);
		
		// Each position in this array is a case in the click switch below; reordering or inserting
		// a label without updating the switch sends taps to the wrong action.
		String[] mainItemList = {"北邮人论坛", "北邮教务", "北邮图书馆", 
				"校园信息", "设置", "检查更新", "关于贵邮", "反馈", "捐助"};
		ListView mainMenuList = (ListView) findViewById(R.id.main_menu_listview);
		mainMenuList.setAdapter(new ArrayAdapter<String>(
			getApplicationContext(), R.layout.main_menu_item, R.id.main_menu_item_title, mainItemList));
		mainMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					gotoTopten();
					break;
				case 1:
					// Opens the records screen with CATEGORY "current".
					gotoRecords("current");
					break;
				case 2:
					gotoBookSearch();
					break;
				case 3:
					gotoBulletin();
					break;
				case 4:
					gotoSettings();
					break;
				case 5:
					checkUpdate();
					break;
				case 6:
					gotoAbout();
					break;
				case 7:
					feedBack();
					break;
				case 8:
					donate();
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Every goto method builds an explicit intent for one screen, sets FLAG_ACTIVITY_NEW_TASK and
	 * starts it from this activity; only the target class and the extras differ.
	 */
	public void gotoTopten() {
		Intent intent = new Intent(getApplicationContext(), ToptenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoSection() {
		Intent intent = new Intent(getApplicationContext(), SectionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoHistory() {
		Intent intent = new Intent(getApplicationContext(), HistoryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoMostVisited() {
		Intent intent = new Intent(getApplicationContext(), MostVisitedActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoFavorite() {
		Intent intent = new Intent(getApplicationContext(), FavoriteActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoMail() {
		Intent intent = new Intent(getApplicationContext(), MailBoxActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Shares ReferListActivity with gotoReply; the TYPE extra, "at" here, selects the list, and
	 * the same values are used by CheckNotificationReceiver.
	 */
	public void gotoMention() {
		Intent intent = new Intent(getApplicationContext(), ReferListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("TYPE", "at");
		startActivity(intent);
	}
	
	public void gotoReply() {
		Intent intent = new Intent(getApplicationContext(), ReferListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("TYPE", "reply");
		startActivity(intent);
	}

	public void gotoBoardSearch() {
		Intent intent = new Intent(getApplicationContext(), BoardSearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * category is passed through unchanged as the CATEGORY extra; the main menu passes "current".
	 */
	public void gotoRecords(String category) {
		Intent intent = new Intent(getApplicationContext(), RecordsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("CATEGORY", category);
		startActivity(intent);
	}
	
	public void gotoExams() {
		Intent intent = new Intent(getApplicationContext(), ExamsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoGpa() {
		Intent intent = new Intent(getApplicationContext(), GpaActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoBookSearch() {
		Intent intent = new Intent(getApplicationContext(), BookSearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoBorrowingBooks() {
		Intent intent = new Intent(getApplicationContext(), BorrowingBooksActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoBorrowingHistory() {
		Intent intent = new Intent(getApplicationContext(), BorrowingHistoryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoSearchRanking() {
		Intent intent = new Intent(getApplicationContext(), SearchRankingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoBorrowRanking() {
		Intent intent = new Intent(getApplicationContext(), BorrowRankingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoBulletin() {
		Intent intent = new Intent(getApplicationContext(), BulletinListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * campus is passed through unchanged as the CAMPUS extra.
	 */
	public void gotoPostSearch(String campus) {
		Intent intent = new Intent(getApplicationContext(), PostSearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("CAMPUS", campus);
		startActivity(intent);
	}
	
	public void gotoPhoneSearch() {
		Intent intent = new Intent(getApplicationContext(), PhoneSearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void gotoWaterInfo() {
		Intent intent = new Intent(getApplicationContext(), WaterInfoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * With CLEAR_TOP, if Settings is already in the task, the screens above it are closed and that
	 * instance is brought forward instead of a second copy being stacked; gotoAbout works the same
	 * way.
	 */
	public void gotoSettings() {
		Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}
	
	/**
	 * Shows a progress toast, reads the installed versionCode, then queries the server
	 * asynchronously; the outcome arrives in the handler below, not as a return value.
	 */
	public void checkUpdate() {
		Toast.makeText(getApplicationContext(), "正在检查更新", 
				Toast.LENGTH_SHORT).show();
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		versionNumber = pinfo.versionCode;
		GuiyouClient client = new GuiyouClient(this);
		client.getUpdateInfo(new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject results) {
				try {
					updateVersionNumber = results.getInt("version_number");
					updateVersionName = results.getString("version_name");
					// Example: installed 20 and server 20 gives the up-to-date toast, while server
					// 21 reads the two URLs and opens the dialog. A missing or non-integer
					// version_number, or missing URLs when an update exists, ends in the failure
					// toast.
					if (updateVersionNumber <= versionNumber) {
						Toast.makeText(getApplicationContext(), "已是最新版本", 
								Toast.LENGTH_SHORT).show();
					} else {
						storeUrl = results.getString("store_url");
						apkUrl = results.getString("apk_url");
						showUpdateDialog();
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "检查更新失败", 
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				Toast.makeText(getApplicationContext(), "检查更新失败", 
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			
		});
	}
	
	/**
	 * Relies on the fields set in checkUpdate's success callback. The title shows
	 * updateVersionName, the positive button opens storeUrl and the neutral button opens apkUrl,
	 * each with ACTION_VIEW; the negative button has no listener and only dismisses the dialog.
	 */
	public void showUpdateDialog() {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(storeUrl);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			
		};
		final DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(apkUrl);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			
		};
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("更新提示")
			.setPositiveButton("Google Play 更新", listener)
			.setMessage(String.format("发现新版本 %s，是否更新？", updateVersionName))
			.setNeutralButton("下载apk", listener2)
			.setNegativeButton("暂不更新", null)
			.create();
		dialog.show();
	}
	
	public void gotoAbout() {
		Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}
	
	public void feedBack() {
		try {
			// If no app can handle this mailto intent, startActivity throws, and the catch shows
			// the address in a long toast instead.
			Uri uri = Uri.parse("mailto:developer@guiyou.example");
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra(Intent.EXTRA_EMAIL, "developer@guiyou.example");
			intent.putExtra(Intent.EXTRA_SUBJECT, "「贵邮」反馈");
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), 
					"请发送邮件到developer@guiyou.example提交反馈，谢谢！", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Unlike the other navigation methods, this sets no flags, so the donation page opens as an
	 * ordinary new screen on the current task.
	 */
	public void donate() {
		Intent intent = new Intent(getApplicationContext(), DonateActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Hands exiting to the application object by calling its onTerminate directly.
	 */
	public void exit() {
		Guiyou application = ((Guiyou)getApplication());
		application.onTerminate();
	}
}
