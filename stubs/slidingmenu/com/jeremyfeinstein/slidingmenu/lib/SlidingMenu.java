/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry
 * serves; compiled with the app. It has only the members the app calls. The menus are inflated
 * into a layer laid over the activity's content, so they join the activity's view tree: the left
 * menu at the left edge, the secondary (right) menu at the right edge, both hidden until shown.
 * toggle() shows and hides the left menu. There is no sliding animation and no swipe handling.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View menu;
	private View secondaryMenu;
	private int behindWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	/** Lays the menu layer over the activity's content view. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		menu = addPanel(menu, layoutResId, Gravity.LEFT);
	}

	public void setSecondaryMenu(int layoutResId) {
		secondaryMenu = addPanel(secondaryMenu, layoutResId, Gravity.RIGHT);
	}

	public void setBehindWidthRes(int resId) {
		behindWidth = getResources().getDimensionPixelSize(resId);
		for (View panel : new View[] { menu, secondaryMenu }) {
			if (panel != null) {
				panel.getLayoutParams().width = behindWidth;
				panel.requestLayout();
			}
		}
	}

	/** Which menus exist follows from setMenu and setSecondaryMenu here; the mode changes nothing. */
	public void setMode(int mode) {
	}

	/** Without swipe handling, the touch mode changes nothing. */
	public void setTouchModeAbove(int touchMode) {
	}

	/** Shows the left menu when it is hidden, hides it when it shows. */
	public void toggle() {
		if (menu != null) {
			menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	private View addPanel(View old, int layoutResId, int gravity) {
		if (old != null) {
			removeView(old);
		}
		View panel = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		addView(panel, new FrameLayout.LayoutParams(behindWidth, ViewGroup.LayoutParams.MATCH_PARENT, gravity));
		panel.setVisibility(View.GONE);
		return panel;
	}
}
