/*
 * Listens for a broadcast and fetches the user's newest homework entries from the server. It acts
 * only on the action "HomeworkMessage", matched ignoring case, and only while a user is logged in.
 * It first asks the local homework database for an item id, then posts that id as "ask_id" to the
 * latest-asks endpoint. Entries from the response are stored in the same database, and listeners
 * are told through an ordered "homework.update" broadcast. All of the storing and notifying
 * happens inside the response callback, not in onReceive itself.
 */
package com.raltetec.exerciseshelper.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.bean.AskLuck;
import com.raltetec.exerciseshelper.database.HomeWorkDataDB;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.network.NetworkClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;

public class HomeworkMessage extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction=intent.getAction();
        // The login check must come first, because getRequestID reads the current user's id from
        // UserManager.
        if("HomeworkMessage".equalsIgnoreCase(intentAction)&& UserManager.getInstance().isLogin()){
            long requestID=getRequestID(context);
            getAskLuckListByServer(context,requestID);
        }
    }

    /**
     * The user id is turned into a string before it is passed to the database, and the returned id
     * is what the server receives as "ask_id".
     */
    private long getRequestID(Context context){
        String userid= String.valueOf(UserManager.getInstance().getUser().getUser_id());
        HomeWorkDataDB dataDB= HomeWorkDataDB.getInstance(context);
        return dataDB.getNewItemID(context,userid);
    }

    private void getAskLuckListByServer(final Context context,long requestID){
        RequestParams params=new RequestParams();
        params.put("ask_id",requestID);
        System.out.println("new item id:"+requestID);
        NetworkClient.postApi("/userAsk/userAskLatest", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                System.out.println(response.toString());
                if(headers!=null){
                    for (int i=0;i<headers.length;i++){
                        Header header=headers[i];
                        // Only a header named "state_code" with value "0" leads to parsing, and
                        // any other header is skipped. If several such headers came, parsing and
                        // storing would run once for each of them.
                        if(header.getName().equals("state_code")&& StringUtil.isEquals(header.getValue(),"0")){
                            try {
                                JSONArray dataList=response.getJSONArray("data_list");
                                // Each element of "data_list" is mapped to an AskLuck.
                                List<AskLuck> tmpLists= JSONUtils.listfromJson(dataList,AskLuck.class);
                                // An empty list skips both the insert and the broadcast, so
                                // "homework.update" is sent only after entries were handed to
                                // insertForQuery.
                                if(tmpLists.size()>0){
                                    ArrayList<AskLuck> lists=new ArrayList<AskLuck>();
                                    lists.addAll(tmpLists);
                                    HomeWorkDataDB dataDB= HomeWorkDataDB.getInstance(context);
                                    // The user id is read again when the response arrives, so the
                                    // rows are filed under whoever is logged in at that moment.
                                    String userID= String.valueOf(UserManager.getInstance().getUser().getUser_id());
                                    dataDB.insertForQuery(context,userID,lists);
                                    Intent updateIntent=new Intent();
                                    updateIntent.setAction("homework.update");
                                    // No permission is passed, so receivers need no permission to
                                    // get it, and they receive it one at a time in priority order.
                                    context.sendOrderedBroadcast(updateIntent,null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                System.out.println("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                System.out.println("");
            }
        });
    }
}
