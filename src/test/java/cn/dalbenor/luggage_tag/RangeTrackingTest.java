/*
 * Drives MainService's range tracking through readings on a registered BleDevice. Each RSSI change
 * becomes a distance that is compared with the tag's alertDistance. A crossing flips
 * TagRangeStatus and calls the listener; leaving also adds a LostRecord and queues an alert, and
 * in the background a notification is posted. setUp wires by hand what the service start leaves
 * unset: an AlertPlayer with its timer stopped, the BLE listener, and a listener that logs into
 * told. Only a tag stored with settings reacts.
 */
package cn.dalbenor.luggage_tag;

import static cn.dalbenor.luggage_tag.AlertPlayerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import cn.dalbenor.ble.BleDevice;
import cn.dalbenor.ble.BleService;
import cn.dalbenor.ble.BleTestState;
import cn.dalbenor.ble.ConnectionState;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.LostRecord;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.model.Tag;
import cn.dalbenor.luggage_tag.model.TagRangeStatus;
import cn.dalbenor.luggage_tag.storage.LostDao;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.storage.TagDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RangeTrackingTest {
	static final String MAC = "RT:00:00:00:00:01";
	Application app = RuntimeEnvironment.getApplication();
	MainService service;
	/**
	 * Each crossing the service reports, as "mac out" or "mac in", in order.
	 */
	List<String> told = new ArrayList<>();
	BleDevice device;

	@Before
	public void setUp() throws Exception {
		BleTestState.reset();
		BleTestState.passLicence(app);
		BleTestState.stopSync();
		setUpAlerts();
		service = Robolectric.buildService(MainService.class).create().get();
		// What initService sets up behind its cutoff.
		service.alertPlayer = player(service);
		BleService.registerListener(service, true);
		service.setListener((tag, out) -> told.add(tag + (out ? " out" : " in")), true);
	}

	@After
	public void tearDown() throws Exception {
		tearDownAlerts();
		BleTestState.reset();
		MainService.instance = null;
		MainService.latitude = MainService.longitude = 0;
	}

	void storeTag(String mac, boolean withSettings) {
		TagDao.insertTag(new Tag(mac, "Bag"));
		if (withSettings) {
			Settings2 s = new Settings2();
			s.mac = mac;
			// Alarms in both directions; alertDistance 10 gives the thresholds traced in the
			// hysteresis test, and alertTime 1 gives the sound span checked in tagLeaving.
			s.alarmOnOutOfRange = s.alarmOnReturn = true;
			s.alertTime = 1;
			s.alertDistance = 10;
			s.alertSound = AppConstants.DEFAULT_ALERT_SOUND;
			SettingsDao.insertSettings(s);
		}
	}

	/** A reading of the tag's BLE device; distances at -60 - 32 log10(d). */
	void rssi(String mac, int rssi) {
		if (BleService.getDevice(mac) == null) {
			// The first reading registers the device as connected and later ones change its RSSI;
			// idling then delivers the change to the service.
			BleTestState.addDevice(mac, ConnectionState.Connected, rssi);
		} else {
			BleService.getDevice(mac).setRssi(rssi);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void tagLeavingAlertsRecordsAndTellsListeners() throws Exception {
		storeTag(MAC, true);
		TagRangeStatus.setOut(MAC, false);
		// The position is stored in the LostRecord when the tag leaves; lng 2 is checked below.
		MainService.latitude = 1;
		MainService.longitude = 2;
		// -60 is distance 1, in range. -100 gives 10^(40/32) ≈ 17.8, past 13.
		rssi(MAC, -60);
		rssi(MAC, -100);
		assertTrue(TagRangeStatus.isOut(MAC));
		assertEquals(Collections.singletonList(MAC + " out"), told);
		List<LostRecord> lost = LostDao.getLostRecordsByMac(MAC);
		assertEquals(1, lost.size());
		assertEquals(2, lost.get(0).lng, 0);
		tick(service.alertPlayer, 1);
		assertEquals("Bag exited preset distance.", shownTitle().trim());
		assertEquals("Click OK to Stop Alert.", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(sound().isLooping() && sound().isPlaying());
		assertTrue(vibrator().isVibrating());
		// No notification here, unlike returnInBackgroundPostsNotification, where the process is
		// made cached.
		assertTrue(notifications().isEmpty());
		// alertTime 1 gives the same span as enqueueAlert's 1000 in AlertPlayerTest: the sound
		// plays through eleven ticks and stops on the twelfth.
		tick(service.alertPlayer, 10);
		assertNotNull(sound());
		tick(service.alertPlayer, 1);
		assertNull(sound());
		assertTrue(vibrator().isCancelled());
	}

	@Test
	public void leavesAboveAndReturnsAtThresholdsWithHysteresis() {
		storeTag(MAC, true);
		TagRangeStatus.setOut(MAC, false);
		// Leaving needs a distance above 13 and returning one below 7. Each distance below is
		// 10^((-60 - rssi) / 32); for example, -96 gives 10^1.125 ≈ 13.3.
		rssi(MAC, -60);
		rssi(MAC, -95); // 12.4 of 10 ft: stays in below 13
		assertTrue(TagRangeStatus.isIn(MAC));
		rssi(MAC, -96); // 13.3
		assertTrue(TagRangeStatus.isOut(MAC));
		rssi(MAC, -88); // 7.5: stays out above 7
		assertTrue(TagRangeStatus.isOut(MAC));
		rssi(MAC, -87); // 6.98
		assertTrue(TagRangeStatus.isIn(MAC));
		assertEquals(List.of(MAC + " out", MAC + " in"), told);
	}

	@Test
	public void ignoresMissingReadingsUnknownTagsAndTagsWithoutSettings() {
		String noSettings = "RT:00:00:00:00:02", unknown = "RT:00:00:00:00:03";
		storeTag(MAC, true);
		storeTag(noSettings, false);
		for (String mac : List.of(MAC, noSettings, unknown)) {
			TagRangeStatus.setOut(mac, false);
			rssi(mac, -120); // the first reading comes after -255
		}
		// These second readings count, yet the tag without settings and the unknown tag still stay
		// in. MAC, with only its single reading at -120 (distance 75), also stays in.
		rssi(noSettings, -121);
		rssi(unknown, -121);
		assertTrue(TagRangeStatus.isIn(MAC) && TagRangeStatus.isIn(noSettings) && TagRangeStatus.isIn(unknown));
		assertTrue(told.isEmpty());
	}

	@Test
	public void returnInBackgroundPostsNotification() {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		// A cached process counts as background, so the return is posted as a notification.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		storeTag(MAC, true);
		TagRangeStatus.setOut(MAC, true);
		// -120 is the first reading after -255; -60, distance 1, is below 7 and brings the tag
		// back.
		rssi(MAC, -120);
		rssi(MAC, -60);
		Notification n = notifications().get(0);
		assertEquals("Bag re-entered preset distance.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
		assertEquals("cn.dalbenor.luggage_tag", n.getChannelId());
	}
}
