/*
 * Posts a form to one URL off the main thread and hands a non-empty reply body to a callback on
 * the main thread, optionally behind a non-cancelable wait dialog. Failures never reach the
 * callback; they are shown as a toast chosen from the error field, which the background step sets
 * and the main-thread step reads. Each instance runs once, through start().
 */
package com.soldezo.message;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

class MyApi extends AsyncTask<Void, Void, String> {


    private final WeakReference<Context> context;
    private final String url;
    private final HashMap<String, String> hashMap;
    private AlertDialog.Builder builder;
    private final callback callback;
    private AlertDialog aDialog;
    private final boolean show;
    /**
     * String resource id of the last failure; 0 means none was recorded.
     */
    private int error;

    MyApi(Context context, String url, HashMap<String, String> hashMap,
          boolean show, callback callback) {
        this.context = new WeakReference<>(context);
        this.url = url;
        this.hashMap = hashMap;
        this.show = show;
        this.callback = callback;
        //只記錄參數名稱，不記錄手機號碼與token
        Log.w("ted","hashMap = "+(hashMap == null ? null : hashMap.keySet()));
    }

    public interface callback{
        /**
         * A JSONException thrown here is caught and printed in onPostExecute, not passed on.
         */
        void onComplete(String result) throws JSONException;
    }

    @Override
    protected void onPreExecute() {
        if(show) {
            builder = new AlertDialog.Builder(context.get());
            aDialog = builder.create();
            aDialog.setCancelable(false);
            aDialog.setTitle(R.string.wait);
            aDialog.setMessage(context.get().getString(R.string.loading));
            aDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        FormBody.Builder builder = new FormBody.Builder();
        // A null or empty map sends an empty form body.
        if(hashMap!=null && hashMap.size() >0 ){
            for(String key: hashMap.keySet()) {
                String value =  hashMap.get(key);
                //value不能為null
                if(value != null) {
                    builder.add(key, value);
                }
            }
        }
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        Response response;
        try {
            // Builds a new client for each call, with 30-second limits on connect, on read and on
            // the whole call.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .callTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30,TimeUnit.SECONDS)
                    .build();
            response = client.newCall(request).execute();
            if(response.body() != null) {
                String result = response.body().string();
                Log.w("ted","result = "+result);
                return result;
            }else{
                error = R.string.unknown_error;
                return null;
            }
        }catch (SocketTimeoutException e){
            e.printStackTrace();
            error = R.string.time_out;
           return null;
        }catch (Exception e) {
            e.printStackTrace();
            error = R.string.unknown_error;
           return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Dismissed first, so the dialog closes on failure as well as on success.
        if (aDialog != null && aDialog.isShowing()) {
            aDialog.dismiss();
        }
        //string 為null crash，錯誤在主執行緒顯示
        if(result == null) {
            if (error != 0) MyTool.showToast(context.get(), error);
            return;
        }
        //一定要有字串回來才執行，空字串可能遠端有問題
        if(result.isEmpty()) {
            MyTool.showToast(context.get(), R.string.unknown_error);
            return;
        }
        try {
            callback.onComplete(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    void start() {
        // AsyncTask allows execute only once per instance, so each request needs a new MyApi.
        execute();
    }
}
