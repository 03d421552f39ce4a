/*
 * Shows and edits the alarm settings of one luggage tag, chosen by the MAC and name passed in the
 * launching intent. onCreate reads those extras, initViews binds the widgets and listeners, and
 * refreshSettingsView copies the stored values into them. Per-tag values (notice switches, alert
 * distance, alert time, sound) live in a Settings2 row found through SettingsDao by tagMac, while
 * vibration, flash light, reconnect time and map type are kept in Prefs. The delete dialogs close
 * the BLE link for a tag and remove its stored rows, and onDataReceived reacts to the tag's
 * replies about saving parameters.
 */
package cn.dalbenor.luggage_tag.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.util.ByteUtil;
import cn.dalbenor.ble.BleService;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.model.Tag;
import cn.dalbenor.luggage_tag.storage.LostDao;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.storage.TagDao;
import cn.dalbenor.luggage_tag.util.Prefs;
import cn.dalbenor.luggage_tag.util.StatusBarUtil;
import cn.dalbenor.luggage_tag.util.UiUtils;
import cn.dalbenor.luggage_tag.widget.MessageDialog;
import cn.dalbenor.luggage_tag.widget.RingtoneDialog;

/**
 * One onClick handler serves most widgets, switching on the view id; a few rows get their own
 * anonymous listeners in initViews.
 */
public class Activity_settings extends BaseActivity implements View.OnClickListener {
	String                TAG                      = "Activity_settings";
	/**
	 * Stays an empty string when the intent carries no MAC extra, and every SettingsDao, TagDao
	 * and BleService call here is keyed by it.
	 */
	String                tagMac                   = "";
	String                tagName                  = "";
	TextView              ringingText;
	RelativeLayout        ringingContainer;
	RelativeLayout        locationLessLayout;
	RelativeLayout        locationHighLayout;
	ImageView             gaodeMapIcon, googleMapIcon;
	SeekBar               distanceSeekBar;
	/**
	 * Kept so that the plus and minus buttons can run the same save step as the end of a drag.
	 */
	SeekBar.OnSeekBarChangeListener distanceListener;
	Button                addButton;
	Button                decreaseButton;
	TextView              scopeLostText;
	/**
	 * Created lazily by getRingtoneDialog and set back to null after each show, so every tap on
	 * the ringing row builds a new dialog.
	 */
	RingtoneDialog        ringtoneDialog           = null;
	Button                linkNoticeButton;
	Button                disconnectNoticeButton;
	Button                vibrationButton;
	Button                flashLightButton;
	Button                alarmTenSecondsButton;
	Button                alarmThirtySecondsButton;
	Button                alarmOneMinuteButton;
	Button                alarmAlwaysButton;
	Button                reconnectNeverButton;
	Button                reconnectAlwaysButton;
	Button                reconnectTenMinutesButton;
	RelativeLayout        ringingLayout;

