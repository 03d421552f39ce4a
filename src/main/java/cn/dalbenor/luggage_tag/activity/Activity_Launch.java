/*
 * Splash screen that routes to the tag list. When MainService.serviceEnabled is set, it clears the
 * flag and waits five seconds before opening the list; otherwise it opens the list at once. In
 * both cases it finishes itself, so pressing back from the list does not return here.
 */
package cn.dalbenor.luggage_tag.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.util.StatusBarUtil;

public class Activity_Launch extends Activity{
    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper and
     * the delayed runnable runs on the UI thread.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarColor(this,R.color.colorBlack);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        Integer delayMillis  = 5000;

        if (MainService.serviceEnabled) {
            // Clearing the flag first means a later launch in the same process skips the delay and
            // goes straight to the list.
            MainService.serviceEnabled = false;
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Activity_Launch.this.startActivity(new Intent(Activity_Launch.this, Activity_tagList.class));
                    Activity_Launch.this.finish();
                }
            }, delayMillis);
        }else {
            startActivity(new Intent(Activity_Launch.this, Activity_tagList.class));
            finish();
        }

    }

    // Leaving during the splash drops the pending open of the tag list.
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
