/*
 * Fetches recharge amount data from the server and reports through OnRechargeUpdateGetCallBack.
 * onPreGetRecharge runs before posting, getRechargeInBackground runs when the response arrives but
 * before it is parsed, and onPostGetRecharge runs last with a flag and a localized message. The
 * body is handled as a JSON array and stored in the ClientInfoManager singleton through
 * saveRechargeByJsonArray. onPostGetRecharge is called only from the array overload of onSuccess
 * and from the two failure overloads.
 */
package com.raltetec.exerciseshelper.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.network.NetworkClient;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

public class RechargeGetTask {

    /**
     * The caller's listener; it receives every stage of the recharge request.
     */
    private OnRechargeUpdateGetCallBack onRechargeUpdateGetCallBack;
    private Context context;

    public RechargeGetTask(Context context, OnRechargeUpdateGetCallBack onRechargeUpdateGetCallBack){
        this.context=context;
        this.onRechargeUpdateGetCallBack=onRechargeUpdateGetCallBack;
    }

    /**
     * The request carries no parameters, and onPreGetRecharge is called before it is posted.
     */
    public void getRecharge(){
        onRechargeUpdateGetCallBack.onPreGetRecharge();
        RequestParams params=new RequestParams();
        NetworkClient.postApi("/pay/amount", params, new RechargeResponseHandler());
    }

    class RechargeResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            super.onPreProcessResponse(instance, response);
            // This runs on the request's worker thread, before the response is parsed.
            onRechargeUpdateGetCallBack.getRechargeInBackground();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,JSONArray response) {
            if(headers!=null){
                for (int i=0;i<headers.length;i++){
                    Header header=headers[i];
                    // Saving happens only for a "state_code" header of "0".
                    if(header.getName().equals("state_code")&& StringUtil.isEquals(header.getValue(),"0")){
                        try {
                            ClientInfoManager.getInstance().saveRechargeByJsonArray(response);
                            onRechargeUpdateGetCallBack.onPostGetRecharge(true, context.getResources().getString(R.string.success));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Reached when headers are null, when no header is "0", or when saving failed.
            onRechargeUpdateGetCallBack.onPostGetRecharge(false,context.getResources().getString(R.string.failure));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            // Both failure overloads report the same failure string.
            onRechargeUpdateGetCallBack.onPostGetRecharge(false,context.getResources().getString(R.string.failure));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            onRechargeUpdateGetCallBack.onPostGetRecharge(false,context.getResources().getString(R.string.failure));
        }
    }

    public interface OnRechargeUpdateGetCallBack{
        public void onPreGetRecharge();
        public void getRechargeInBackground();
        public void onPostGetRecharge(boolean isSuccess, String message);
    }
}
