/*
 * Shows a static "about" screen: the base class sets up the custom action bar before initUI loads
 * the layout, and tapping that bar closes the screen.
 */
package com.raltetec.exerciseshelper.ui;

import android.view.View;

import com.raltetec.exerciseshelper.R;

/**
 * 关于我们
 */
public class AboutMeActivity extends BaseActionBarActivity implements View.OnClickListener {

    @Override
    protected void initUI() {
        super.initUI();
        setContentView(R.layout.activity_about_me);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        actionBarTitleTv.setText("关于我们");
        actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
        // The whole custom bar view is the click target, not just the arrow, so a tap anywhere on
        // it reaches onClick and finishes.
        actionBarCustomView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.actionbar_custom:
                finish();
                break;

            default:
                break;
        }
    }
}
