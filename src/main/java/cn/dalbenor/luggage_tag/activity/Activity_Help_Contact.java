/*
 * Shows the help contact screen under a dark status bar, with a back area that closes it. After
 * the layout is set, it applies the shared custom font and fills the two terms lines with fixed
 * text.
 */
package cn.dalbenor.luggage_tag.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.util.StatusBarUtil;
import cn.dalbenor.luggage_tag.util.UiUtils;

public class Activity_Help_Contact extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar colour is set before super.onCreate and before the layout is inflated.
        StatusBarUtil.setStatusBarColor(this,R.color.color_3d3d3d); //titlebar’s color
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_contact);

        // Finishing returns to whichever screen started this one, which is the help menu when it
        // is opened from there.
        findViewById(R.id.rl_help_contact_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        UiUtils.applyCustomFont(Activity_Help_Contact.this);

        ((TextView) findViewById(R.id.help_contact_tnc1)).setText("Manufactured, marketed and distributed by Maple Home Goods under license. ");
        ((TextView) findViewById(R.id.help_contact_tnc2)).setText("Maple Home Goods");
    }

}
