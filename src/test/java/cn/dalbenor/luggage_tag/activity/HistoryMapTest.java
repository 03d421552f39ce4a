/*
 * Robolectric test for the lost-history map screen. It stores two lost records and checks the list
 * rows, the mark beside the chosen row and the single map marker. It then checks that choosing
 * another row moves both, and that destroying the screen unregisters its broadcast receiver. The
 * helpers read list rows and the marker through the a and list fields that the test fills in.
 */
package cn.dalbenor.luggage_tag.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.model.LostRecord;
import cn.dalbenor.luggage_tag.storage.LostDao;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryMapTest {
	Activity_googleMap a;
	ListView list;

	/**
	 * Inserts a lost record whose longitude is always twice its latitude, so markerAt can check a
	 * marker from the latitude alone.
	 */
	static void record(String mac, long tick, double lat, String address) {
		LostRecord r = new LostRecord();
		r.mac = mac;
		r.timeTick = tick;
		r.lat = lat;
		r.lng = 2 * lat;
		r.address = address;
		LostDao.insertLostRecord(r);
	}

	String text(int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	boolean marked(int row) {
		return list.getChildAt(row).findViewById(R.id.iv_map_lost_list_tag).getVisibility() == View.VISIBLE;
	}

	/**
	 * Asserts that there is exactly one marker, at (lat, 2·lat); for example, 20 must give the
	 * text 20.0,40.0.
	 */
	void markerAt(double lat) {
		assertEquals(1, a.map.getMarkers().size());
		LatLng at = a.map.getMarkers().get(0).getPosition();
		assertEquals(lat + "," + 2 * lat, at.latitude + "," + at.longitude);
	}

	@Test
	public void listsRecordsAndShowsTheChosenOne() {
		long tick = 1_500_000_000_000L;
		record("D6:00:00:00:00:06", tick, 10, "Gate 4");
		record("D6:00:00:00:00:07", tick + 60_000, 20, "Belt 2");
		org.robolectric.android.controller.ActivityController<Activity_googleMap> controller = Robolectric.buildActivity(Activity_googleMap.class).setup();
		a = controller.get();
		list = a.findViewById(R.id.lv_lost_list_map_page);
		// Rows are newest first: the record made 60 s later is row 0, it starts out marked, and
		// its marker is on the map.
		assertEquals(2, list.getChildCount());
		assertEquals(new SimpleDateFormat("hh:mm aa").format(new Date(tick + 60_000)), text(0, R.id.tv_item_lost_list_time));
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date(tick + 60_000)), text(0, R.id.tv_item_lost_list_date));
		assertEquals("Belt 2", text(0, R.id.tv_item_lost_list_address));
		assertEquals("Gate 4", text(1, R.id.tv_item_lost_list_address));
		assertTrue(marked(0));
		assertFalse(marked(1));
		markerAt(20);

		// Choosing row 1 moves the single marker and the mark to that record; the click's work
		// runs on the main looper, hence the idle.
		list.getChildAt(1).findViewById(R.id.ll_lost_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		markerAt(10);
		assertFalse(marked(0));
		assertTrue(marked(1));

		a.findViewById(R.id.rl_backToTagList).performClick();
		assertTrue(a.isFinishing());
		// Destroying the screen must unregister its receiver for the RECIRE_LOCATION action.
		controller.destroy();
		assertTrue(shadowOf(a.getApplication()).getReceiversForIntent(new android.content.Intent("RECIRE_LOCATION")).isEmpty());
	}
}
