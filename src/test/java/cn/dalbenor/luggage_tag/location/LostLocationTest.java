/*
 * Checks how MainService turns location fixes into lost records. ShadowGeo replaces Geocoder so
 * each fix gets address lines built from its latitude. A created service with a LocationHelper
 * reads fixes from the shadow LocationManager and publishes them through MainService's static
 * latitude, longitude and address, and recordLocation then stores a LostRecord per MAC through
 * LostDao. The singleton, those fields and LocationHelper's manager are all static, so reset()
 * clears them before and after every test.
 */
package cn.dalbenor.luggage_tag.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.model.LostRecord;
import cn.dalbenor.luggage_tag.storage.LostDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LostLocationTest.ShadowGeo.class)
public class LostLocationTest {
	@Implements(Geocoder.class)
	public static class ShadowGeo {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "Street " + lat);
			a.setAddressLine(1, "Town " + lat);
			return List.of(a);
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built but not created, so its onCreate never runs; the first test creates a second service
	 * for that.
	 */
	MainService service = Robolectric.buildService(MainService.class).get();

	@Before
	@After
	public void reset() throws Exception {
		// The singleton is private and static, so reflection clears it.
		java.lang.reflect.Field instance = MainService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		LocationHelper.locationManager = null;
		MainService.latitude = MainService.longitude = 0;
		MainService.address = "";
	}

	static Location fix(double lat, double lng) {
		// The network provider, the one the first test enables.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static void awaitAddress(String address) throws InterruptedException {
		// Up to 500 rounds 10 ms apart, about 5 s; sleeping then idling each round lets work on
		// another thread finish and anything it posted to the main looper run.
		for (int i = 0; i < 500 && !address.equals(MainService.address); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(address, MainService.address);
	}

	@Test
	public void fixIsGeocodedAndRecordedForTheTag() throws Exception {
		// Without the permission or any fix, nothing may be stored.
		service.recordLocation("T1");
		assertTrue(LostDao.getLostRecordsByMac("T1").isEmpty());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(1.5, 2.5));
		MainService created = Robolectric.buildService(MainService.class).create().get();
		// Given the last known fix of 1.5, 2.5, the shown address must become Town 1.5, the second
		// address line.
		created.locationHelper = new LocationHelper(app);
		awaitAddress("Town 1.5");
		assertEquals(2.5, MainService.longitude, 0);

		// simulateLocation hands the fix to the registered listeners.
		shadowOf(lm).simulateLocation(fix(3.5, 4.5));
		awaitAddress("Town 3.5");
		service.recordLocation("T1");
		List<LostRecord> records = LostDao.getLostRecordsByMac("T1");
		assertEquals(1, records.size());
		LostRecord r = records.get(0);
		// The record takes the latest fix and the first address line, Street 3.5, while
		// MainService.address showed the second.
		assertEquals(3.5, r.lat, 0);
		assertEquals(4.5, r.lng, 0);
		assertEquals("Street 3.5", r.address);
		created.onDestroy();
		// Destroying the service must unregister every location listener.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	static long[] ticks(String mac) {
		return LostDao.getLostRecordsByMac(mac).stream().mapToLong(r -> r.timeTick).toArray();
	}

	static void insert(String mac, long timeTick) {
		LostRecord r = new LostRecord();
		r.mac = mac;
		r.timeTick = timeTick;
		LostDao.insertLostRecord(r);
	}

	@Test
	public void newestWithinTenSecondsIsReplacedAndOldestGoPastTwenty() {
		// Any nonzero position; with the reset 0, 0 the first test's call stored nothing.
		MainService.latitude = MainService.longitude = 1;
		long now = System.currentTimeMillis();
		insert("T2", now - 60000);
		// 5 s old, within ten seconds, so recordLocation must replace it; the 60 s record stays.
		// Records come back newest first.
		insert("T2", now - 5000);
		service.recordLocation("T2");
		long[] t2 = ticks("T2");
		assertEquals(2, t2.length);
		assertTrue(t2[0] >= now);
		assertEquals(now - 60000, t2[1]);

		for (int i = 0; i < 20; i++) {
			// Twenty records from now-100000 down to now-119000; adding one makes 21, so the
			// oldest, now-119000, goes and now-118000 ends up last.
			insert("T3", now - 100000 - i * 1000);
		}
		service.recordLocation("T3");
		long[] t3 = ticks("T3");
		assertEquals(20, t3.length);
		assertEquals(now - 100000, t3[1]);
		assertEquals(now - 118000, t3[19]);
	}
}
