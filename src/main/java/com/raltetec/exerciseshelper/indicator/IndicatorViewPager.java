/*
 * ViewPager that accepts only an IndicatorPagerAdapter and links itself to an IndicatorRadioGroup.
 * The link is made by whichever call comes second, setting the adapter or setting the group, so
 * the two may happen in either order.
 */
package com.raltetec.exerciseshelper.indicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class IndicatorViewPager extends ViewPager {

	public IndicatorViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public IndicatorViewPager(final Context context) {
		super(context);
	}

	@Deprecated
	@Override
	public void setAdapter(final PagerAdapter adapter) {
		// Java picks the overload by static type, so an IndicatorPagerAdapter passed as a plain
		// PagerAdapter still reaches this throwing version.
		throw new RuntimeException("请设置IndicatorPagerAdapter");
	}
	
	public void setAdapter(final IndicatorPagerAdapter adapter) {
		super.setAdapter(adapter);
		if(indicatorRadioGroup != null) {
			indicatorRadioGroup.setViewpager(this);
		}
	}

	private IndicatorRadioGroup indicatorRadioGroup;

	public void setIndicatorRadioGroup(
			final IndicatorRadioGroup indicatorRadioGroup) {
		this.indicatorRadioGroup = indicatorRadioGroup;
		if (this.getAdapter() != null) {
			indicatorRadioGroup.setViewpager(this);
		}
	}

}
