/*
 * Makes every exam-records screen depend on stored byjw credentials and share a slide-out menu of
 * record views. After the base class runs, onPostCreate builds the menu and checks the
 * byjw_username and byjw_password preferences. If either is missing or blank, a dialog leads to
 * the settings screen for the "byjw" category. Otherwise, and also when onActivityResult later
 * finds both values, the subclass's init() starts loading. Cancelling the dialog, or returning
 * from settings without both values, finishes the activity.
 */
package com.beldetra.guiyou.byjw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.beldetra.guiyou.BaseActivity;
import com.beldetra.guiyou.R;
import com.beldetra.guiyou.SubSettingsActivity;

public class ByjwBaseActivity extends BaseActivity {
    /**
     * Tags the settings request started from the dialog so onActivityResult re-checks the byjw
     * credentials only for that request.
     */
    public static final int REQUEST_CODE = 6385;

    /**
     * Time of the last back press that showed the exit hint, in milliseconds; zero until the first
     * such press.
     */
    private long exitTime = 0;

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Building the menu first means sm is set before any back press or home tap can reach the
        // handlers that toggle it.
        initSlidingMenu();
        initMainMenu();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String username = settings.getString("byjw_username", "");
        String password = settings.getString("byjw_password", "");

        // getString falls back to "", so an absent key and an empty value are treated the same
        // way.
        if (username.isEmpty() || password.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您尚未设置教务帐号，请到「设置」中设置教务帐号")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Intent intent = new Intent(getApplicationContext(), SubSettingsActivity.class);
                            intent.putExtra("category", "byjw");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, REQUEST_CODE);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Without credentials there is nothing to load, so cancelling the
                            // prompt leaves the screen.
                            finish();
                        }
                    })
                    .show();
        } else {
            init();
        }
    }

    // This is designed to be overrided.
    protected void init() {}

    protected void initSlidingMenu() {
        sm = new SlidingMenu(this);
        sm.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        sm.setMenu(R.layout.slide_menu);
        initMainMenu();
        // Entries 0 to 2 all open the records screen with different filters ("current", "all",
        // "failed"), while 3 and 4 open the GPA and exam screens; the switch relies on this order.
        final String[] menuItemList = new String[] { "本学期成绩", "所有及格成绩", "不及格成绩", "GPA计算", "考试安排" };
        final ListView slideMenuList = (ListView) findViewById(R.id.slide_menu_listview);
        final ListAdapter adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.slide_menu_item, R.id.slide_menu_item_title, menuItemList);
        slideMenuList.setAdapter(adapter);
        slideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                switch (position) {
                    case (0):
                        gotoRecords("current");
                        break;
                    case (1):
                        gotoRecords("all");
                        break;
                    case (2):
                        gotoRecords("failed");
                        break;
                    case (3):
                        gotoGpa();
                        break;
                    case (4):
                        gotoExams();
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The preferences are read again because the settings screen may have changed them;
            // resultCode is not consulted.
            case (REQUEST_CODE):
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String username = settings.getString("byjw_username", "");
                String password = settings.getString("byjw_password", "");

                if (username.isEmpty() || password.isEmpty()) {
                    // We still do not have username nor password. Need to exit the activity.
                    finish();
                } else {
                    // Restart the init() method, now that we are safe to continue
                    init();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                sm.toggle();
                break;
        }
        // Every option item reports as consumed; the home button is the only one that changes
        // anything.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // The menu toggles on every back press. Only a second press within 2000 ms of the one
            // that showed the hint exits: with hint at t=5000, a press at t=6900 exits, while one
            // at t=7100 shows the hint again and stores 7100.
            sm.toggle();
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                exit();
            }
            return true;
        }
        // If didn't consume this KeyDown event, go with the default event handling routine
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The menu width is re-read from resources because it may differ between configurations.
        sm.setBehindWidthRes(R.dimen.slide_menu_width);
    }
}
