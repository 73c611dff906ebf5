/*
 * Requests client update data from the server and reports progress through a three-step callback.
 * onPreGetClientInfo runs before posting, getClientInfoInBackground runs once the response arrives
 * but before it is parsed, and onPostGetClientInfo runs last with a success flag and a localized
 * message. Success needs a "state_code" header of "0" and, after parsing, a non-empty
 * ClientInfoManager. Every other outcome reports the failure string. The parsed data is kept in
 * the ClientInfoManager singleton, not in this task.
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
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

public class ClientInfoGetTask {

    /**
     * The caller's listener; it receives every stage of the request.
     */
    private OnClientUpdateGetCallBack onClientUpdateGetCallBack;
    private Context context;

    public ClientInfoGetTask(Context context,OnClientUpdateGetCallBack onClientUpdateGetCallBack){
        this.context=context;
        this.onClientUpdateGetCallBack=onClientUpdateGetCallBack;
    }

    /**
     * The request carries no parameters, and onPreGetClientInfo is called before the request is
     * posted.
     */
    public void getClientUpdateInfo(){
        onClientUpdateGetCallBack.onPreGetClientInfo();
        RequestParams params=new RequestParams();
        NetworkClient.postApi("/checkDataUpdate/checkClientDataUpgrade",params,new UpdateResponseHandler());
    }

    class UpdateResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            super.onPreProcessResponse(instance, response);
            // This runs on the request's worker thread, before the response is parsed.
            onClientUpdateGetCallBack.getClientInfoInBackground();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if(headers!=null){
                for (int i=0;i<headers.length;i++){
                    Header header=headers[i];
                    if(header.getName().equals("state_code")&& StringUtil.isEquals(header.getValue(),"0")){
                        // The whole response body is handed to the singleton, which decides what
                        // to keep.
                        ClientInfoManager.getInstance().getClientUpdateInfoFromJson(response);
                        // If the code is "0" but parsing left the manager empty, the loop moves on
                        // to later headers and then falls through to the failure report.
                        if(!ClientInfoManager.getInstance().isNull()){
                            onClientUpdateGetCallBack.onPostGetClientInfo(true,context.getResources().getString(R.string.success));
                            return;
                        }
                    }
                }
            }
            // Reached when headers are null, when no "state_code" header is "0", or when parsing
            // produced nothing.
            onClientUpdateGetCallBack.onPostGetClientInfo(false,context.getResources().getString(R.string.failure));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            // Both failure overloads report the same failure string, so the caller cannot tell a
            // text error body from a JSON one.
            onClientUpdateGetCallBack.onPostGetClientInfo(false,context.getResources().getString(R.string.failure));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            onClientUpdateGetCallBack.onPostGetClientInfo(false,context.getResources().getString(R.string.failure));
        }
    }

    public interface OnClientUpdateGetCallBack{
        public void onPreGetClientInfo();
        public void getClientInfoInBackground();
        public void onPostGetClientInfo(boolean isSuccess,String message);
    }
}
