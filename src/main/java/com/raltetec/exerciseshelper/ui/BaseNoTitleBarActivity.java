/*
 * Gives full-screen activities without an action bar the same lifecycle chain as the action bar
 * base: analytics setup, preInitUI, initUI, then postInitUI. It also provides the same content,
 * progress and refresh view switching and the same shared ProgressDialog helpers. Unlike the
 * action bar base, showFailureView shows the refresh prompt without checking the network, and
 * onDestroy is not overridden.
 */
package com.raltetec.exerciseshelper.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.util.TaskUtil;

public class BaseNoTitleBarActivity extends FragmentActivity implements DialogInterface.OnCancelListener {

    /**
     * Declared but never assigned in this class, so they stay null unless a subclass sets them.
     */
    protected View actionBarCustomView;
    protected ImageView actionBarHomeAsUpIv;
    protected TextView actionBarTitleTv;

    /**
     * Bound in postInitUI, and null when the layout lacks the matching ids.
     */
    protected View content_view, progress_view;
    protected TextView click_refresh_tv;
    protected ProgressDialog mSpinner = null;
    protected Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No action bar step runs, so initUI is the first hook that can set the layout.
        initUmeng();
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

    /**
     * Must run after initUI has set the layout; overrides call super first.
     */
    protected void postInitUI() {
        content_view = findViewById(R.id.content_view);
        progress_view = findViewById(R.id.progress_view);
        click_refresh_tv = (TextView) findViewById(R.id.click_refresh_tv);

        if (click_refresh_tv != null) {
            click_refresh_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The prompt hides itself before handing control to the subclass's reload.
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

    /**
     * Used when a load fails: content and spinner are hidden, and only the tap-to-refresh prompt
     * remains.
     */
    protected void showFailureView() {
        if (content_view != null) {
            content_view.setVisibility(View.GONE);
        }

        if (progress_view != null) {
            progress_view.setVisibility(View.GONE);
        }

        if (click_refresh_tv != null) {
            click_refresh_tv.setVisibility(View.VISIBLE);
        }
    }

    /**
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

    protected boolean showProgressDialog(String msg) {
        // Built once and reused, and cancelling it with back reaches onCancel.
        if (mSpinner == null) {
            mSpinner = new ProgressDialog(this);
            mSpinner.setIndeterminate(true);
            mSpinner.setCancelable(true);
            mSpinner.setOnCancelListener(this);
        }
        mSpinner.setMessage(msg);
        // The dialog is not shown when another activity is on top, and false is returned.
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

    /**
     * Does nothing when the dialog was never created or is not showing.
     */
    protected void dismissProgressDialog() {
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
        }
    }

    public void dismissDialogAndToast(int resId) {
        dismissProgressDialog();
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    protected boolean checkIsLogin() {
        if (!UserManager.getInstance().isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            // The login screen is opened with request code 1, and the caller gets false
            // immediately.
            startActivityForResult(intent, 1);
            Toast.makeText(this, R.string.please_pre_login, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
