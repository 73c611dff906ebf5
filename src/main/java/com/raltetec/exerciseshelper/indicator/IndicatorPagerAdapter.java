/*
 * Pager adapter base that, whenever its data set changes, tells the linked IndicatorRadioGroup to
 * rebuild its page views from the new count.
 */
package com.raltetec.exerciseshelper.indicator;

import android.support.v4.view.PagerAdapter;

public abstract class IndicatorPagerAdapter extends PagerAdapter {

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (indicatorRadioGroup != null) {
			indicatorRadioGroup.onCountChange();
		}
	}

	/**
	 * Set by IndicatorRadioGroup.setViewpager. While it is still null, data changes reach only the
	 * pager.
	 */
	private IndicatorRadioGroup indicatorRadioGroup;

	public IndicatorRadioGroup getIndicatorRadioGroup() {
		return indicatorRadioGroup;
	}

	public void setIndicatorRadioGroup(
			final IndicatorRadioGroup indicatorRadioGroup) {
		this.indicatorRadioGroup = indicatorRadioGroup;
	}

}
