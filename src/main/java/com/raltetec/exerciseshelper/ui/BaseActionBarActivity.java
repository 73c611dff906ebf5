/*
 * Serves as the base for screens with a custom action bar. onCreate runs a fixed chain: analytics
 * setup, initActionBar, preInitUI, initUI, postInitUI. Subclasses therefore configure the bar
 * views before setting their layout, and postInitUI looks up the optional content, progress and
 * refresh views only after that layout exists. showContent, showProgressView and showFailureView
 * switch between those three views, and tapping the refresh prompt hides it and calls
 * onFailureRefresh. A single, lazily created ProgressDialog backs the dialog helpers and is
 * dismissed in onDestroy, while onResume and onPause report to the Umeng analytics agent.
 */
package com.raltetec.exerciseshelper.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.util.NetUtil;
import com.raltetec.exerciseshelper.util.TaskUtil;

public class BaseActionBarActivity extends SherlockFragmentActivity implements DialogInterface.OnCancelListener {

    protected View actionBarCustomView;
    protected ImageView actionBarHomeAsUpIv;
    protected TextView actionBarTitleTv;

    /**
     * These are null when the subclass layout lacks the ids, and every method that uses them
     * checks first.
     */
    protected View content_view, progress_view;
    protected TextView click_refresh_tv;
    protected ProgressDialog mSpinner = null;
    /**
     * Created with the activity, so it posts to the thread that builds the activity.
     */
    protected Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUmeng();
        initActionBar();
        preInitUI();
        initUI();
        postInitUI();
    }

    private void initUmeng() {
        // Analytics debug mode is switched on unconditionally here.
        MobclickAgent.setDebugMode(true);
    }

    protected void initActionBar() {
        // The bar views are inflated even when there is no action bar, so subclasses can use the
        // fields without null checks; they are attached only when getSupportActionBar returns one.
        actionBarCustomView = LayoutInflater.from(this).inflate(R.layout.actionbar_custom, null);
        actionBarHomeAsUpIv = (ImageView) actionBarCustomView.findViewById(R.id.home_as_up);
        actionBarTitleTv = (TextView) actionBarCustomView.findViewById(R.id.title);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // Setting only DISPLAY_SHOW_CUSTOM clears the other display options, so the bar shows
            // just the custom view, without the default title or home icon.
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setCustomView(actionBarCustomView);

        }
    }

    protected void preInitUI() {

    }

    protected void initUI() {

    }

    /**
     * Must run after the subclass's setContentView, and overrides must call super first to get
     * these fields bound.
     */
    protected void postInitUI() {
        content_view = findViewById(R.id.content_view);
        progress_view = findViewById(R.id.progress_view);
        click_refresh_tv = (TextView) findViewById(R.id.click_refresh_tv);

        if (click_refresh_tv != null) {
            click_refresh_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The prompt is hidden before the hook runs, so a subclass can call
                    // showProgressView or showFailureView again.
                    click_refresh_tv.setVisibility(View.GONE);
                    onFailureRefresh();
                }
            });
        }
    }

    protected void showContent() {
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

    /*
     * 子类重写改方法，在加载失败时点击了刷新调用
     */
    protected void onFailureRefresh() {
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

    @Override
    protected void onDestroy() {
        // A progress dialog still showing goes with its screen, so its window does not leak.
        dismissProgressDialog();
        super.onDestroy();
    }

    protected boolean showProgressDialog(String msg) {
        // One dialog is built on first use and reused afterwards, with only its message changing
        // from call to call.
        if (mSpinner == null) {
            mSpinner = new ProgressDialog(this);
            mSpinner.setIndeterminate(true);
            mSpinner.setCancelable(true);
            mSpinner.setOnCancelListener(this);
        }
        mSpinner.setMessage(msg);
        // The dialog is shown only while this activity is on top; the return value tells the
        // caller whether it was shown.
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

    public void dismissDialogAndToast(int resId) {
        dismissProgressDialog();
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A cancelled progress dialog ends up here; subclasses override this to stop their pending
     * work.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    protected boolean checkIsLogin() {
        if (!UserManager.getInstance().isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            // Request code 1 lets a subclass spot the login result in onActivityResult. The method
            // returns false at once, without waiting for the login.
            startActivityForResult(intent, 1);
            Toast.makeText(this, R.string.please_pre_login, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
