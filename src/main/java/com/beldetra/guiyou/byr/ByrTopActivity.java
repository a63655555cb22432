/*
 * On top-level screens, both the home button and the Back key toggle the sliding menu. A second
 * Back press within 2000 ms of the first closes the app through exit().
 */
package com.beldetra.guiyou.byr;

import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

public class ByrTopActivity extends ByrBaseActivity {
	/**
	 * Starts at zero, so the first Back press always shows the toast and records the time.
	 */
	private long exitTime = 0;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			sm.toggle();
			break;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			sm.toggle();
			// If the first press is at t and the next at t+1500, the difference is not over 2000,
			// so the app exits; at t+2500 the toast shows again and the timer restarts.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				exit(); 
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
