/*
 * Horizontal, centered row of page indicator views kept in step with an IndicatorViewPager.
 * Linking the pager registers this group as the pager's page listener and as the adapter's
 * indicator, inflates one view per page and marks the current page. Later adapter count changes
 * rebuild the views, and page selections re-mark them.
 */
package com.raltetec.exerciseshelper.indicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.raltetec.exerciseshelper.R;

public class IndicatorRadioGroup extends RadioGroup implements
		ViewPager.OnPageChangeListener {

	private IndicatorViewPager viewpager;
	private IndicatorPagerAdapter adapter;
	private Context context;

	public IndicatorRadioGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public IndicatorRadioGroup(final Context context) {
		super(context);
		init(context);
	}

	private void init(final Context context) {
		this.context = context;
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);
	}

	public ViewPager getViewpager() {
		return viewpager;
	}

	void setViewpager(final IndicatorViewPager viewpager) {
		this.viewpager = viewpager;
		// The cast holds because IndicatorViewPager accepts only an IndicatorPagerAdapter; its
		// other setAdapter overload throws.
		adapter = (IndicatorPagerAdapter) viewpager.getAdapter();
		// setOnPageChangeListener keeps a single listener, so this replaces any listener set
		// earlier on the pager.
		viewpager.setOnPageChangeListener(this);
		if (adapter != null) {
			adapter.setIndicatorRadioGroup(this);
			setCount(adapter.getCount());
		}
	}

	public void onCountChange() {
		if (adapter != null) {
			setCount(adapter.getCount());
		}
	}

	public void setCount(final int count) {
		removeAllViews();
		for (int i = 0; i < count; i++) {
			final View rbtn = LayoutInflater.from(context).inflate(
					R.layout.view_indicator, null);
			addView(rbtn);
		}
		// Newly inflated views start unselected, so after the rebuild the pager's current item is
		// marked again.
		if (viewpager != null) {
			final int position = viewpager.getCurrentItem();
			onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(final int arg0) {
	}

	@Override
	public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
	}

	@Override
	public void onPageSelected(final int position) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each inflated view_indicator layout must contain an ImageView with id imageview.
			// Only the one at position is marked selected, and a position beyond the count leaves
			// every view unselected.
			final ImageView iv = (ImageView) getChildAt(i).findViewById(
					R.id.imageview);
			if (i == position) {
				iv.setSelected(true);
			} else {
				iv.setSelected(false);
			}
		}

	}

}
