/*
 * Logs a user in by posting a user name and password, and reports through OnLoginCallBack.
 * onPreLogin runs before posting, loginInBackground runs when the response arrives, and
 * onPostLogin runs last with a flag and a localized message. The "state_code" response header
 * picks the outcome. "0" fills the UserManager singleton from the body, "1001" and "1003" each map
 * to their own error string, and anything else, including a transport failure, gives the generic
 * try-later string.
 */
package com.raltetec.exerciseshelper.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.network.NetworkClient;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

public class LoginControlTask{

    /**
     * Receives every stage of a login attempt.
     */
    private OnLoginCallBack loginCallBack;
    private Context context;

    public LoginControlTask(OnLoginCallBack callBack,Context context){
        this.loginCallBack=callBack;
        this.context=context;
    }

    public synchronized void login(String user_name,String password){
        loginCallBack.onPreLogin();
        RequestParams params=new RequestParams();
        // The credentials are sent unchanged as the form fields "user_name" and "password".
        params.put("user_name", user_name);
        params.put("password", password);
        NetworkClient.postApi("/userLogin/login", params, new LoginHttpResponseHandler());
    }

    public void logout(){}

    public void cancel() {
    }

    class LoginHttpResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            super.onPreProcessResponse(instance, response);
            // This runs on the request's worker thread, before the response is parsed.
            loginCallBack.loginInBackground();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if(headers!=null){
                for (int i=0;i<headers.length;i++){
                    Header header=headers[i];
                    // The first "state_code" header carrying a recognised value decides the
                    // outcome. An unrecognised value keeps the scan going and, failing a later
                    // match, ends in the generic message.
                    if(header.getName().equals("state_code")){
                        if(StringUtil.isEquals(header.getValue(),"0")){
                            UserManager manager=UserManager.getInstance();
                            // The user is loaded before onPostLogin, so the callback can already
                            // read the logged-in user from UserManager.
                            manager.getFromJson(response);
                            loginCallBack.onPostLogin(true,context.getResources().getString(R.string.success));
                            return;
                        }else if (StringUtil.isEquals(header.getValue(),"1001")){
                            // "1001" maps to the user-not-registered string.
                            loginCallBack.onPostLogin(false,context.getResources().getString(R.string.user_not_regiest));
                            return;
                        }else if (StringUtil.isEquals(header.getValue(),"1003")){
                            // "1003" maps to the wrong-user-or-password string.
                            loginCallBack.onPostLogin(false,context.getResources().getString(R.string.user_or_pass_error));
                            return;
                        }
                    }
                }
            }
            // Reached when headers are null or no "state_code" value is recognised.
            loginCallBack.onPostLogin(false,context.getResources().getString(R.string.failure_please_latter));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            // Both failure overloads give the same generic message as an unrecognised code.
            loginCallBack.onPostLogin(false,context.getResources().getString(R.string.failure_please_latter));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            loginCallBack.onPostLogin(false,context.getResources().getString(R.string.failure_please_latter));
        }
    }

    public interface OnLoginCallBack{
        public void onPreLogin();
        public void loginInBackground();
        public void onPostLogin(boolean isSuccess,String message);
    }
}