	/**
	 * The title is formatted with tagName. Only the OK button has a listener, which tears the tag
	 * down and closes this screen.
	 */
	void showDeleteTagDialog() {
		String                         title                 = String.format(getString(R.string.delete_this_tag_confirm_dialog_title), tagName);
		final MessageDialog messageDialog = new MessageDialog(context, title, 0);
		messageDialog.setOkText(getString(R.string.ok));
		messageDialog.setCancelText(getString(R.string.cancel));
		messageDialog.setCancelable(true);
		messageDialog.setSize(Activity_settings.this);

		messageDialog.setOkListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// The connected flag is cleared before the disconnect call, and then the tag, lost
				// and settings rows are removed, all keyed by tagMac.
				BleService.setConnected(tagMac, false);
				BleService.disconnect(tagMac);
				TagDao.deleteTagsByMac(tagMac);
				LostDao.deleteLostByMac(tagMac);
				SettingsDao.deleteSettingsByMac(tagMac);
				Activity_settings.this.finish();
				String s = String.format(getString(R.string.tag_is_deleted), tagName);
				Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
			}
		});
		messageDialog.show();
	}

	/**
	 * Resets all three buttons to the unselected look, then highlights the chosen one and stores
	 * its reconnect time in seconds: 0 for never, 600 for ten minutes, -1 for always. An id
	 * matching no case leaves all three unselected and stores nothing. refreshSettingsView also
	 * calls this, so each refresh writes the current value back unchanged.
	 */
	void updateReconnectionButtons(int buttonId) {
		reconnectAlwaysButton.setBackgroundResource(R.drawable.btn_bg_03);
		reconnectAlwaysButton.setTextColor(context.getResources().getColor(R.color.color_FF750E));
		reconnectTenMinutesButton.setBackgroundResource(R.drawable.btn_bg_02);
		reconnectTenMinutesButton.setTextColor(context.getResources().getColor(R.color.color_FF750E));
		reconnectNeverButton.setBackgroundResource(R.drawable.btn_bg_01);
		reconnectNeverButton.setTextColor(context.getResources().getColor(R.color.color_FF750E));

		switch (buttonId) {
			case R.id.btn_reconnection_never:
				reconnectNeverButton.setBackgroundResource(R.drawable.btn_bg_022);
				reconnectNeverButton.setTextColor(context.getResources().getColor(R.color.color_FFFFFF));
				Prefs.putInt(AppConstants.KEY_RECONNECT_TIME, 0);
				break;
			case R.id.btn_reconnection_ten_mintues:
				reconnectTenMinutesButton.setBackgroundResource(R.drawable.btn_bg_023);
				reconnectTenMinutesButton.setTextColor(context.getResources().getColor(R.color.color_FFFFFF));
				Prefs.putInt(AppConstants.KEY_RECONNECT_TIME, 600);
				break;
			case R.id.btn_reconnection_always:
				reconnectAlwaysButton.setBackgroundResource(R.drawable.btn_bg_024);
				reconnectAlwaysButton.setTextColor(context.getResources().getColor(R.color.color_FFFFFF));
				Prefs.putInt(AppConstants.KEY_RECONNECT_TIME, -1);
				break;
		}
	}

	/**
	 * Also attaches this activity as the click listener. The four switch buttons get their
	 * listeners only here, not in initViews. The two notice switches are set only when a settings
	 * row exists, so without one they do not respond to taps.
	 */
	void setSwitchButton(Button button, boolean value) {
		button.setOnClickListener(this);
		if (value) {
			button.setBackgroundResource(R.drawable.kaiguan_open);
		} else {
			button.setBackgroundResource(R.drawable.kaiguan_close);
		}
	}

	/**
	 * Replies are matched case-insensitively. On a successful save the tag is sent "Reboot" and
	 * the screen closes. A failure only shows a toast, and any other text is handled by super
	 * alone.
	 */
	@Override
	public void onDataReceived(String mac, byte[] data, String dataString) {
		super.onDataReceived(mac, data, dataString);
		if (dataString.equalsIgnoreCase("ParamSaveOK")) {
			UiUtils.showToast(this, "Parameters are saved in the tag.");
			BleService.sendText(tagMac, "Reboot");
			finish();
		} else if (dataString.equalsIgnoreCase("ParamSaveFailed")) {
			UiUtils.showToast(this, "Failed to save, please try again !");
		}
	}

	/**
	 * Same teardown as showDeleteTagDialog, but repeated for every tag TagDao returns. The toast
	 * is shown before the screen finishes.
	 */
	void showDeleteAllTagsDialog() {
		String                         title                 = context.getResources().getString(R.string.delete_all_tags_confirm_dialog_title);
		final MessageDialog messageDialog = new MessageDialog(context, title, 0);
		messageDialog.setOkText(context.getResources().getString(R.string.ok));
		messageDialog.setCancelText(context.getResources().getString(R.string.cancel));
		messageDialog.setCancelable(true);
		messageDialog.setSize(Activity_settings.this);

		messageDialog.setOkListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Every stored tag is disconnected and its rows, lost records and settings removed, one
				// MAC at a time.
				for (Tag tag : TagDao.getAllTags()) {
					BleService.setConnected(tag.mac, false);
					BleService.disconnect(tag.mac);
					TagDao.deleteTagsByMac(tag.mac);
					LostDao.deleteLostByMac(tag.mac);
					SettingsDao.deleteSettingsByMac(tag.mac);
				}
				String s = context.getString(R.string.all_tags_are_deleted);
				Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
				Activity_settings.this.finish();
			}
		});
		messageDialog.show();
	}

	/**
	 * The 30-second and one-minute buttons share the same drawables. Values saved are 10, 30, 60,
	 * or -1 for always. The id 0 from getAlarmTimeButtonId matches no case, so all four stay
	 * unselected and nothing is saved.
	 */
	void updateAlarmTimeButtons(int buttonId) {
		alarmTenSecondsButton.setBackgroundResource(R.drawable.btn_alert_time_10s_normal);
		alarmThirtySecondsButton.setBackgroundResource(R.drawable.btn_alert_time_20s_normal);
		alarmOneMinuteButton.setBackgroundResource(R.drawable.btn_alert_time_20s_normal);
		alarmAlwaysButton.setBackgroundResource(R.drawable.btn_alert_time_always_normal);

		switch (buttonId) {
			case R.id.btn_alarm_time_ten_seconds:
				alarmTenSecondsButton.setBackgroundResource(R.drawable.btn_alert_time_10s_selected);
				saveAlarmTime(10);
				break;
			case R.id.btn_alarm_time_30_seconds:
				alarmThirtySecondsButton.setBackgroundResource(R.drawable.btn_alert_time_20s_selected);
				saveAlarmTime(30);
				break;
			case R.id.btn_alarm_one_mintue:
				alarmOneMinuteButton.setBackgroundResource(R.drawable.btn_alert_time_20s_selected);
				saveAlarmTime(60);
				break;
			case R.id.btn_alarm_always:
				alarmAlwaysButton.setBackgroundResource(R.drawable.btn_alert_time_always_selected);
				saveAlarmTime(-1);
				break;
		}
	}

	/**
	 * The ringing row is looked up twice, as ringingContainer and ringingLayout; the SuppressLint
	 * covers that repeated lookup.
	 */
	@SuppressLint("CutPasteId") void initViews() {
		ringingText = findViewById(R.id.tv_ringing);
		ringingContainer = findViewById(R.id.rl_ringing);
		ringingContainer.setOnClickListener(this);
		locationLessLayout = findViewById(R.id.rl_location_less);
		locationLessLayout.setOnClickListener(this);
		locationHighLayout = findViewById(R.id.rl_location_hight);
		locationHighLayout.setOnClickListener(this);
		// The first map icon sits in the rl_location_hight row and the second in rl_location_less;
		// onClick and refreshSettingsView toggle them in pairs.
		gaodeMapIcon = findViewById(R.id.iv_location_hight);
		googleMapIcon = findViewById(R.id.iv_location_less);
		distanceSeekBar = findViewById(R.id.seekbar);
		distanceSeekBar.setOnSeekBarChangeListener(distanceListener = new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress p shows (p + 1) * 10 ft: progress 0 is 10 ft and progress 2 is 30 ft.
				// Dragging only updates the label.
				int feet = (seekBar.getProgress() + 1) * 10;
				scopeLostText.setText(feet + "ft");
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {}

			// Saves only when the drag ends. For example, progress 2 gives 30 ft, stored as 30 /
			// 3.28084, about 9.14 m. Without a settings row the label changes but nothing is
			// stored.
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
				int feet = (seekBar.getProgress() + 1) * 10;
				Settings2 settings2 = SettingsDao.findFirstSettings(tagMac);
				if (settings2 != null) {
					// feet to meters
					settings2.alertDistance = feet / 3.28084f;
					SettingsDao.updateSettings(settings2);
				}
			}
		});
		addButton = findViewById(R.id.btn_add);
		addButton.setOnClickListener(this);
		decreaseButton = findViewById(R.id.btn_decrease);
		decreaseButton.setOnClickListener(this);
		scopeLostText = findViewById(R.id.tv_scope_lost);
		linkNoticeButton = findViewById(R.id.btn_link_notice_iphone_voice);
		disconnectNoticeButton = findViewById(R.id.btn_disconnect_notice_iphone_voice);
		vibrationButton = findViewById(R.id.btn_vibration_switches);
		flashLightButton = findViewById(R.id.btn_flash_light_switches);
		alarmTenSecondsButton = findViewById(R.id.btn_alarm_time_ten_seconds);
		alarmTenSecondsButton.setOnClickListener(this);
		alarmThirtySecondsButton = findViewById(R.id.btn_alarm_time_30_seconds);
		alarmThirtySecondsButton.setOnClickListener(this);
		alarmAlwaysButton = findViewById(R.id.btn_alarm_always);
		alarmAlwaysButton.setOnClickListener(this);
		alarmOneMinuteButton = findViewById(R.id.btn_alarm_one_mintue);
		alarmOneMinuteButton.setOnClickListener(this);
		reconnectAlwaysButton = findViewById(R.id.btn_reconnection_always);
		reconnectAlwaysButton.setOnClickListener(this);
		reconnectNeverButton = findViewById(R.id.btn_reconnection_never);
		reconnectNeverButton.setOnClickListener(this);
		reconnectTenMinutesButton = findViewById(R.id.btn_reconnection_ten_mintues);
		reconnectTenMinutesButton.setOnClickListener(this);
		ringingLayout = findViewById(R.id.rl_ringing);

		// Restores the per-tag defaults: both notices on, a 10 s alert, 30 ft converted to meters,
		// and the default sound. It inserts a row if none exists. Vibration, flash, reconnect and
		// map prefs are left as they are.
		findViewById(R.id.rl_clear_settings).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Settings2 settings2 = SettingsDao.findFirstSettings(tagMac);
				if (settings2 != null) {
					settings2.alarmOnReturn = true;
					settings2.alarmOnOutOfRange = true;
					settings2.alertTime = 10;
					settings2.alertDistance = ByteUtil.feetToMeters(30);
					settings2.alertSound = AppConstants.DEFAULT_ALERT_SOUND;
					SettingsDao.updateSettings(settings2);
				} else {
					settings2 = new Settings2();
					settings2.mac = tagMac;
					settings2.alarmOnReturn = true;
					settings2.alarmOnOutOfRange = true;
					settings2.alertTime = 10;
					settings2.alertDistance = ByteUtil.feetToMeters(30);
					settings2.alertSound = AppConstants.DEFAULT_ALERT_SOUND;
					SettingsDao.insertSettings(settings2);
				}
				// Redrawing after a newly inserted row also attaches the notice switch listeners
				// that were skipped before.
				refreshSettingsView();
				UiUtils.showToast(Activity_settings.this, "Reset done!");
			}
		});

		findViewById(R.id.rl_left).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.rl_del_this_tag).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showDeleteTagDialog();
			}
		});
		findViewById(R.id.rl_del_all_tags).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showDeleteAllTagsDialog();
			}
		});
	}

	/**
	 * Does nothing when tagMac has no settings row. The button highlight is still updated by the
	 * caller.
	 */
	void saveAlarmTime(int alarmTime) {
		Settings2 settings2 = SettingsDao.findFirstSettings(tagMac);
		if (settings2 != null) {
			settings2.alertTime = alarmTime;
			SettingsDao.updateSettings(settings2);
		}
	}

	/**
	 * The per-tag widgets are filled only when a settings row exists. The Prefs-backed widgets and
	 * the alarm and reconnect buttons are always refreshed.
	 */
	void refreshSettingsView() {
		Settings2 settings2 = SettingsDao.findFirstSettings(tagMac);
		if (settings2 != null) {
			setSwitchButton(linkNoticeButton, settings2.alarmOnReturn);
			setSwitchButton(disconnectNoticeButton, settings2.alarmOnOutOfRange);
			// meters to feet, rounded
			int feet = (int) (settings2.alertDistance * 3.2808399 + 0.5);
			scopeLostText.setText(feet + "ft");
			distanceSeekBar.setProgress((feet / 10) - 1);
			ringingText.setText(settings2.alertSound);
		}
		// Both switches read as on when the preference has never been written.
		setSwitchButton(vibrationButton, Prefs.getBoolean(AppConstants.KEY_VIBRATION, true));
		setSwitchButton(flashLightButton, Prefs.getBoolean(AppConstants.KEY_FLASH_LIGHT, true));
		updateAlarmTimeButtons(getAlarmTimeButtonId());
		updateReconnectionButtons(getReconnectionButtonId());
		// An empty or unrecognised map type hides both icons. The two strings compared here are
		// the same ones onClick stores.
		String mapType = Prefs.getString(AppConstants.KEY_MAP_TYPE, "");
		if (mapType.equals("GaodeMap")) {
			gaodeMapIcon.setVisibility(View.VISIBLE);
			googleMapIcon.setVisibility(View.GONE);
		} else if (mapType.equals("GoogleMap")) {
			googleMapIcon.setVisibility(View.VISIBLE);
			gaodeMapIcon.setVisibility(View.GONE);
		} else {
			googleMapIcon.setVisibility(View.GONE);
			gaodeMapIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * With no stored value the default 600 selects ten minutes. Any value other than 0 or 600,
	 * including -1, selects always.
	 */
	int getReconnectionButtonId() {
		int reconnectTime = Prefs.getInt(AppConstants.KEY_RECONNECT_TIME, 600);
		return reconnectTime == 0 ? R.id.btn_reconnection_never : 600 == reconnectTime ? R.id.btn_reconnection_ten_mintues : R.id.btn_reconnection_always;
	}

	/**
	 * Only 10, 30 and 60 map to their own buttons. Any other stored alertTime, such as -1, selects
	 * always.
	 */
	int getAlarmTimeButtonId() {
		Settings2 settings2   = SettingsDao.findFirstSettings(tagMac);
		// Without a stored settings row for tagMac no button is selected.
		if (settings2 == null) return 0;
		int       alert_time  = settings2.alertTime;
		return 10 == alert_time ? R.id.btn_alarm_time_ten_seconds : (30 == alert_time ? R.id.btn_alarm_time_30_seconds : (60 == alert_time ? R.id.btn_alarm_one_mintue : R.id.btn_alarm_always));
	}

	/**
	 * On first use it builds the dialog for tagMac, passes it the ringing label, and sizes it
	 * against context cast to an Activity.
	 */
	RingtoneDialog getRingtoneDialog() {
		if (ringtoneDialog == null) {
			ringtoneDialog = new RingtoneDialog(context, R.style.public_dialog_style, tagMac);
			ringtoneDialog.setSelectedView(ringingText);
			ringtoneDialog.setSize((Activity) context);
		}
		return ringtoneDialog;
	}

	@Override public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_add:
			case R.id.btn_decrease:
				// One 10 ft step, shown and saved as the end of a drag saves it.
				distanceSeekBar.setProgress(distanceSeekBar.getProgress() + (view.getId() == R.id.btn_add ? 1 : -1));
				distanceListener.onStopTrackingTouch(distanceSeekBar);
				break;
			case R.id.rl_right:
				finish();
				break;
			case R.id.btn_alarm_time_ten_seconds:
				updateAlarmTimeButtons(R.id.btn_alarm_time_ten_seconds);
				break;
			case R.id.btn_alarm_time_30_seconds:
				updateAlarmTimeButtons(R.id.btn_alarm_time_30_seconds);
				break;
			case R.id.btn_alarm_one_mintue:
				updateAlarmTimeButtons(R.id.btn_alarm_one_mintue);
				break;
			case R.id.btn_alarm_always:
				updateAlarmTimeButtons(R.id.btn_alarm_always);
				break;
			case R.id.btn_reconnection_never:
				updateReconnectionButtons(R.id.btn_reconnection_never);
				break;
			case R.id.btn_reconnection_ten_mintues:
				updateReconnectionButtons(R.id.btn_reconnection_ten_mintues);
				break;
			case R.id.btn_reconnection_always:
				updateReconnectionButtons(R.id.btn_reconnection_always);
				break;
			// The field is cleared after show, so the next tap gets a fresh dialog from
			// getRingtoneDialog rather than reusing this one.
			case R.id.rl_ringing:
				if (ringtoneDialog == null) {
					ringtoneDialog = getRingtoneDialog();
				}
				ringtoneDialog.show();
				ringtoneDialog = null;
				break;
			// Shows the icon of the chosen row, hides the other, saves the matching map type
			// string, then calls checkLocationService.
			case R.id.rl_location_hight:
				gaodeMapIcon.setVisibility(View.VISIBLE);
				googleMapIcon.setVisibility(View.GONE);
				Prefs.putString(AppConstants.KEY_MAP_TYPE, "GaodeMap");
				checkLocationService();
				break;
			case R.id.rl_location_less:
				googleMapIcon.setVisibility(View.VISIBLE);
				gaodeMapIcon.setVisibility(View.GONE);
				Prefs.putString(AppConstants.KEY_MAP_TYPE, "GoogleMap");
				checkLocationService();
				break;
			// Flips the flag in the stored row and redraws the switch from the saved value.
			// Without a row the tap changes nothing.
			case R.id.btn_link_notice_iphone_voice:
				Settings2 settings2 = SettingsDao.findFirstSettings(tagMac);
				if (settings2 != null) {
					settings2.alarmOnReturn = !settings2.alarmOnReturn;
					SettingsDao.updateSettings(settings2);
					linkNoticeButton.setBackgroundResource(settings2.alarmOnReturn ? R.drawable.kaiguan_open : R.drawable.kaiguan_close);
				}
				break;
			case R.id.btn_disconnect_notice_iphone_voice:
				settings2 = SettingsDao.findFirstSettings(tagMac);
				if (settings2 != null) {
					settings2.alarmOnOutOfRange = !settings2.alarmOnOutOfRange;
					SettingsDao.updateSettings(settings2);
					disconnectNoticeButton.setBackgroundResource(settings2.alarmOnOutOfRange ? R.drawable.kaiguan_open : R.drawable.kaiguan_close);
				}
				break;
			// Prefs defaults to true, so the first tap with nothing stored turns vibration off.
			// The same applies to the flash light below.
			case R.id.btn_vibration_switches:
				boolean vibrationOn = Prefs.getBoolean(AppConstants.KEY_VIBRATION, true);
				vibrationOn = !vibrationOn;
				Prefs.putBoolean(AppConstants.KEY_VIBRATION, vibrationOn);
				if (vibrationOn) {
					vibrationButton.setBackgroundResource(R.drawable.kaiguan_open);
				} else {
					vibrationButton.setBackgroundResource(R.drawable.kaiguan_close);
				}
				break;
			case R.id.btn_flash_light_switches:
				boolean flashLightOn = Prefs.getBoolean(AppConstants.KEY_FLASH_LIGHT, true);
				flashLightOn = !flashLightOn;
				Prefs.putBoolean(AppConstants.KEY_FLASH_LIGHT, flashLightOn);
				if (flashLightOn) {
					flashLightButton.setBackgroundResource(R.drawable.kaiguan_open);
				} else {
					flashLightButton.setBackgroundResource(R.drawable.kaiguan_close);
				}
				break;
		}
	}

	/**
	 * The status bar colour is set before super.onCreate. The extras are read before initViews and
	 * refreshSettingsView because both query by tagMac. The custom font is applied last, once the
	 * views exist.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		StatusBarUtil.setStatusBarColor(this, R.color.color_3d3d3d);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		tagMac = getIntent().hasExtra(AppConstants.EXTRA_TAG_MAC) ? getIntent().getStringExtra(AppConstants.EXTRA_TAG_MAC) : "";
		tagName = getIntent().hasExtra(AppConstants.EXTRA_TAG_NAME) ? getIntent().getStringExtra(AppConstants.EXTRA_TAG_NAME) : "";
		initViews();
		refreshSettingsView();
		UiUtils.applyCustomFont(this);
	}

	/**
	 * Adds nothing beyond the superclass teardown.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
	}
}
