/*
 * Shows the privacy policy layout under a dark status bar, applies the shared custom font, and
 * finishes when the back area is tapped.
 */
package cn.dalbenor.luggage_tag.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.util.StatusBarUtil;
import cn.dalbenor.luggage_tag.util.UiUtils;

/**
 * @desc privacy policy
 */
public class Activity_help_PrivacyPolicy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarColor(this,R.color.color_3d3d3d); //titlebar’s color
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_privacy_policy);

        // The back area reuses the rl_help_contact_left id, so the privacy policy layout must
        // declare a view with that id.
        findViewById(R.id.rl_help_contact_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        UiUtils.applyCustomFont(Activity_help_PrivacyPolicy.this);
    }

}
