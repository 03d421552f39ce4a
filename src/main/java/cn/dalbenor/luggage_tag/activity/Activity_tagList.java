/*
 * Shows the stored luggage tags in a list that a timer redraws every second, and lets the user
 * open a tag, add one, read help, or enter edit mode to delete tags. Entering edit mode stops the
 * timer. Done collects the tags whose markedForDelete flag is stored as set and passes them to
 * confirmDelete. Cancel, Back and a confirmed delete return to normal mode through cancelEditMode,
 * while each resume resets the buttons and installs a new adapter and timer. Deleting disconnects
 * the tag through BleService and removes its rows from TagDao, LostDao and SettingsDao. Location
 * permission is checked and requested on every start, and a denial reported for request code 16
 * leads to a warning or a settings dialog.
 */
package cn.dalbenor.luggage_tag.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.adapter.TagListAdapter;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.Tag;
import cn.dalbenor.luggage_tag.storage.LostDao;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.storage.TagDao;
import cn.dalbenor.luggage_tag.util.StatusBarUtil;
import cn.dalbenor.luggage_tag.util.UiUtils;
import cn.dalbenor.luggage_tag.widget.MessageBoxDialog;
import cn.dalbenor.ble.BleService;
import cn.dalbenor.permission.ActivityLifecycleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists stored tags and redraws the list once a second. In edit mode the tag's markedForDelete flag
 * holds the user's delete mark.
 */
