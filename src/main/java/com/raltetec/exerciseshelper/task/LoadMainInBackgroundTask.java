/*
 * Runs a screen's startup load as a chain of steps. onPreExecute tells the activity to prepare and
 * starts ClientInfoGetTask. When that reports back, the book filter conditions are requested, and
 * their handler calls goNextStep, which sets canToNext. Meanwhile doInBackground runs the
 * activity's own background work, polls canToNext every 100 ms, then sleeps until at least
 * minLoadTime ms have passed. onPostExecute then gives the activity two things: whether
 * ClientInfoManager ended up empty, and the message from the client-info step. The shared fields
 * are written on the network callback thread and read after the polling loop ends.
 */
package com.raltetec.exerciseshelper.task;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.network.NetworkClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

public class LoadMainInBackgroundTask extends AsyncTask<Void,Void,Void> implements ClientInfoGetTask.OnClientUpdateGetCallBack {

    /**
     * Volatile because the network callback writes it while the AsyncTask worker thread polls it.
     */
    volatile boolean canToNext=false;
    Context context;
    MainBackgroundLoginLoadable activity;
    /**
     * The minimum duration in milliseconds, counted from the start of doInBackground.
     */
    long minLoadTime;

    /**
     * Taken from ClientInfoManager.isNull() at the end of the chain, not from the outcome of the
     * filter request.
     */
    boolean isConnectNull;
    /**
     * Holds the client-info message. goNextStep receives this same field back, so the value stays
     * unchanged through the filter step.
     */
    String message;

    public LoadMainInBackgroundTask(
            Context context,
            MainBackgroundLoginLoadable activity,
            long minLoadTime)
    {
        this.context=context;
        this.activity=activity;
        this.minLoadTime=minLoadTime;
    }

    @Override
    protected void onPreExecute() {
        this.activity.onPreLoad();
        ClientInfoGetTask task=new ClientInfoGetTask(context, this);
        task.getClientUpdateInfo();
    }

    @Override
    public void onPreGetClientInfo() {

    }

    @Override
    public void getClientInfoInBackground() {

    }

    @Override
    public void onPostGetClientInfo(boolean isSuccess, String message) {
        // Filter conditions are requested whatever the client-info outcome was; its text goes on
        // to onPostLoad.
        this.message=message;
        getFromServer();
    }

    /**
     * Because canToNext is volatile and written last, the polling thread is guaranteed to see
     * isConnectNull and message once it sees the flag.
     */
    private void goNextStep(boolean success, String message){
        this.isConnectNull= ClientInfoManager.getInstance().isNull();
        this.message=message;
        canToNext=true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // For example, if the activity's work and both requests take 700 ms and minLoadTime is
            // 2000, the task sleeps another 1300 ms; at 2500 ms it does not sleep at all.
            long startTime=System.currentTimeMillis();
            this.activity.loadInBackground();
            // wait until the server requests have finished, then keep the minimum load time
            while(!canToNext){
                Thread.sleep(100);
            }
            long endTime=System.currentTimeMillis();
            if(endTime-startTime<minLoadTime){
                Thread.sleep(minLoadTime-(endTime-startTime));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        this.activity.onPostLoad(isConnectNull,message);
    }

    private void getFromServer(){
        // All three arrays are required. If any one is missing, getJSONArray throws, and the code
        // falls through to goNextStep(false).
        NetworkClient.postApi("/book/getBookFilterConditions", null, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if(headers!=null){
                    for (int i=0;i<headers.length;i++){
                        Header header=headers[i];
                        if(header.getName().equals("state_code")&& StringUtil.isEquals(header.getValue(),"0")){
                            try {
                               JSONArray gradeArray=response.getJSONArray("grade_list");
                                JSONArray subjectArray=response.getJSONArray("subject_list");
                                JSONArray publisherArray=response.getJSONArray("publisher_list");
                                ClientInfoManager.getInstance().getGrideSubjectPublisherFromJsonArray(gradeArray, subjectArray, publisherArray);
                                goNextStep(true,message);
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Every path, failures included, ends in goNextStep. Without that call,
                // doInBackground would keep polling forever.
                goNextStep(false,message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                goNextStep(false,message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                goNextStep(false,message);
            }
        });
    }
}
