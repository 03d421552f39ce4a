/*
 * Covers Activity_addTag's search screen. Found and lost DeviceEvents go into scanResults, which
 * the activity drains on the main thread into trackers and its adapter. Adding a row stores the
 * tag, its default settings, and a device set to auto-connect. setUp needs a MainService with a
 * running AlertPlayer, and tearDown stops the search, the activity's timer and that player.
 * scanTime reads the sync task's scan countdown to show whether searching keeps the scan going.
 */
package cn.dalbenor.luggage_tag.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.dalbenor.ble.BleService;
import cn.dalbenor.ble.BleTestState;
import cn.dalbenor.ble.DeviceEvent;
import cn.dalbenor.luggage_tag.AlertPlayer;
import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.model.Tag;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.storage.TagDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AddTagTest {
	private static final String X = "BB:00:00:00:00:01", Y = "BB:00:00:00:00:02", S = "BB:00:00:00:00:03";
	private Activity_addTag add;

	@Before
	public void setUp() throws Exception {
		BleTestState.reset();
		BleTestState.passLicence(RuntimeEnvironment.getApplication());
		BleTestState.stopSync();
		MainService service = Robolectric.buildService(MainService.class).create().get();
		service.alertPlayer = new AlertPlayer();
		service.alertPlayer.start(service);
	}

	@After
	public void tearDown() throws Exception {
		// Only a test that opened the activity has a search and a timer to stop.
		if (add != null) {
			add.stopSearching();
			add.timer.cancel();
		}
		MainService.getInstance().alertPlayer.cancel();
		BleTestState.reset();
	}

	private void start() {
		add = Robolectric.buildActivity(Activity_addTag.class).setup().get();
	}

	/**
	 * Calls the activity's handler directly, so no scan is needed.
	 */
	private void event(String mac, boolean found) {
		DeviceEvent e = new DeviceEvent();
		e.address = mac;
		e.found = found;
		add.onDeviceEvent(e);
	}

	private void drain() throws InterruptedException {
		// scanResults is emptied after onDeviceEvent returns, not inside it, so this polls up to
		// 100 times every 50 ms, idling the looper each time, and fails if events remain.
		for (int i = 0; i < 100 && !add.scanResults.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(add.scanResults.isEmpty());
	}

	private String name(int row) {
		View v = add.adapter.getView(row, null, add.listView);
		return ((TextView) v.findViewById(R.id.tv_tag_name)).getText().toString();
	}

	private void assertCount(String count, String notice) {
		assertEquals(count, add.searchCountText.getText().toString());
		assertEquals(notice, add.noticeText.getText().toString());
	}

	private static long scanTime() throws Exception {
		// Reaches BleService's private controller, then its syncTask, then that task's
		// scanCountdown, all by reflection.
		Field f = BleService.class.getDeclaredField("controller");
		f.setAccessible(true);
		Object controller = f.get(null);
		f = controller.getClass().getDeclaredField("syncTask");
		f.setAccessible(true);
		Object task = f.get(controller);
		f = task.getClass().getDeclaredField("scanCountdown");
		f.setAccessible(true);
		return f.getLong(task);
	}

	@Test
	public void searchListsTrackerAndAddStoresIt() throws Exception {
		start();
		assertEquals("Stop", add.searchButton.getText().toString());
		assertEquals(View.VISIBLE, add.endNoticeLayout.getVisibility());
		// Opening the screen starts searching at once: the button offers Stop, and the scan
		// countdown is 3600000 ms, one hour.
		assertEquals(3600000L, scanTime());

		event(X, true);
		drain();
		assertCount("1", "tracker is");
		assertEquals("Luggage Tag 1", name(0));
		// Clicking the row's add area stores the tracker and removes it from the list.
		add.adapter.getView(0, null, add.listView).findViewById(R.id.rl_add).performClick();

		assertEquals("Luggage Tag 1", TagDao.findFirstTag(X).name);
		assertTrue(BleService.getDevice(X).autoConnect);
		Settings2 s = SettingsDao.findFirstSettings(X);
		assertTrue(s.alarmOnReturn && s.alarmOnOutOfRange);
		assertEquals(10, s.alertTime);
		// The distance is kept in meters and shown in feet; a rounded 30 means alertDistance lies
		// between 29.5 / 3.2808399 ≈ 8.99 and 30.5 / 3.2808399 ≈ 9.30.
		assertEquals(30, (int) (s.alertDistance * 3.2808399 + 0.5));
		assertEquals(AppConstants.DEFAULT_ALERT_SOUND, s.alertSound);
		assertEquals(0, add.adapter.getCount());
		assertEquals("Tag added", ShadowToast.getTextOfLatestToast());

		add.searchButton.performClick();
		assertEquals("Search", add.searchButton.getText().toString());
		assertEquals(View.VISIBLE, add.startNoticeLayout.getVisibility());
		// Stopping the search sets the countdown to 0.
		assertEquals(0L, scanTime());
	}

	@Test
	public void scanEventsListOnceSkipStoredRemoveLostAndStopWhenNotSearching() throws Exception {
		TagDao.insertTag(new Tag(S, "Mine"));
		start();
		event(X, true);
		// The duplicate X is listed once and the stored S not at all, which leaves X and Y for the
		// count of 2.
		event(X, true);
		event(S, true);
		event(Y, true);
		drain();
		assertCount("2", "trackers are");
		// A lost event removes X, leaving Y as the only row.
		event(X, false);
		drain();
		assertCount("1", "tracker is");
		assertEquals(Y, add.trackers.get(0).mac);

		add.searchButton.performClick();
		// After Stop, events are not queued at all.
		event(X, true);
		assertTrue(add.scanResults.isEmpty());
	}

	@Test
	public void defaultNamesSkipThoseInStoreAndList() throws Exception {
		TagDao.insertTag(new Tag(S, "Luggage Tag 1"));
		// Default names take the lowest number not used by a stored tag or a listed row: 1 is
		// stored, so X gets 2 and Y gets 3.
		start();
		event(X, true);
		event(Y, true);
		drain();
		assertEquals("Luggage Tag 2", name(0));
		assertEquals("Luggage Tag 3", name(1));
	}
}
