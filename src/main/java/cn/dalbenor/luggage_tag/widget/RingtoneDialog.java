/*
 * The constructor attaches the adapter to the shared rings list before loadRings fills it and
 * marks the stored sound, and then notifyDataSetChanged refreshes the list. setSelectedView must
 * be called before OK is pressed, because OK writes to that view. Both buttons stop whatever
 * SoundPlayer is playing before they dismiss.
 */
package cn.dalbenor.luggage_tag.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.adapter.RingingListAdapter;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.Reading;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.util.SoundPlayer;
import cn.dalbenor.luggage_tag.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the four alert sounds. OK stores the chosen label in this mac's settings and
 * shows it in selectedView.
 */
public class RingtoneDialog extends Dialog implements View.OnClickListener {
    Context context ;
    ListView listView;
    TextView selectedView;
    RingingListAdapter adapter = null;
    /**
     * The adapter is constructed with this list, and loadRings refills it.
     */
    List<Reading> rings = new ArrayList<>();
    String mac;

    public RingtoneDialog(Context context, int style, String mac) {
        super(context, R.style.public_dialog_style);

        this.context = context;
        this.mac = mac;

        setContentView(R.layout.view_select_ringings);
        listView = findViewById(R.id.lv_rings);
        findViewById(R.id.rl_cancel).setOnClickListener(this);
        findViewById(R.id.rl_ok).setOnClickListener(this);

        // The adapter has to exist before loadRings runs, because loadRings marks the stored sound
        // through adapter.setSelected.
        adapter = new RingingListAdapter(rings, context);
        listView.setAdapter(adapter);
        loadRings();
        adapter.notifyDataSetChanged();
    }

    void loadRings(){
        rings.clear();
        final String[] ringtoneNames = {AppConstants.ALERT_SOUND_1, AppConstants.ALERT_SOUND_2,
                AppConstants.ALERT_SOUND_3, AppConstants.ALERT_SOUND_4};
        for (int i = 0; i < ringtoneNames.length; i++) {
            int resId = UiUtils.getRingtoneRes(ringtoneNames[i]);
            Reading ring = new Reading(resId, ringtoneNames[i], false);
            rings.add(ring);

            // Falls back to the default sound when no settings row exists for this mac. The
            // matching entry is marked enabled and selected.
            String currentAlertSound = AppConstants.DEFAULT_ALERT_SOUND;
            Settings2 settings = SettingsDao.findFirstSettings(mac);
            if(settings != null) {
                currentAlertSound = settings.alertSound;
            }
            // If the stored sound matches none of the four names, no entry is enabled or selected.
            if (currentAlertSound.equals(ringtoneNames[i])) {
                ring.setEnabled(true);
                adapter.setSelected(ring);
            }
        }
    }

    public void setSize(Activity a) {
        Window window = this.getWindow();
        Display d = a.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = window.getAttributes();
        Point size = new Point(0, 0);
        d.getSize(size);
        // On a 1080x1920 display the window is 648x1152 at offset 216,384; offsets of 20% with a
        // size of 60% center it.
        p.width = (int) (size.x * 0.6);// 宽度为屏占比
        p.height = (int) (size.y * 0.6);// 高度为屏占比
        p.x = (int) (size.x * 0.2);
        p.y = (int) (size.y * 0.2);
        window.setGravity(Gravity.LEFT + Gravity.TOP);
        window.setAttributes(p);
    }

    public void setSelectedView(TextView selectedView){
        this.selectedView = selectedView;
    }


    /**
     * Both overrides only pass through to Dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_ok:
                // The label of the adapter's selected entry is what gets saved and shown.
                String selectedRing = adapter.getSelected().getLabel();
                Settings2 settings = SettingsDao.findFirstSettings(mac);
                // When there is no settings row for this mac, nothing is saved, but the label
                // still updates.
                if(settings!=null) {
                    settings.alertSound = selectedRing;
                    SettingsDao.updateSettings(settings);
                }
                // selectedView must already have been set through setSelectedView.
                selectedView.setText(selectedRing);
                // Stops any sound SoundPlayer is still playing before the dialog closes.
                SoundPlayer.stop();
                dismiss();
                break;

            case R.id.rl_cancel:
                SoundPlayer.stop();
                dismiss();
                break;
        }
    }
}
