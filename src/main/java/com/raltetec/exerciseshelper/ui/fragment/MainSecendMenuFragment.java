/*
 * Runs the side menu: a header image, a member name line, rows that open the recharge, member
 * center, collection, download and setting screens, and an activation row that only shows a toast.
 * It listens to UserManager for login changes from onCreateView until onDestroyView and redraws
 * the header and name on each change. The recharge, member center, collection and download rows
 * first go through checkIsLogin, which sends a logged-out user to the login screen instead of the
 * target.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.ui.AccountRechargeActivity;
import com.raltetec.exerciseshelper.ui.LoginActivity;
import com.raltetec.exerciseshelper.ui.MemberCenterActivity;
import com.raltetec.exerciseshelper.ui.MyCollectionActivity;
import com.raltetec.exerciseshelper.ui.MyDownloadActivity;
import com.raltetec.exerciseshelper.ui.SettingActivity;

public class MainSecendMenuFragment extends BaseFragment implements View.OnClickListener, UserManager.OnUserLoginChangeListener {
    private TextView memberTv ;
    RelativeLayout accountRechargeRl;
    RelativeLayout memberCenterRl;
    RelativeLayout myCollectionRl;
    RelativeLayout myDownloadRl;
    RelativeLayout settingRl;
    /**激活*/
    RelativeLayout activateRl;
    private ImageView secend_header_iv;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_secend_menu, null);
        // Registered here and removed in onDestroyView, so callbacks only arrive while there is a
        // view for changeShowByLogin to update.
        UserManager.getInstance().addUserLoginChangeListener(this);
        initView();
        return view;
    }
    @Override
    public void onDestroyView() {
        UserManager.getInstance().removeUserLoginChangeListener(this);
        super.onDestroyView();
    }


    protected void initView() {
        secend_header_iv = (ImageView)view.findViewById(R.id.secend_header_iv);
        secend_header_iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result is ignored: a logged-in user sees nothing happen, a logged-out one is
                // sent to the login screen.
                checkIsLogin();
                
            }
        });
        memberTv = (TextView) view.findViewById(R.id.member_tv);
        accountRechargeRl = (RelativeLayout) view.findViewById(R.id.account_recharge_rl);
        memberCenterRl = (RelativeLayout) view.findViewById(R.id.member_center_rl);
        myCollectionRl = (RelativeLayout) view.findViewById(R.id.my_collection_rl);
        myDownloadRl = (RelativeLayout) view.findViewById(R.id.my_download_rl);
        settingRl = (RelativeLayout) view.findViewById(R.id.setting_rl);
        activateRl = (RelativeLayout) view.findViewById(R.id.activate_rl);
        
        accountRechargeRl.setOnClickListener(this);
        memberCenterRl.setOnClickListener(this);
        myCollectionRl.setOnClickListener(this);
        myDownloadRl.setOnClickListener(this);
        settingRl.setOnClickListener(this);
        activateRl.setOnClickListener(this);
        
        // Sets the initial state from UserManager directly rather than waiting for a login-change
        // callback.
        changeShowByLogin(UserManager.getInstance().isLogin());
    }
    /**
     * 根据是否登录显示内容
     */
    private void changeShowByLogin(boolean isLogin){
        // The selected state of the header image marks a logged-in user; getUser() is dereferenced
        // here, so it must return a user whenever isLogin is true.
        if(isLogin){
            secend_header_iv.setSelected(true);
            memberTv.setText(UserManager.getInstance().getUser().getUser_name());
        }else{
            secend_header_iv.setSelected(false);
            memberTv.setText(R.string.not_login);
        }
    }

    @Override
    public void onUserLoginChange(boolean isLogin) {
        changeShowByLogin(isLogin);
        
    }

    @Override
    public void onClick(View v) {
        // classObj stays null for the activation row and for unknown ids, so nothing opens;
        // mustCheckLogin is turned off only for the settings row.
        Class<?> classObj = null;
        boolean mustCheckLogin = true;
        switch (v.getId()) {
            case R.id.account_recharge_rl:
                classObj = AccountRechargeActivity.class;
                break;
            case R.id.member_center_rl:
                classObj = MemberCenterActivity.class;
                break;
            case R.id.my_collection_rl:
                classObj = MyCollectionActivity.class;
                break;
            case R.id.my_download_rl:
                classObj = MyDownloadActivity.class;
                break;
            case R.id.activate_rl:
                Toast.makeText(getActivity(), R.string.activate_is_developer, Toast.LENGTH_SHORT).show();
                break;
            case R.id.setting_rl:
                mustCheckLogin = false;
                classObj = SettingActivity.class;
                break;
        }
        // 跳转也有的话
        if(classObj != null && (mustCheckLogin == false || checkIsLogin())){
            Intent intent = new Intent(getActivity(), classObj);
            startActivity(intent);
        }
    }
    
    /**
     * 检查用户是否登录，登录返回true，返回false跳转登录界面
     */
    private boolean checkIsLogin(){
        boolean result = true;
        // A logged-out user gets LoginActivity with request code 1 plus a toast, and the false
        // result stops the caller from opening its target.
        if(!UserManager.getInstance().isLogin()){
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, 1);
            Toast.makeText(getActivity(), R.string.please_pre_login, Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }
}
