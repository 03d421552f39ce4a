/*
 * Help menu that routes each row to a sub-screen. The tips, contact and privacy policy rows each
 * start a new activity, and the back row finishes. All four rows share this activity as their
 * click listener, and onClick dispatches on the view id.
 */
package cn.dalbenor.luggage_tag.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.util.StatusBarUtil;
import cn.dalbenor.luggage_tag.util.UiUtils;

/**
 * @desc help
 */
public class Activity_help extends Activity implements View.OnClickListener {
    /**
     * Must run after setContentView, and each id must exist in activity_help, or findViewById
     * returns null and the call on it throws.
     */
    private void initClickListeners() {
        findViewById(R.id.rl_help_left).setOnClickListener(this);
        findViewById(R.id.rl_help_tips).setOnClickListener(this);
        findViewById(R.id.rl_help_contact).setOnClickListener(this);
        findViewById(R.id.rl_help_privacy_policy).setOnClickListener(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarColor(this,R.color.color_3d3d3d); //titlebar’s color
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        initClickListeners();
        UiUtils.applyCustomFont(Activity_help.this);
    }

    @Override
    public void onClick(View v) {
        // One Intent is made per click and is given a target class only in the branches that start
        // an activity.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rl_help_left:
                finish();
                break;
            case R.id.rl_help_tips:
                intent.setClass(this, Activity_Help_Tips.class);
                startActivity(intent);
                break;
            case R.id.rl_help_contact:
                intent.setClass(this, Activity_Help_Contact.class);
                startActivity(intent);
                break;
            case R.id.rl_help_privacy_policy:
                intent.setClass(this, Activity_help_PrivacyPolicy.class);
                // Only the privacy screen gets FLAG_ACTIVITY_SINGLE_TOP, so a repeat launch while
                // it is already on top reuses that instance instead of stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
