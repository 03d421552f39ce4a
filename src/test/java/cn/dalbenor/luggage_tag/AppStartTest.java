/*
 * Checks what the application does at start. initModules creates the tables, writes first-run
 * preferences, sets the BLE name and the default exception handler, and shows a toast; the
 * application's timer then starts MainService. The second test shows that Prefs.init leaves
 * existing values alone. The third runs checkTask by hand to show the service is not started when
 * it is already running or when the app is in the background.
 */
package cn.dalbenor.luggage_tag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import cn.dalbenor.ble.BleService;
import cn.dalbenor.ble.BleTestState;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.storage.DatabaseHelper;
import cn.dalbenor.luggage_tag.util.Prefs;
import cn.dalbenor.util.CrashHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final DalbenorAlarmApplication app = (DalbenorAlarmApplication) RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		BleTestState.reset();
	}

	private ShadowActivityManager activityManager() {
		return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
	}

	@Test
	public void startInitsModulesAndStartsServiceInFront() throws Exception {
		// Reset first, because initModules also sets up BleService.
		BleTestState.reset();
		app.initModules();

		Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
				.rawQuery("select name from sqlite_master where type='table' and name like 'dbt_%' order by name", null);
		StringBuilder tables = new StringBuilder();
		while (c.moveToNext()) tables.append(c.getString(0)).append(' ');
		c.close();
		// The three tables with the dbt_ prefix, in name order.
		assertEquals("dbt_losts dbt_sttings dbt_tags ", tables.toString());
		assertEquals(AppConstants.DEFAULT_STRING_FIRST, Prefs.getString(AppConstants.KEY_STRING_FIRST, null));
		assertEquals(600, Prefs.getInt(AppConstants.KEY_INT_SECOND, 0));
		assertEquals("BleLib expired!!!", ShadowToast.getTextOfLatestToast());
		assertEquals("Brookstone", BleService.getName());
		assertSame(CrashHandler.getInstance(app), Thread.getDefaultUncaughtExceptionHandler());

		Intent started = null;
		// The start comes from the application's timer rather than the test thread, so this polls
		// up to 100 times every 50 ms, about five seconds in all.
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(50);
			started = shadowOf(app).getNextStartedService();
		}
		assertEquals(new ComponentName(app, MainService.class), started.getComponent());
	}

	@Test
	public void defaultsOnlyOnFirstRun() {
		Prefs.putInt(AppConstants.KEY_INT_SECOND, 5);
		Prefs.init(app);
		assertEquals(5, Prefs.getInt(AppConstants.KEY_INT_SECOND, 0));
	}

	@Test
	public void serviceNotStartedWhenRunningOrInBackground() {
		// Cancelled so that only the explicit checkTask runs below can start the service.
		app.timer.cancel();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, MainService.class);
		activityManager().setServices(Collections.singletonList(running));
		// Cleared so that no earlier start is counted.
		shadowOf(app).clearStartedServices();
		app.checkTask.run();
		assertNull(shadowOf(app).getNextStartedService());

		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), 1, null);
		// The app's own process in the background, with no service running, still gets no start.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		activityManager().setProcesses(Collections.singletonList(process));
		activityManager().setServices(Collections.emptyList());
		app.checkTask.run();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
