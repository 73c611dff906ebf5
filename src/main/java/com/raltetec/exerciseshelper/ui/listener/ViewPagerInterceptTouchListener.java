/*
 * Decides, for a sliding menu's touch interception hook, whether a drag that started over a
 * ViewPager should be taken from it. The coordinates of the last ACTION_DOWN are kept across
 * calls, so later move events are compared with where the touch began.
 */
package com.raltetec.exerciseshelper.ui.listener;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import raltetec.framework.app.slidingmenu.lib.CustomViewAbove;

public class ViewPagerInterceptTouchListener implements CustomViewAbove.ViewInterceptTouchListener {
	final Rect frame = new Rect();
	private int[] location = new int[2];
	float lastx = -1;
	float lasty = -1;
	private ViewPager viewpager;

	public ViewPagerInterceptTouchListener(ViewPager viewpager) {
		this.viewpager = viewpager;
	}

	/**
	 * @param location
	 * @param ev
	 * @return
	 */
	@Override
	public synchronized boolean isInterceptTouchListener(int[] location, MotionEvent ev) {
		boolean canIntercept = false;
		int actionCode = ev.getAction();
		if (actionCode == MotionEvent.ACTION_DOWN) {
			lastx = ev.getX();
			lasty = ev.getY();
		}
		// The down position is recorded before this check. A pager with no pages therefore never
		// intercepts, but still tracks touches.
		if (viewpager.getAdapter() == null || viewpager.getAdapter().getCount() == 0) {
			return false;
		}
		// if the touch is on the pager's scroll-able area
		viewpager.getLocationInWindow(this.location);
		viewpager.getHitRect(frame);
		frame.offsetTo(this.location[0], this.location[1]);
		// convert now point to screen point
		// if current touch point is in current scroll-able area
		if (frame.contains((int) lastx + location[0], (int) lasty + location[1])) {

			switch (actionCode) {
			case MotionEvent.ACTION_MOVE:
				int index = viewpager.getCurrentItem();
				System.out.println("viewpager:" + index);
				// Only ACTION_MOVE can return true: a leftward drag on the first page, a rightward
				// drag on the last page, or any drag on a middle page. With one page, index 0 is
				// both first and last, so any move with a changed x intercepts.
				if (index == 0 && ev.getX() < lastx) {
					canIntercept = true;
					System.out.println("viewpager:<-----");
				} else if (index == viewpager.getAdapter().getCount() - 1 && ev.getX() > lastx) {
					canIntercept = true;
					System.out.println("viewpager:------");
				} else if (index == 0 || index == viewpager.getAdapter().getCount() - 1) {
					System.out.println("viewpager:啥事儿没干");
				} else {
					canIntercept = true;
					System.out.println("viewpager:----->");
				}
				break;
			}
		}
		return canIntercept;
	}

	/**
	 * @param viewpager the viewpager to set
	 */
	public void setViewpager(ViewPager viewpager) {
		this.viewpager = viewpager;
	}

}
