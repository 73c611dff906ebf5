/*
 * Base for fragments that keep their root layout in view and set up children in initView.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {


	protected View view;

	protected abstract void initView();

}
