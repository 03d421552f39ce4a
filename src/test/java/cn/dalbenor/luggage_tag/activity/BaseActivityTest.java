/*
 * Robolectric tests for BaseActivity's shared behaviour, run through the Screen subclass, which
 * records the tag address of the last state change it was told about. setUp resets the fake BLE
 * state, passes the licence check, stops sync and builds a MainService with a started AlertPlayer,
 * because the screen works with that service. tearDown cancels the player and resets the BLE state
 * so that no device or alert thread carries into the next test. One test checks what resuming and
 * pausing do to alerts and callbacks; the other checks the location-services prompt.
 */
package cn.dalbenor.luggage_tag.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import cn.dalbenor.ble.BleDevice;
import cn.dalbenor.ble.BleTestState;
import cn.dalbenor.ble.ConnectionState;
import cn.dalbenor.luggage_tag.AlertPlayer;
import cn.dalbenor.luggage_tag.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MainService service;

	public static class Screen extends BaseActivity {
		/**
		 * Holds the last address passed to onStateChanged; tests set it to null to prove that no
		 * later callback arrives.
		 */
		String changed;

		@Override
		public void onStateChanged(String mac, ConnectionState oldState, ConnectionState newState) {
			changed = mac;
		}
	}

	@Before
	public void setUp() throws Exception {
		BleTestState.reset();
		BleTestState.passLicence(app);
		BleTestState.stopSync();
		service = Robolectric.buildService(MainService.class).create().get();
		service.alertPlayer = new AlertPlayer();
		service.alertPlayer.start(service);
	}

	@After
	public void tearDown() throws Exception {
		service.alertPlayer.cancel();
		BleTestState.reset();
	}

	/**
	 * Sets the shadow LocationManager's enabled flag, which decides whether the screen shows the
	 * location prompt.
	 */
	private void location(boolean on) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
	}

	@Test
	public void resumedScreenGetsCallbacksAndPlayerPausedScreenStopsAlerts() throws Exception {
		location(true);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification and a paused player are set up before the screen exists, so the
		// assertions below can show that resuming the screen clears the one and unpauses the
		// other.
		service.showNotification("Bag exited preset distance.");
		service.alertPlayer.pause();
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
		Screen screen = controller.get();
		// paused is private in AlertPlayer, so it is read by reflection.
		Field paused = AlertPlayer.class.getDeclaredField("paused");
		paused.setAccessible(true);
		assertFalse(paused.getBoolean(service.alertPlayer));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		BleDevice device = BleTestState.addDevice("CC:00:00:00:00:01", ConnectionState.Connected, -60);
		// The state change is posted to the main looper, so the callback only runs once the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CC:00:00:00:00:01", screen.changed);

		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Starts a vibration so that the pause below has something to cancel.
		vibrator.vibrate(1000);
		controller.pause();
		assertTrue(paused.getBoolean(service.alertPlayer));
		assertTrue(shadowOf(vibrator).isCancelled());
		screen.changed = null;
		// After pause the screen no longer gets callbacks, so this disconnect leaves changed null.
		device.setState(ConnectionState.Disconnected);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(screen.changed);
	}

	@Test
	public void locationOffAsksForSettingsAndFirstCheckGivesServiceItsHelper() {
		location(false);
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// Setting up the first screen is what gives the service its locationHelper.
		assertNotNull(service.locationHelper);
		assertFalse(screen.checkLocationService());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location services are needed", shadowOf(dialog).getTitle().toString());
		// The positive button opens the system location settings for a result with request code 1.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(1, settings.requestCode);
	}
}
