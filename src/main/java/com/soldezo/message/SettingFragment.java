/*
 * Preference screen showing the saved phone number, the app and Android versions, a
 * server-reported status, and an account-delete action. The context captured in onAttach is used
 * by every later step. Preferences are inflated in onActivityCreated, so every findPreference
 * call, including the one in appStatus's callback, depends on coming after
 * addPreferencesFromResource. Deleting asks for confirmation, sends the saved device string
 * through MyApi, and on a true reply wipes all MySave data, runs MyClearToken, then finishes the
 * host activity with RESULT_OK.
 */
package com.soldezo.message;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.HashMap;

public class SettingFragment extends PreferenceFragmentCompat {
    private Context context;
    private AppCompatActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        this.activity = (AppCompatActivity) context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_setting);
        // Sent only after inflation, because its callback looks up the status preference by key.
        appStatus();
        findPreference(context.getString(R.string.phone)).setSummary(MySave.getLoginNum(context));
        findPreference(context.getString(R.string.app_version)).setSummary(context.getString(R.string.app_ver_name, "1.5.6"));
        findPreference(context.getString(R.string.android_version)).setSummary(context.getString(R.string.version, Build.VERSION.RELEASE));
        findPreference(context.getString(R.string.delete_account)).setOnPreferenceClickListener(preference -> {
            MyTool.showDialog(context, R.string.sure_delete, this::appClear);
            // Returning false reports the click as not consumed; the delete itself waits for the
            // dialog's OK.
            return false;
        });
    }

    private void appStatus() {
        HashMap<String, String> map = new HashMap<>();
        map.put("deicetoken", MySave.getLoginDevice(context));
        MyApi status = new MyApi(context, Config.appStatus, map, false, result -> {
            Preference preference = findPreference(context.getString(R.string.status));
            // parseBoolean yields true only for "true" in any letter case; any other reply,
            // including null, shows the invalid summary.
            if (Boolean.parseBoolean(result)) {
                preference.setSummary(context.getString(R.string.valid));
            } else {
                preference.setSummary(context.getString(R.string.invalid));
            }
        });
        status.start();
    }

    private void appClear() {
        HashMap<String, String> map = new HashMap<>();
        map.put("deicetoken", MySave.getLoginDevice(context));
        MyApi clear = new MyApi(context, Config.appClear, map, true, result -> {
            if (Boolean.parseBoolean(result)) {
                // Local data is wiped before the token clear starts; RESULT_OK is set and the
                // activity finished only when MyClearToken calls back.
                MySave.clearAll(context);
                MyClearToken clearToken = new MyClearToken(context, () -> {
                    activity.setResult(AppCompatActivity.RESULT_OK);
                    activity.finish();
                });
                clearToken.start();
            } else {
                MyTool.showToast(context, R.string.token_error);
            }
        });
        clear.start();
    }
}
