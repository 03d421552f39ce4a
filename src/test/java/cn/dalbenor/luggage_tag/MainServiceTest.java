/*
 * Checks MainService's life cycle against the BLE layer and the stored range status: start and
 * destroy, the click receiver, and the alert notification's content intent. setUp resets
 * BleService, passes its licence, stops its sync, and clears TagRangeStatus's remembered path so
 * each test uses its own storage. tearDown clears the static instance so the next test starts
 * without one. The alert test reuses AlertPlayerTest's static helpers.
 */
package cn.dalbenor.luggage_tag;

import static cn.dalbenor.luggage_tag.AlertPlayerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.dalbenor.ble.BleDevice;
import cn.dalbenor.ble.BleService;
import cn.dalbenor.ble.BleTestState;
import cn.dalbenor.ble.ConnectionState;
import cn.dalbenor.luggage_tag.activity.Activity_tagList;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.model.Tag;
import cn.dalbenor.luggage_tag.model.TagRangeStatus;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.storage.TagDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	static final String MAC = "MS:00:00:00:00:01";
	/**
	 * Action of the receiver that handles notification clicks; the number of receivers for it is
	 * checked below.
	 */
	static final String CLICKED = "cn.dalbenor.luggage_tag.ALERT_NOTIFICATION_IS_CLICKED";
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		BleTestState.reset();
		BleTestState.passLicence(app);
		BleTestState.stopSync();
		// The status file's path is kept from the first call in the JVM; start from this test's storage.
		Field path = TagRangeStatus.class.getDeclaredField("statusFilePath");
		path.setAccessible(true);
		path.set(null, null);
	}

	@After
	public void tearDown() throws Exception {
		BleTestState.reset();
		MainService.instance = null;
	}

	@Test
	public void startLoadsStatusAndDestroySavesItAndUnregisters() {
		TagDao.insertTag(new Tag(MAC, "Bag"));
		Settings2 s = new Settings2();
		s.mac = MAC;
		s.alertDistance = 10;
		SettingsDao.insertSettings(s);
		ServiceController<MainService> c = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		MainService service = c.get();
		// The 2020-01-01 cutoff: no alert player, no BLE listener, no tag asked to connect.
		assertNull(service.alertPlayer);
		assertNull(BleService.getDevice(MAC));
		// With the status in, readings of -60 and then -120 would send the tag out if a listener
		// reacted: -120 gives a distance of 10^(60/32) ≈ 75 against alertDistance 10. So the
		// status staying in shows that nothing is registered.
		TagRangeStatus.setOut(MAC, false);
		BleDevice device = BleTestState.addDevice(MAC, ConnectionState.Connected, -60);
		shadowOf(Looper.getMainLooper()).idle();
		device.setRssi(-120);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TagRangeStatus.isIn(MAC));

		// Registered by hand so that destroy has a listener to remove; the -121 reading after
		// destroy then leaves the status in.
		BleService.registerListener(service, true);
		c.destroy();
		device.setRssi(-121);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TagRangeStatus.isIn(MAC));

		// Set out in memory only; the fresh service loads the status file that destroy saved,
		// which brings back in.
		TagRangeStatus.setOut(MAC, true);
		Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		assertTrue(TagRangeStatus.isIn(MAC));
	}

	@Test
	public void clickReceiverIsRegisteredOnce() {
		// Two start commands still leave exactly one receiver for the click action.
		Robolectric.buildService(MainService.class).create().startCommand(0, 1).startCommand(0, 2);
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(CLICKED)).size());
	}

	@Test
	public void notificationClickStopsAlertsAndOpensTagList() throws Exception {
		setUpAlerts();
		try {
			MainService service = Robolectric.buildService(MainService.class).create().get();
			// As in RangeTrackingTest, the alert player is set by hand, with its timer stopped.
			service.alertPlayer = player(service);
			service.alertPlayer.enqueueAlert("A", "a", 5000);
			service.alertPlayer.enqueueAlert("B", "b", 5000);
			tick(service.alertPlayer, 1);
			assertEquals("a", shownTitle());

			// Posting the notification provides a content intent; sending it and draining the
			// looper runs the click handling.
			service.showNotification("Bag exited preset distance.");
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			// Two ticks let the player act on the click: no dialog for A or B remains, the sound
			// is gone and the vibration is cancelled.
			tick(service.alertPlayer, 2);
			assertNull(shownTitle());
			assertNull(sound());
			assertTrue(vibrator().isCancelled());
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(Activity_tagList.class.getName(), started.getComponent().getClassName());
			// The started Intent must resolve, which shows Activity_tagList is declared as an
			// activity.
			assertNotNull(app.getPackageManager().resolveActivity(started, 0));
		} finally {
			tearDownAlerts();
		}
	}
}
