/*
 * Static wrapper around the app's default SharedPreferences. init must run before any getter or
 * setter, because prefs starts out null and any call before init throws NullPointerException. On
 * first run, init writes a set of defaults, detected by KEY_STRING_FIRST being absent. Each put
 * writes one key and commits it right away.
 */
package cn.dalbenor.luggage_tag.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.dalbenor.luggage_tag.model.AppConstants;

public class Prefs {

    static SharedPreferences prefs = null;
    static Context context = null;

    public static String getString(String name, String defaultValue) {
        return prefs.getString(name, defaultValue);
    }

    /**
     * Writes eleven keys with one commit each. Because KEY_STRING_FIRST is among them, later init
     * calls skip this method; removing that key makes the next init overwrite all eleven values.
     */
    public static void setDefaults() {
        putBoolean(AppConstants.KEY_BOOL_FIRST, true);
        putBoolean(AppConstants.KEY_BOOL_SECOND, false);
        putBoolean(AppConstants.KEY_BOOL_THIRD, true);
        putBoolean(AppConstants.KEY_BOOL_FOURTH, true);
        putBoolean(AppConstants.KEY_BOOL_FIFTH, true);
        putBoolean(AppConstants.KEY_BOOL_SIXTH, true);
        putInt(AppConstants.KEY_INT_FIRST, 10);
        putInt(AppConstants.KEY_INT_SECOND, 600);
        putInt(AppConstants.KEY_INT_THIRD, 10);

        putString(AppConstants.KEY_STRING_FIRST, AppConstants.DEFAULT_STRING_FIRST);
        putString(AppConstants.KEY_STRING_SECOND, "");
    }

    public static void init(Context context) {
        Prefs.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains(AppConstants.KEY_STRING_FIRST)) {
            setDefaults();
        }
    }

    public static void putInt(String name, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, value);
        // commit() writes synchronously and blocks the calling thread; its boolean result is
        // ignored, so a failed write goes unnoticed.
        editor.commit();
    }

    public static void putBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public static int getInt(String name, int defaultValue) {
        return prefs.getInt(name, defaultValue);
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        return prefs.getBoolean(name, defaultValue);
    }

    public static void putString(String name, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }
}
