/*
 * Persists login state, phone number, device string and a history text in one private
 * SharedPreferences file named "data", through static setters and getters. Every call opens that
 * same file by name, so a value written on one screen is visible to every other, and all writes
 * use apply(), which saves in the background. clearHistory removes only the history entry, while
 * clearAll wipes every key, including login state.
 */
package com.soldezo.message;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

class MySave {
    private static final String data = "data";
    private static final String loginState = "LOGIN_STATE";
    private static final String loginNum = "LOGIN_NUM";
    private static final String loginDevice = "LOGIN_DEVICE";
    private static final String history = "HISTORY";

    /**
     * Only ever stores true, so login state returns to false only through clearAll, after which
     * the getter falls back to its default of false.
     */
    static void setLoginState(Context context) {
        context.getSharedPreferences(data, 0).edit().putBoolean(loginState, true).apply();
    }

    static boolean getLoginState(Context context) {
        return context.getSharedPreferences(data, 0).getBoolean(loginState, false);
    }

    static void setLoginNum(Context context, String phone) {
        context.getSharedPreferences(data, 0).edit().putString(loginNum, phone).apply();
    }

    static String getLoginNum(Context context) {
        // Returns an empty string, never null, when no number has been saved yet.
        return context.getSharedPreferences(data, 0).getString(loginNum, "");
    }

    static void setLoginDevice(Context context, String device) {
        context.getSharedPreferences(data, 0).edit().putString(loginDevice, device).apply();
    }

    static String getLoginDevice(Context context) {
        return context.getSharedPreferences(data, 0).getString(loginDevice, "");
    }

    static void setHistory(Context context, String text) {
        context.getSharedPreferences(data, 0).edit().putString(history, text).apply();
    }

    /**
     * Parses the stored text as a JSON array; when the text is missing or is not a valid array,
     * the JSONException is printed and a new empty array is returned, so callers never receive
     * null.
     */
    static JSONArray getHistory(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(data, 0);
            return new JSONArray(sharedPreferences.getString(history, ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    static void clearHistory(Context context) {
        context.getSharedPreferences(data, 0).edit().remove(history).apply();
    }

    static void clearAll(Context context) {
        context.getSharedPreferences(data, 0).edit().clear().apply();
    }
}
