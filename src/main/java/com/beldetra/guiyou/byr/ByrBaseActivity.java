/*
 * Gives every activity built on it a sliding side menu with nine navigation entries. The menu is
 * attached in onPostCreate, after the subclass has set its content view in onCreate. Each entry's
 * list position is sent to one of the inherited goto methods.
 */
package com.beldetra.guiyou.byr;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.beldetra.guiyou.BaseActivity;
import com.beldetra.guiyou.R;

public class ByrBaseActivity extends BaseActivity {
	
	@Override 
	protected void onPostCreate(Bundle savedInstanceState) { 
		super.onPostCreate(savedInstanceState);

		// initSlidingMenu runs first, because it assigns sm, the field that onConfigurationChanged
		// and subclasses use later.
		initSlidingMenu();
		initMainMenu();
	}
	
	// Init sliding menu
	public void initSlidingMenu() {
		sm = new SlidingMenu(this);
		sm.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sm.setMenu(R.layout.slide_menu);

		// The order of these labels must match the case numbers in the click switch below, since
		// items are dispatched by position.
		String[] menuItemList = { "十大话题", "分区列表", "浏览历史", "最常访问", "收藏夹", "站内信",
				"提及我的文章", "回复我的文章", "搜索版面" };
		ListView slideMenuList = (ListView) findViewById(R.id.slide_menu_listview);
		slideMenuList.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
				R.layout.slide_menu_item, R.id.slide_menu_item_title, menuItemList));
		slideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions outside 0 to 8 fall through the switch and do nothing.
				switch (position) {
				case 0:
					gotoTopten();
					break;
				case 1:
					gotoSection();
					break;
				case 2:
					gotoHistory();
					break;
				case 3:
					gotoMostVisited();
					break;
				case 4:
					gotoFavorite();
					break;
				case 5:
					gotoMail();
					break;
				case 6:
					gotoMention();
					break;
				case 7:
					gotoReply();
					break;
				case 8:
					gotoBoardSearch();
					break;
				}// end switch
			}// end call back
		});// end listen
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // The menu width is re-read from the resource after a configuration change, such as a
	    // rotation, because that dimension can differ per configuration.
	    sm.setBehindWidthRes(R.dimen.slide_menu_width);
	}
}
