/*
 * Static helpers for the screens: a locale check that picks image sets, a connectivity check,
 * short toasts, and a one-button dialog whose optional callback runs when OK is pressed.
 */
package com.soldezo.message;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

class MyTool {
    public interface callback {
        void onClick();
    }

    static String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.toString();
    }

    // Callers switch to English images when this is true.
    static boolean isNotZh(Context context) {
        // Locale.CHINESE prints as "zh", so this substring test treats "zh_TW" and "zh_CN" as
        // Chinese and returns false for them, while "en_US" returns true.
        return !getLocale(context).contains(Locale.CHINESE.toString());
    }

    static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean status = false;
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // Returns false when the service is unavailable or there is no active network; it
            // returns true only when the active network reports connected.
            status = networkInfo != null && networkInfo.isConnected();
        }
        return status;
    }

    static void showToast(Context context, int id) {
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    }

    static void showDialog(Context context, int id, callback back) {
        // The dialog has only a positive button; back may be null, in which case OK just dismisses
        // it.
        new AlertDialog.Builder(context).setMessage(id).setPositiveButton(R.string.ok, (dialog, which) -> {
            if (back != null)
                back.onClick();
        }).show();
    }
}
