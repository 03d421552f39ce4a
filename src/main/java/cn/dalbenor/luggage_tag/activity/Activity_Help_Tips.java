/*
 * Shows the help tips layout under a dark status bar and applies the shared custom font once the
 * layout is set; its one control, the back area, finishes the activity.
 */
package cn.dalbenor.luggage_tag.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.util.StatusBarUtil;
import cn.dalbenor.luggage_tag.util.UiUtils;

public class Activity_Help_Tips extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarColor(this,R.color.color_3d3d3d); //titlebar’s color
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_tips);

        // Closing returns to the help menu that launched this screen.
        findViewById(R.id.rl_help_tips_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        UiUtils.applyCustomFont(Activity_Help_Tips.this);
    }

}
