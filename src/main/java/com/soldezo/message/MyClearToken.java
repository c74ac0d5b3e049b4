/*
 * Deletes the Firebase instance ID in the background behind a non-cancelable progress dialog, then
 * calls back on the main thread. The callback runs whether or not deletion succeeded, because the
 * Boolean result is not passed to it.
 */
package com.soldezo.message;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.lang.ref.WeakReference;

//刪除firebase InstanceId
class MyClearToken extends AsyncTask<Void, Void, Boolean> {


    private final WeakReference<Context> context;
    private ProgressDialog dialog;
    private final MyClearToken.callback callback;

    MyClearToken(Context context, MyClearToken.callback callback) {
        this.context = new WeakReference<>(context);
        this.callback = callback;

    }

    public interface callback{
        void onComplete();
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context.get());
        dialog.setCancelable(false);
        dialog.setTitle(R.string.wait);
        dialog.setMessage(context.get().getString(R.string.loading));
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // This is a blocking network call, so it runs in doInBackground.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
           e.printStackTrace();
           return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The dialog is dismissed before the callback runs, so it never stays up over whatever the
        // caller does next.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        callback.onComplete();
    }
    void start() {
        execute();
    }
}
