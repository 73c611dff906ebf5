/*
 * Reveals a guide by making visible the view whose id is the page's getId(). The guide is marked
 * as seen only when that view exists, and hide() hides the last view revealed.
 */
package com.raltetec.exerciseshelper.ui.guide;

import android.app.Activity;
import android.view.View;

import raltetec.framework.app.guide.GuidePage;
import raltetec.framework.app.guide.PageDisplay;

public class DefaultPageDisplay implements PageDisplay {
	View view;

	@Override
	public void show(Activity activity, GuidePage guidePage) {
		if (activity != null && guidePage != null) {
			view = activity.findViewById(guidePage.getId());
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				guidePage.saveState();
			}
		}
	}

	@Override
	public void hide() {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}
}
