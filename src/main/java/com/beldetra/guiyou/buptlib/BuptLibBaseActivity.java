/*
 * Gates every library screen on stored library credentials and gives it a shared slide-out
 * navigation menu. onPostCreate first builds the sliding menu. It then reads the buptlib_username
 * and buptlib_password preferences. If either is empty, a dialog offers to open the settings
 * screen for the "buptlib" category; otherwise init() runs at once. Subclasses put their data
 * loading in init(), so it runs only once both values are non-empty, either straight away or when
 * onActivityResult finds them after settings returns. The inherited sm field is assigned here and
 * later toggled by the home button and the back key, and resized on configuration changes.
 */
package com.beldetra.guiyou.buptlib;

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

public class BuptLibBaseActivity extends BaseActivity {
    /**
     * Links the settings launch in the dialog to the credential re-check in onActivityResult; it
     * is distinct from ByjwBaseActivity's 6385, so the two families of screens can tell their
     * requests apart.
     */
    public static final int REQUEST_CODE = 6386;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at zero
     * makes the first press always show the hint, because the current time minus zero is far above
     * 2000.
     */
    private long exitTime = 0;

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The menu is built before the credential check, so it already exists while the dialog is
        // up and the back key can toggle it.
        initSlidingMenu();
        initMainMenu();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String username = settings.getString("buptlib_username", "");
        String password = settings.getString("buptlib_password", "");

        // An empty string is the default for a missing key, so an unset value and a blank value
        // both lead to the prompt.
        if (username.isEmpty() || password.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您尚未设置图书馆帐号，请到「设置」中设置图书馆帐号")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Intent intent = new Intent(getApplicationContext(), SubSettingsActivity.class);
                            intent.putExtra("category", "buptlib");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, REQUEST_CODE);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
        } else {
            // Credentials are present, so subclass loading starts right away; the views set up in
            // a subclass's onCreate already exist at this point.
            init();
        }
    }

    // This is designed to be overrided.
    protected void init() {}

    /**
     * Creates the SlidingMenu, attaches it to this activity's content and fills its list with the
     * library sections; each tap is routed to an inherited goto method.
     */
    protected void initSlidingMenu() {
        sm = new SlidingMenu(this);
        sm.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        sm.setMenu(R.layout.slide_menu);
        initMainMenu();
        // The click switch maps positions 0 to 4 to these entries in order, so reordering or
        // adding entries requires matching changes to the cases.
        final String[] menuItemList = new String[] { "图书检索", "借阅信息", "借阅历史", "检索排行", "借阅排行" };
        final ListView slideMenuList = (ListView) findViewById(R.id.slide_menu_listview);
        final ListAdapter adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.slide_menu_item, R.id.slide_menu_item_title, menuItemList);
        slideMenuList.setAdapter(adapter);
        slideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A position outside 0 to 4 matches no case and does nothing.
                switch (position) {
                    case (0):
                        gotoBookSearch();
                        break;
                    case (1):
                        gotoBorrowingBooks();
                        break;
                    case (2):
                        gotoBorrowingHistory();
                        break;
                    case (3):
                        gotoSearchRanking();
                        break;
                    case (4):
                        gotoBorrowRanking();
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (REQUEST_CODE):
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String username = settings.getString("buptlib_username", "");
                String password = settings.getString("buptlib_password", "");

                // The outcome depends only on the stored preferences, not on resultCode, so
                // backing out of settings after saving both values still continues to init().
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
        // Returns true for every item, so this activity claims all option items as handled, though
        // only the home button acts.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each back press toggles the sliding menu and then checks the two-second window. Example:
        // a press at t=10000 shows the hint and stores 10000; a press at t=11500 gives 1500, which
        // is not above 2000, so exit() runs; a press at t=12500 instead would show the hint again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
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
        // Reapplies the menu width from the dimension resource so the width follows the values for
        // the new configuration, for example after rotation.
        sm.setBehindWidthRes(R.dimen.slide_menu_width);
    }
}
