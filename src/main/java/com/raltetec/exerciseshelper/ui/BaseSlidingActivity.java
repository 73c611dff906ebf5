/*
 * Serves as the base for screens with left and right sliding menus. onCreate sets up analytics,
 * configures the SlidingMenu in initSliding, then runs preInitUI, initUI and postInitUI, so menu
 * settings are in place before a subclass builds its views. The same optional content, progress
 * and refresh views are switched by showSlidingContent, showProgressView and showFailureView. The
 * back key always goes through back(), and the progress dialog here cannot be cancelled.
 */
package com.raltetec.exerciseshelper.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.util.NetUtil;
import com.raltetec.exerciseshelper.util.TaskUtil;

import raltetec.framework.app.slidingmenu.SlidingFragmentActivity;
import raltetec.framework.app.slidingmenu.lib.SlidingMenu;

public class BaseSlidingActivity extends SlidingFragmentActivity {

    protected View content_view, progress_view;
    protected TextView click_refresh_tv;
    protected ProgressDialog mSpinner = null;
    /**
     * Created with the activity, so it posts to the thread that builds the activity.
     */
    protected Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUmeng();
        // The menu is configured before any subclass layout code runs.
        initSliding();
        preInitUI();
        initUI();
        postInitUI();
    }

    private void initUmeng() {
        MobclickAgent.setDebugMode(true);
    }

    protected void preInitUI() {
    }

    protected void initUI() {
    }

    protected void postInitUI() {
        // These are null when the subclass layout lacks the ids, and each show method checks for
        // that.
        content_view = findViewById(R.id.content_view);
        progress_view = findViewById(R.id.progress_view);
        click_refresh_tv = (TextView) findViewById(R.id.click_refresh_tv);

        if (click_refresh_tv != null) {
            click_refresh_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    click_refresh_tv.setVisibility(View.GONE);
                    // The prompt hides itself and hands control to the subclass's reload hook.
                    onFailureRefresh();
                }
            });
        }
    }

    /**
     * Mirrors showContent in the other base screens.
     */
    protected void showSlidingContent() {
        if (content_view != null) {
            content_view.setVisibility(View.VISIBLE);
        }

        if (progress_view != null) {
            progress_view.setVisibility(View.GONE);
        }
        if (click_refresh_tv != null) {
            click_refresh_tv.setVisibility(View.GONE);
        }
    }

    protected void showProgressView() {
        if (content_view != null) {
            content_view.setVisibility(View.GONE);
        }

        if (progress_view != null) {
            progress_view.setVisibility(View.VISIBLE);
        }
        if (click_refresh_tv != null) {
            click_refresh_tv.setVisibility(View.GONE);
        }
    }

    protected void showFailureView() {
        if (content_view != null) {
            content_view.setVisibility(View.GONE);
        }

        if (progress_view != null) {
            progress_view.setVisibility(View.GONE);
        }

        if (click_refresh_tv != null) {
            click_refresh_tv.setVisibility(View.VISIBLE);
            // The prompt text is replaced only when the net type is NETTYPE_NONE or 0.
            if (NetUtil.getCurrentNetType(this) == NetUtil.NETTYPE_NONE
                    || NetUtil.getCurrentNetType(this) == 0) {
                click_refresh_tv.setText("当前网络链接不可用，请稍后重试");
            }
        }
    }

    protected void onFailureRefresh() {
    }

    /**
     * Both menus share one shadow drawable, and the behind offset sets how much of the content
     * stays visible while a menu is open.
     */
    protected void initSliding() {
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setSecondaryShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // With TOUCHMODE_NONE, swiping on the content does not open a menu, so menus open only
        // from code.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        sm.setFadeDegree(0.5f);
        sm.setMode(SlidingMenu.LEFT_RIGHT);
        // The action bar slides along with the content.
        setSlidingActionBarEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Called for every back key press; subclasses override it to close a menu or do something else
     * first.
     */
    public void back() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back is always consumed and routed to back(), which subclasses can override.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        } else {
            // Other keys keep the default handling and its result.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    protected boolean showProgressDialog(String msg) {
        if (mSpinner == null) {
            mSpinner = new ProgressDialog(this);
            mSpinner.setIndeterminate(true);
            // Not cancelable and given no cancel listener, so only dismissProgressDialog closes
            // it.
            mSpinner.setCancelable(false);
        }
        mSpinner.setMessage(msg);
        // The dialog is shown only when this activity is on top, and the return value says whether
        // it was shown.
        boolean isTopActivity = TaskUtil.isTopActivity(this);

        if (isTopActivity) {
            mSpinner.show();
        }
        return isTopActivity;
    }

    protected boolean showProgressDialog(int res) {
        String msg = getResources().getString(res);
        return showProgressDialog(msg);
    }

    protected void dismissProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
        }
    }
}
