/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry
 * serves; compiled with the app. It has only the members the app calls. The activity's content
 * moves into this layout, and the menus are inflated over it, so they join the activity's view
 * tree: the left menu at the left edge, the secondary (right) menu at the right edge, both hidden
 * until shown. toggle() hides the menu that shows, or else shows the left menu. With the touch
 * mode TOUCHMODE_FULLSCREEN, a horizontal drag over the screen past the touch slop shows a menu:
 * to the left the secondary one, to the right the left one; while a menu shows, a drag toward its
 * edge or a tap on the content beside it hides it. Vertical drags stay with the content. There is
 * no sliding animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private final int touchSlop;
	private float downX;
	private float downY;
	private boolean dragging;

	public SlidingMenu(Activity activity) {
		super(activity);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	/** Moves the activity's content views into this layout, under the menus, and puts it in their place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child);
		}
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

	/** With TOUCHMODE_FULLSCREEN, horizontal drags over the content open and close the menus. */
	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	/** Hides the menu that shows, or shows the left menu when none does. */
	public void toggle() {
		View shown = shownMenu();
		if (shown != null) {
			shown.setVisibility(View.GONE);
		} else if (menu != null) {
			menu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes a gesture from the content once it turns into a horizontal drag, and, while a menu
	 * shows, a touch that starts beside it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			dragging = false;
			View shown = shownMenu();
			return shown != null && (event.getX() < shown.getLeft() || event.getX() >= shown.getRight());
		case MotionEvent.ACTION_MOVE:
			return startsDrag(event);
		default:
			return false;
		}
	}

	/** Follows a gesture that this layout took or that nothing under it wanted, and acts at its end. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			startsDrag(event);
			break;
		case MotionEvent.ACTION_UP:
			View shown = shownMenu();
			float dx = event.getX() - downX;
			if (!dragging) {
				if (shown != null) {
					shown.setVisibility(View.GONE);
				}
			} else if (shown == null) {
				View opened = dx < 0 ? secondaryMenu : menu;
				if (opened != null) {
					opened.setVisibility(View.VISIBLE);
				}
			} else if (shown == menu ? dx < 0 : dx > 0) {
				shown.setVisibility(View.GONE);
			}
			break;
		}
		return true;
	}

	private boolean startsDrag(MotionEvent event) {
		float dx = Math.abs(event.getX() - downX);
		if (!dragging && touchModeAbove == TOUCHMODE_FULLSCREEN && dx > touchSlop
				&& dx > Math.abs(event.getY() - downY)) {
			dragging = true;
		}
		return dragging;
	}

	private View shownMenu() {
		for (View panel : new View[] { menu, secondaryMenu }) {
			if (panel != null && panel.getVisibility() == View.VISIBLE) {
				return panel;
			}
		}
		return null;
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
