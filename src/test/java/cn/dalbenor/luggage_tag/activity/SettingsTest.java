/*
 * Robolectric tests for the per-tag settings screen. setUp stores one tag with its settings and a
 * lost record, and open() starts the screen for it. Each test then clicks buttons or drags the
 * seek bar and reads the result back from SettingsDao, from Prefs or from the views' background
 * resources. The tests cover the distance mapping between seek bar, feet and metres, the
 * alert-time and reconnect choices, vibration, replies from the tag, and deleting one tag or all
 * tags. Each test resets the fake BLE state before and after, so that devices and queued texts do
 * not leak between tests.
 */
package cn.dalbenor.luggage_tag.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dalbenor.ble.*;
import cn.dalbenor.luggage_tag.AlertPlayer;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.model.*;
import cn.dalbenor.luggage_tag.storage.*;
import cn.dalbenor.luggage_tag.util.Prefs;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	static final String MAC = "D6:00:00:00:00:03", OTHER = "D6:00:00:00:00:04";
	Application app = RuntimeEnvironment.getApplication();
	Activity_settings a;

	@Before
	public void setUp() throws Exception {
		BleTestState.reset();
		BleTestState.passLicence(app);
		BleTestState.stopSync();
		// Stores 50 ft in metres (50 / 3.28084 ≈ 15.24); the screen shows this as 50ft at seek-bar
		// progress 4.
		store(MAC, "Case", 30, 50 / 3.28084f);
	}

	@After
	public void tearDown() throws Exception {
		BleTestState.reset();
	}

	/**
	 * Inserts a tag, its settings (alarm on return, the given alert time and distance, sound 3)
	 * and one lost record, so that the delete tests can tell whose records were removed.
	 */
	static void store(String mac, String name, int alertTime, double metres) {
		Tag tag = new Tag();
		tag.mac = mac;
		tag.name = name;
		TagDao.insertTag(tag);
		Settings2 s = new Settings2();
		s.mac = mac;
		s.alarmOnReturn = true;
		s.alertTime = alertTime;
		s.alertDistance = metres;
		s.alertSound = AppConstants.ALERT_SOUND_3;
		SettingsDao.insertSettings(s);
		LostRecord r = new LostRecord();
		r.mac = mac;
		r.timeTick = 1000;
		LostDao.insertLostRecord(r);
	}

	void open() {
		Intent intent = new Intent(app, Activity_settings.class)
				.putExtra(AppConstants.EXTRA_TAG_ID, MAC).putExtra(AppConstants.EXTRA_TAG_NAME, "Case");
		a = Robolectric.buildActivity(Activity_settings.class, intent).setup().get();
	}

	Settings2 saved() {
		return SettingsDao.findFirstSettings(MAC);
	}

	int progress() {
		return ((SeekBar) a.findViewById(R.id.seekbar)).getProgress();
	}

	/**
	 * Returns the resource id the view's background was inflated from, which tells selected
	 * buttons from unselected ones.
	 */
	int background(int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setProgress alone does not save; the screen saves in onStopTrackingTouch, so the test calls
	 * that listener by hand.
	 */
	void drag(int progress) {
		SeekBar bar = a.findViewById(R.id.seekbar);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void showsAndSavesEachSetting() {
		// Reconnect time 0 selects the never button; the map type and both switches are set so
		// that the starting state is known.
		Prefs.putInt(AppConstants.KEY_RECONNECT_TIME, 0);
		Prefs.putString(AppConstants.KEY_MAP_TYPE, "GoogleMap");
		Prefs.putBoolean(AppConstants.KEY_VIBRATION, false);
		Prefs.putBoolean(AppConstants.KEY_FLASH_LIGHT, false);
		open();
		assertEquals(R.drawable.kaiguan_close, background(R.id.btn_vibration_switches));
		assertEquals(R.drawable.kaiguan_close, background(R.id.btn_flash_light_switches));
		assertEquals(R.drawable.kaiguan_open, background(R.id.btn_link_notice_iphone_voice));
		assertEquals(R.drawable.kaiguan_close, background(R.id.btn_disconnect_notice_iphone_voice));
		assertEquals("50ft", text(R.id.tv_scope_lost));
		// The pairs asserted here and later, 0→10, 1→20, 4→50 and 19→200 ft, all fit feet = 10 ×
		// (progress + 1).
		assertEquals(4, progress());
		assertEquals(AppConstants.ALERT_SOUND_3, text(R.id.tv_ringing));
		assertEquals(R.drawable.btn_alert_time_20s_selected, background(R.id.btn_alarm_time_30_seconds));
		assertEquals(R.drawable.btn_bg_022, background(R.id.btn_reconnection_never));
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_location_less).getVisibility());

		click(R.id.btn_link_notice_iphone_voice);
		click(R.id.btn_disconnect_notice_iphone_voice);
		// Each switch click writes straight to the stored settings, turning alarm on return off
		// and alarm on out-of-range on.
		assertFalse(saved().alarmOnReturn);
		assertTrue(saved().alarmOnOutOfRange);
		drag(1);
		assertEquals("20ft", text(R.id.tv_scope_lost));
		assertEquals(20 / 3.28084, saved().alertDistance, 1e-4);
		// The plus and minus buttons move 10 ft each way from 20ft and save at once.
		click(R.id.btn_add);
		assertEquals("30ft", text(R.id.tv_scope_lost));
		assertEquals(30 / 3.28084, saved().alertDistance, 1e-4);
		click(R.id.btn_decrease);
		assertEquals(20 / 3.28084, saved().alertDistance, 1e-4);
		// Each alarm button stores its seconds, with -1 for always; 30 comes last, which restores
		// the value from setUp.
		int[][] alarms = {{R.id.btn_alarm_time_ten_seconds, 10}, {R.id.btn_alarm_one_mintue, 60}, {R.id.btn_alarm_always, -1}, {R.id.btn_alarm_time_30_seconds, 30}};
		for (int[] alarm : alarms) {
			click(alarm[0]);
			assertEquals(alarm[1], saved().alertTime);
		}
		int[][] reconnects = {{R.id.btn_reconnection_ten_mintues, 600}, {R.id.btn_reconnection_always, -1}, {R.id.btn_reconnection_never, 0}};
		for (int[] reconnect : reconnects) {
			click(reconnect[0]);
			// The default of 99 tells a missing key apart from the stored 0 that means never.
			assertEquals(reconnect[1], Prefs.getInt(AppConstants.KEY_RECONNECT_TIME, 99));
		}
		click(R.id.btn_flash_light_switches);
		assertTrue(Prefs.getBoolean(AppConstants.KEY_FLASH_LIGHT, false));
		// Switching to the other map type hides iv_location_less.
		click(R.id.rl_location_hight);
		assertEquals("GaodeMap", Prefs.getString(AppConstants.KEY_MAP_TYPE, ""));
		assertEquals(View.GONE, a.findViewById(R.id.iv_location_less).getVisibility());

		// Clear settings turns both alarms on and restores 10 s, 30 ft and the default sound, and
		// the label shows 30ft.
		click(R.id.rl_clear_settings);
		Settings2 reset = saved();
		assertTrue(reset.alarmOnReturn && reset.alarmOnOutOfRange);
		assertEquals(10, reset.alertTime);
		assertEquals(30 / 3.2808399, reset.alertDistance, 1e-4);
		assertEquals(AppConstants.DEFAULT_ALERT_SOUND, reset.alertSound);
		assertEquals("30ft", text(R.id.tv_scope_lost));
		// With no settings row at all, clearing still writes a new row with the defaults.
		SettingsDao.deleteSettingsByMac(MAC);
		open();
		click(R.id.rl_clear_settings);
		assertEquals(10, saved().alertTime);
	}

	@Test
	public void vibrationSwitchGovernsTheAlert() {
		// Gives every media source empty info so that the shadow MediaPlayer can prepare the alert
		// sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		AlertPlayer player = new AlertPlayer();
		// The player is started and then cancelled, so that run() below works on the test thread,
		// once for each queued alert.
		player.start(app);
		player.cancel();
		open();
		// The first click turns vibration off, so this alert plays without vibrating; the second
		// click turns it back on. reset() between runs clears the player for the next alert.
		click(R.id.btn_vibration_switches);
		player.enqueueAlert(MAC, "out", 10000);
		player.run();
		assertFalse(shadowOf(vibrator).isVibrating());
		player.reset();
		click(R.id.btn_vibration_switches);
		player.enqueueAlert(MAC, "back", 10000);
		player.run();
		assertTrue(shadowOf(vibrator).isVibrating());
		player.reset();
	}

	@Test
	public void tagRepliesToSavedParameters() {
		open();
		// A failed save keeps the screen open so the user can try again; ParamSaveOK queues Reboot
		// to the tag and closes the screen.
		a.onDataReceived(MAC, null, "ParamSaveFailed");
		assertEquals("Failed to save, please try again !", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onDataReceived(MAC, null, "ParamSaveOK");
		assertEquals("Parameters are saved in the tag.", ShadowToast.getTextOfLatestToast());
		assertEquals("Reboot", BleTestState.queuedTexts().get(0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void storedTimesPickTheirButtons() {
		// Each row is a stored value, a button and the expected drawable. A value with no button
		// of its own, such as 45 s here or a reconnect time of 7, selects the always button.
		int[][] alarms = {{10, R.id.btn_alarm_time_ten_seconds, R.drawable.btn_alert_time_10s_selected}, {60, R.id.btn_alarm_one_mintue, R.drawable.btn_alert_time_20s_selected},
				{-1, R.id.btn_alarm_always, R.drawable.btn_alert_time_always_selected}, {45, R.id.btn_alarm_always, R.drawable.btn_alert_time_always_selected}};
		for (int[] alarm : alarms) {
			Settings2 s = saved();
			s.alertTime = alarm[0];
			SettingsDao.updateSettings(s);
			open();
			assertEquals(alarm[2], background(alarm[1]));
		}
		int[][] reconnects = {{600, R.id.btn_reconnection_ten_mintues, R.drawable.btn_bg_023}, {-1, R.id.btn_reconnection_always, R.drawable.btn_bg_024}, {7, R.id.btn_reconnection_always, R.drawable.btn_bg_024}};
		for (int[] reconnect : reconnects) {
			// The reconnect time is kept in Prefs, not in the tag's settings row.
			Prefs.putInt(AppConstants.KEY_RECONNECT_TIME, reconnect[0]);
			open();
			assertEquals(reconnect[2], background(reconnect[1]));
		}
	}

	@Test
	public void seekBarMapsFeetAndMetresBothWays() {
		open();
		int[][] edges = {{0, 10}, {19, 200}};
		for (int[] edge : edges) {
			drag(edge[0]);
			// Each edge value is saved in metres, and reopening the screen gives back the same
			// label and progress.
			assertEquals(edge[1] / 3.28084, saved().alertDistance, 1e-4);
			open();
			assertEquals(edge[1] + "ft", text(R.id.tv_scope_lost));
			assertEquals(edge[0], progress());
		}
	}

	@Test
	public void deleteThisTagAsksThenRemovesItsData() {
		// A second tag with its own lost record, to show that only this tag's data is removed.
		store(OTHER, "Other", 10, 9.0);
		BleTestState.addDevice(MAC, ConnectionState.Connected, -60);
		open();
		click(R.id.rl_del_this_tag);
		assertEquals("Delete \"Case\"?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_messge)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_ok).performClick();
		// Confirming removes the device from BleService, then the tag, its settings and its lost
		// record. The other tag's single record is kept, a toast is shown and the screen finishes.
		assertNull(BleService.getDevice(MAC));
		assertNull(TagDao.findFirstTag(MAC));
		assertNull(saved());
		assertEquals(1, LostDao.getAllLostRecords().size());
		assertEquals("\"Case\" is deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void deleteAllTagsRemovesEveryTag() {
		store(OTHER, "Other", 10, 9.0);
		BleTestState.addDevice(OTHER, ConnectionState.Connected, -60);
		open();
		// Delete all removes every device, tag, settings row and lost record.
		click(R.id.rl_del_all_tags);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_ok).performClick();
		assertNull(BleService.getDevice(OTHER));
		assertTrue(TagDao.getAllTags().isEmpty());
		assertTrue(LostDao.getAllLostRecords().isEmpty());
		assertNull(saved());
		assertNull(SettingsDao.findFirstSettings(OTHER));
		assertEquals(app.getString(R.string.all_tags_are_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
