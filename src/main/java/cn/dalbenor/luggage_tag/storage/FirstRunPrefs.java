/*
 * Opens the private SharedPreferences file for first-run state once; later initPrefs calls keep
 * that instance and ignore their context.
 */
package cn.dalbenor.luggage_tag.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstRunPrefs {

    private static SharedPreferences prefs;
    private static String prefsName = "THE_FIRST_TIME_RUN_APP";

    public static void initPrefs(Context context) {
        if (prefs==null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }

}
