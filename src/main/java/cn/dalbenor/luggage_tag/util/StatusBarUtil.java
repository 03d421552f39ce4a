/*
 * Colours an activity's status bar from a colour resource id; setColor is only an alias of
 * setStatusBarColor.
 */
package cn.dalbenor.luggage_tag.util;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarUtil {

    /**
     * colorRes is a color resource id, such as R.color.colorBlack.
     */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        // The window paints the status bar colour only while it draws the system bar backgrounds,
        // so this flag is set first.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    public static void setColor(Activity activity, int colorRes) {
        setStatusBarColor(activity, colorRes);
    }
}
