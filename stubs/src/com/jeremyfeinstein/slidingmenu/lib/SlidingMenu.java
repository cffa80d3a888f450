// Stand-in for the SlidingMenu library: a left side menu laid over the activity's content, hidden until toggled.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	/**
	 * Mode, touch mode, shadow and offset are only stored here; the SlidingMenu library uses them
	 * to decide the edge, the drag area and the shadow.
	 */
	private int mode, touchModeAbove, shadowWidth, shadowDrawable, behindOffset, menuRes;
	private float fadeDegree;
	private Activity activity;
	private View menu;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(GONE);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void setMode(int mode) { this.mode = mode; }
	public void setTouchModeAbove(int touchMode) { touchModeAbove = touchMode; }
	public void setShadowWidthRes(int res) { shadowWidth = getResources().getDimensionPixelSize(res); }
	public void setShadowDrawable(int res) { shadowDrawable = res; }
	public void setBehindOffsetRes(int res) { behindOffset = getResources().getDimensionPixelSize(res); }

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		setBackgroundColor(Color.argb((int) (degree * 255), 0, 0, 0));
	}

	/**
	 * slideStyle is ignored and the menu is laid over the content frame; the library instead moves
	 * the window or content aside to reveal the menu.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		this.activity = activity;
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (menuRes != 0)
			setMenu(menuRes);
	}

	public void setMenu(int res) {
		menuRes = res;
		if (activity == null)
			return;
		if (menu != null)
			removeView(menu);
		menu = LayoutInflater.from(activity).inflate(res, this, false);
		if (menu.getBackground() == null)
			menu.setBackgroundColor(Color.rgb(40, 40, 40));
		menu.setClickable(true);
		addView(menu, new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (menu != null)
			menu.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public boolean isMenuShowing() {
		return getVisibility() == VISIBLE;
	}

	public void toggle() {
		toggle(true);
	}

	/**
	 * animate is ignored and the menu appears or vanishes at once, where the library slides the
	 * content, animated when animate is true.
	 */
	public void toggle(boolean animate) {
		setVisibility(isMenuShowing() ? GONE : VISIBLE);
	}
}
