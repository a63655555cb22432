/*
 * Gives the BUPTInfo activities a shared sliding side menu and back-key handling. onPostCreate
 * builds the menu through initSlidingMenu, and both the action-bar home item and the back key
 * toggle it through the sm field. Menu rows map by position to navigation methods, and a second
 * back press within two seconds calls exit.
 */
package com.beldetra.guiyou.buptinfo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.beldetra.guiyou.BaseActivity;
import com.beldetra.guiyou.R;

/**
 * Super class of activities for BUPTInfo module.
 */
public class BuptInfoBaseActivity extends BaseActivity {

    /**
     * Time of the last back press that only warned; the start value 0 makes the first press always
     * warn.
     */
    private long exitTime = 0L;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        initSlidingMenu();
        initMainMenu();
    }

    /**
     * Create and initialize the sliding side menu.
     */
    protected void initSlidingMenu() {
        // sm is created here, so onOptionsItemSelected, onKeyDown and onConfigurationChanged rely
        // on onPostCreate having run first.
        sm = new SlidingMenu(this);
        sm.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        sm.setMenu(R.layout.slide_menu);

        initMainMenu();

        String[] menuItemList = new String[]{
                "北邮布告栏",
                "校内电话查询",
                "本部邮件查询",
                "宏福邮件查询",
                "开水供应时间",
        };

        ListView slideMenuList = (ListView) findViewById(R.id.slide_menu_listview);
        slideMenuList.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
                R.layout.slide_menu_item, R.id.slide_menu_item_title, menuItemList));
        slideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of menuItemList, so adding or reordering an entry
                // needs the same change here; positions past 4 do nothing.
                switch (position) {
                    case 0:
                        gotoBulletin();
                        break;
                    case 1:
                        gotoPhoneSearch();
                        break;
                    case 2:
                        gotoPostSearch("main");
                        break;
                    case 3:
                        gotoPostSearch("hongfu");
                        break;
                    case 4:
                        gotoWaterInfo();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggle the side menu on the content when the Home button in the
        // ActionBar is clicked
        switch (item.getItemId()) {
            case android.R.id.home:
                sm.toggle();
                break;
            default:
                break;
        }
        // Returns true for every item, so every selection counts as handled here.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Toggle the side menu on the content when the back button is
            // pressed
            sm.toggle();
            // Each back press also toggles the menu. A press more than 2000 ms after the stored
            // time only warns and restarts the window: presses at 10000 and 11500 ms exit on the
            // second, while presses at 10000 and 12500 ms warn twice.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the menu width from resources so it follows the new configuration, for example
        // after a rotation.
        sm.setBehindWidthRes(R.dimen.slide_menu_width);
    }
}