public class Activity_tagList extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    ListView listView;
    TagListAdapter adapter = null;
    LinearLayout bottomLayout;
    RelativeLayout doneLayout;
    RelativeLayout cancelLayout;
    /**
     * Only one refresh timer may run. startRefreshTimer cancels any earlier one, while entering
     * edit mode and onPause cancel it and set it to null.
     */
    Timer timer;
    TextView noticeText;
    /**
     * Loaded once in onCreate. The edit-mode handlers reload tags from TagDao rather than reading
     * this list.
     */
    List<Tag> tags;

    /**
     * Time of the last Back press that showed the exit toast. Starting at 0 means the first press
     * always shows the toast, because the elapsed time is far above 2000 ms.
     */
    private long lastExitTime = 0;

    /**
     * Must run after setContentView, because it looks up views in activity_devices_list. onResume
     * later replaces the adapter installed here.
     */
    void initViews() {
        // Devices list
        listView = findViewById(R.id.lv_devices);
        findViewById(R.id.imgbtn_help).setOnClickListener(this);
        findViewById(R.id.imgbtn_AddDevice).setOnClickListener(this);
        findViewById(R.id.imgbtn_edit).setOnClickListener(this);
        bottomLayout = findViewById(R.id.ll_Bottom);
        doneLayout = findViewById(R.id.rl_right_done);
        cancelLayout = findViewById(R.id.rl_left_cancel);
        doneLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);

        adapter = new TagListAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        noticeText = findViewById(R.id.tv_notice_lack_location_permission);
    }

    /**
     * Asks for confirmation. On OK, each tag still markedForDelete is disconnected and
     * its stored tag and settings rows are removed. Edit mode is left whether or not anything was
     * deleted.
     */
    public void confirmDelete(final List<Tag> selectedTags) {
        // Puts each name on its own line in quotes, e.g. tags A and B give a newline, "A", a
        // newline, "B" inside the dialog message.
        String tagNames = "";
        for (Tag tag : selectedTags) {
            tagNames += "\n\"" + tag.name + "\"";
        }

        MessageBoxDialog dlg = new MessageBoxDialog(this, new MessageBoxDialog.Callback() {
            @Override
            public void onOk() {
                for (Tag tag : selectedTags) {
                    // Repeats the caller's filter, so only tags still marked are removed.
                    if (tag.markedForDelete) {
                        // The tag is first marked disconnected and its link closed, and then its
                        // stored rows are removed, all keyed by the same mac.
                        BleService.setConnected(tag.mac, false);
                        BleService.disconnect(tag.mac);

                        TagDao.deleteTagsByMac(tag.mac);
                        LostDao.deleteLostByMac(tag.mac);
                        SettingsDao.deleteSettingsByMac(tag.mac);
                    }
                }

                cancelEditMode();
            }

            @Override
            public void onCancel() {
            }
        }, R.style.my_dialog);
        dlg.setWidth(UiUtils.getDialogWidthNarrow(this));
        dlg.setMessage("Delete", "Are you sure you want to delete " + tagNames + "?");
        dlg.setIcon(R.mipmap.warning_icon);
        dlg.show();
    }

    /**
     * Replaces any running timer so only one ticks. The first tick runs at once and the rest
     * follow every 1000 ms.
     */
    void startRefreshTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the timer's own thread, so the adapter update is posted to
                // the main looper, where list views must be changed.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Refresh UI.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Clears markedForDelete on every stored tag and saves it, so no selection carries into the
     * next edit session. The list then gets a fresh adapter with editMode off, and the refresh
     * timer restarts.
     */
    void cancelEditMode() {
        // Restore all marked tags.
        List<Tag> tags = TagDao.getAllTags();
        for (Tag tag : tags) {
            tag.markedForDelete = false;
            TagDao.updateTag(tag);
        }

        adapter = new TagListAdapter(context);
        adapter.editMode = false;
        listView.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();
        doneLayout.setVisibility(View.INVISIBLE);
        cancelLayout.setVisibility(View.INVISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        startRefreshTimer();
    }

    @Override
    public void onClick(View v) {
        // One Intent serves whichever navigation case runs.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.imgbtn_help:
                intent.setClass(context, Activity_help.class);
                startActivity(intent);
                break;

            case R.id.imgbtn_AddDevice:
                intent.setClass(context, Activity_addTag.class);
                startActivity(intent);
                break;

            case R.id.imgbtn_edit:
                // Enter edit mode.
                adapter.editMode = true;
                adapter.notifyDataSetInvalidated();
                doneLayout.setVisibility(View.VISIBLE);
                cancelLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
                // Refreshing stops while the user marks tags. cancelEditMode or onResume restarts
                // it.
                timer.cancel();
                timer = null;
                break;

            case R.id.rl_left_cancel:
                cancelEditMode();
                break;

            case R.id.rl_right_done:
                adapter.notifyDataSetInvalidated();

                // Check marked tags.
                List<Tag> selectedTags = new ArrayList<Tag>();
                // Marks are read back from storage, not from the adapter, so only marks already
                // saved through TagDao count.
                List<Tag> tags = TagDao.getAllTags();
                for (Tag tag : tags) {
                    if (!tag.markedForDelete)
                        continue;

                    selectedTags.add(tag);
                }
                // With nothing marked, Done does nothing and edit mode stays on.
                if (selectedTags.size() == 0)
                    break;

                confirmDelete(selectedTags);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so BaseActivity has not yet set context or portrait
        // orientation at this point.
        StatusBarUtil.setColor(this, R.color.color_3d3d3d);

        super.onCreate(savedInstanceState);
        tags = TagDao.getAllTags();

        // Prepare user interface.
        setContentView(R.layout.activity_devices_list);
        initViews();

        // Applied after initViews, so the views it restyles already exist.
        UiUtils.applyCustomFont(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Takes the adapter from the parent, which is the one currently on the list even after
        // edit mode or onResume replaced the field's earlier instance.
        TagListAdapter adapter = (TagListAdapter) parent.getAdapter();
        Tag tag = (Tag) adapter.getItem(position);
        if (tag == null)
            return;

        Intent intent = new Intent(context, Activity_tagDetail.class);
        intent.putExtra(AppConstants.EXTRA_MAC, tag.mac);
        intent.putExtra(AppConstants.EXTRA_NAME, tag.name);
        // SINGLE_TOP reuses a detail screen already on top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Leave edit mode first.
            if (adapter.editMode) {
                cancelEditMode();
                return false;
            }

            // Check if interval is too short. Two tap to exit.
            if ((System.currentTimeMillis() - lastExitTime) > 2000) {
                UiUtils.showToast(this, "Press exit again");
                lastExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null check because entering edit mode may already have cancelled and cleared the timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 16:
                // Only the first permission and the first result are examined.
                // shouldShowRequestPermissionRationale is false once the user chose not to be
                // asked again, which routes the denial to the settings dialog instead of the plain
                // warning.
                boolean showRationale = permissions.length > 0
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                // An empty grantResults, as Android sends when the request was interrupted, shows
                // no dialog.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (showRationale) {
                        UiUtils.showMessageDialog(this, "No permissions", "No location permission", R.mipmap.warning_icon);
                    } else {
                        UiUtils.showPermissionDialog(context, permissions, "The device will not connect !\nWhether to go to the Settings page to set?");
                    }
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume starts with a new adapter and a new refresh timer, out of edit mode.
        doneLayout.setVisibility(View.INVISIBLE);
        cancelLayout.setVisibility(View.INVISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        adapter = new TagListAdapter(context);
        listView.setAdapter(adapter);
        startRefreshTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back from the system settings screen checks and requests
        // permissions again.
        ActivityLifecycleHelper.checkPermissions(this);
        ActivityLifecycleHelper.requestPermissions(this);
    }
}
