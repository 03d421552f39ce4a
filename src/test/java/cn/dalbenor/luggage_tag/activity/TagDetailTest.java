/*
 * Robolectric tests for the tag detail screen, with a MainService registered as the BLE listener,
 * as in the running app. open() builds the screen for MAC from an intent. The helpers read texts,
 * image and background resources, the number of signal bars, and the texts queued to the fake BLE
 * layer. Tests drive the screen by adding or changing a fake device, calling onDataReceived
 * directly, clicking, and advancing the main looper's clock. The clock drives the battery polling,
 * the ring timeout and the power-off close. tearDown puts back the static MainService values so
 * that each test starts from the same state.
 */
package cn.dalbenor.luggage_tag.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalbenor.ble.*;
import cn.dalbenor.luggage_tag.AlertPlayer;
import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.model.*;
import cn.dalbenor.luggage_tag.storage.*;

import com.google.android.gms.maps.model.Marker;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TagDetailTest {
	static final String MAC = "D6:00:00:00:00:01";
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<Activity_tagDetail> controller;
	Activity_tagDetail a;

	@Before
	public void setUp() throws Exception {
		BleTestState.reset();
		BleTestState.passLicence(app);
		BleTestState.stopSync();
		// The service's AlertPlayer is started and then cancelled so that no alert thread keeps
		// running during the test.
		MainService service = Robolectric.setupService(MainService.class);
		service.alertPlayer = new AlertPlayer();
		service.alertPlayer.start(service);
		service.alertPlayer.cancel();
		BleService.registerListener(service, true);
		// Each test starts with the tag in range.
		TagRangeStatus.setOut(MAC, false);
	}

	@After
	public void tearDown() throws Exception {
		BleTestState.reset();
		// Puts back statics that the distance display depends on, since a test may change them. It
		// also clears MainService's private singleton by reflection so that the next setUp gets a
		// new one.
		MainService.rssiOneMeter = -60;
		MainService.decreaseFactor = -100;
		Field instance = MainService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Stores the tag with out-of-range alerts on and the given alert distance in metres.
	 */
	void store(String name, double metres) {
		Tag tag = new Tag();
		tag.mac = MAC;
		tag.name = name;
		TagDao.insertTag(tag);
		Settings2 s = new Settings2();
		s.mac = MAC;
		s.alarmOnOutOfRange = true;
		s.alertDistance = metres;
		SettingsDao.insertSettings(s);
	}

	/** Stores a tag, opens its detail screen as the tag list does and clicks the button: the intent it started. */
	public static Intent startFromDetail(String mac, String name, int button) {
		Tag tag = new Tag();
		tag.mac = mac;
		tag.name = name;
		TagDao.insertTag(tag);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_tagDetail.class)
				.putExtra(AppConstants.EXTRA_MAC, mac).putExtra(AppConstants.EXTRA_NAME, name)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Activity_tagDetail detail = Robolectric.buildActivity(Activity_tagDetail.class, intent).setup().get();
		detail.findViewById(button).performClick();
		return shadowOf(detail).getNextStartedActivity();
	}

	void open(String name) {
		Intent intent = new Intent(app, Activity_tagDetail.class)
				.putExtra(AppConstants.EXTRA_MAC, MAC).putExtra(AppConstants.EXTRA_NAME, name);
		controller = Robolectric.buildActivity(Activity_tagDetail.class, intent).setup();
		a = controller.get();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	int image(int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	int background(int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Counts how many of the five signal images show the filled drawable.
	 */
	int bars() {
		int n = 0;
		for (int id : new int[]{R.id.iv_xinghao01, R.id.iv_xinghao_02, R.id.iv_xinghao_03, R.id.iv_xinghao_04, R.id.iv_xinghao_05}) {
			n += image(id) == R.drawable.wuxianlianjie_dingzhi_02 ? 1 : 0;
		}
		return n;
	}

	/**
	 * Returns the texts queued to the fake BLE layer that start with prefix, in queue order.
	 */
	List<String> queued(String prefix) {
		return BleTestState.queuedTexts().stream().filter(t -> t.startsWith(prefix)).collect(Collectors.toList());
	}

	void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	BleDevice connected() {
		// Connected at -80 dBm; idling delivers the connection to the listeners before the screen
		// opens.
		BleDevice device = BleTestState.addDevice(MAC, ConnectionState.Connected, -80);
		shadowOf(Looper.getMainLooper()).idle();
		return device;
	}

	@Test
	public void showsTagStateSignalRangeBatteryAndPhone() throws Exception {
		// The tag is stored under the reserved default name, which the screen shows as +Add Item
		// Name.
		store("Northwind", 10.0);
		BleDevice device = connected();
		// Connected 3720 s ago, which is 1 h 2 min, so the elapsed time must read 01:02:ss.
		device.stateChangedTime = System.currentTimeMillis() - 3720_000L;
		// The permission and a last known network fix let the screen place the phone marker at
		// 31.2, 121.5.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		open("Northwind");
		assertEquals("+Add Item Name", text(R.id.tv_tag_name));
		// 10 m × 3.28084 ≈ 32.8 ft, shown rounded as 33 ft, in range and green.
		assertEquals("33  ft", text(R.id.tv_devices_distance));
		assertEquals(R.drawable.distance_icon_green, image(R.id.iv_distance));
		assertEquals(3, bars());
		// The elapsed-time text may take a moment to leave 00:00:00, so the loop waits up to 250 ×
		// 20 ms of real time, idling the main looper each round.
		for (int i = 0; i < 250 && text(R.id.tv_time).equals("00:00:00"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(text(R.id.tv_time).startsWith("01:02:"));
		assertEquals("Connected", text(R.id.tv_devices_link_state));
		Marker phone = a.googleMap.getMarkers().get(0);
		assertEquals("Phone", phone.getTitle());
		assertEquals(app.getString(R.string.your_position), phone.getSnippet());
		assertEquals(31.2, phone.getPosition().latitude, 1e-9);

		((EditText) a.findViewById(R.id.ed_rssi_one_meter)).setText("-90");
		// With the one-metre RSSI entered as -90, a reading of -90 fills all five bars. A reading
		// of -100 empties them, marks the tag out of range and changes the distance to 33+ ft in
		// red.
		device.setRssi(-90);
		idle(0);
		assertEquals(5, bars());
		device.setRssi(-100);
		idle(0);
		assertEquals(0, bars());
		assertTrue(TagRangeStatus.isOut(MAC));
		assertEquals("33+  ft", text(R.id.tv_devices_distance));
		assertEquals(R.drawable.distance_icon_red, image(R.id.iv_distance));

		// Battery queries: one Bat? is sent by 2 s and three by 15 s.
		idle(2);
		assertEquals(1, queued("Bat?").size());
		idle(13);
		assertEquals(3, queued("Bat?").size());
		// The reply's single character is the level. 'H' is 72, in the 70–84 band, shown as 90%;
		// 29 is below 30 and gives 20% plus a low-battery toast.
		a.onDataReceived(MAC, null, "Bat=H");
		assertEquals("90%", text(R.id.tv_devices_battery));
		a.onDataReceived(MAC, null, "Bat=" + (char) 29);
		assertEquals("20% Low power!", text(R.id.tv_devices_battery));
		assertEquals("Battery LOW, renew it!", ShadowToast.getTextOfLatestToast());
		// another stored tag's range change and battery leave this screen as it was
		TagDao.insertTag(new Tag("D6:00:00:00:00:02", "Other"));
		a.onStateChanged("D6:00:00:00:00:02", true);
		a.onDataReceived("D6:00:00:00:00:02", null, "Bat=H");
		assertEquals("33+  ft 20% Low power!", text(R.id.tv_devices_distance) + " " + text(R.id.tv_devices_battery));

		// Once the tag is gone from storage, resuming finishes the screen, and destroying the
		// screen removes its location listener.
		TagDao.deleteTagsByMac(MAC);
		controller.pause().resume();
		assertTrue(a.isFinishing());
		controller.pause().stop().destroy();
		assertFalse(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().contains(a.locationListener));
	}

	@Test
	public void batteryBandsAtTheirEdges() {
		store("Case", 10.0);
		open("Case");
		// Pairs of raw level and shown percent at each band edge: 85 and up → 100, 70–84 → 90,
		// 60–69 → 80, 50–59 → 70, 40–49 → 60, 30–39 → 40, below 30 → 20.
		int[][] bands = {{85, 100}, {84, 90}, {70, 90}, {69, 80}, {60, 80}, {59, 70}, {50, 70}, {49, 60}, {40, 60}, {39, 40}, {30, 40}, {29, 20}};
		for (int[] band : bands) {
			a.onDataReceived(MAC, null, "Bat=" + (char) band[0]);
			assertTrue(band[0] + "", text(R.id.tv_devices_battery).startsWith(band[1] + "%"));
		}
	}

	@Test
	public void distanceRoundsToFeetWithFallbackAndNoPhoneToast() {
		// 10.3 m ≈ 33.8 ft, which rounds to 34, with + because the tag is out of range.
		store("Case", 10.3);
		TagRangeStatus.setOut(MAC, true);
		open("Case");
		// There is no location permission or fix, so there is no phone marker and a failure toast
		// is shown.
		assertTrue(a.googleMap.getMarkers().isEmpty());
		assertEquals(app.getString(R.string.failed_get_current_location), ShadowToast.getTextOfLatestToast());
		assertEquals("34+  ft", text(R.id.tv_devices_distance));
		assertEquals(R.drawable.distance_icon_red, image(R.id.iv_distance));
		// Without a settings row and back in range, the distance falls back to 30 ft.
		SettingsDao.deleteSettingsByMac(MAC);
		TagRangeStatus.setOut(MAC, false);
		controller.pause().resume();
		assertEquals("30  ft", text(R.id.tv_devices_distance));
	}

	@Test
	public void renameRefusesEmptyAndNorthwindThenStores() {
		store("Case", 10.0);
		open("Case");
		click(R.id.tv_tag_name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText input = dialog.findViewById(R.id.ed_file_name);
		assertEquals("Case", input.getText().toString());
		// An empty name and the reserved default name are each refused with a toast, and the
		// stored name stays Case.
		String[][] tries = {{"", "name can not be null"}, {"Northwind", "name can not be Northwind"}};
		for (String[] t : tries) {
			input.setText(t[0]);
			dialog.findViewById(R.id.btn_saveName).performClick();
			assertEquals(t[1], ShadowToast.getTextOfLatestToast());
			assertEquals("Case", TagDao.findFirstTag(MAC).name);
		}
		// A valid name is stored and shown, and the dialog closes.
		input.setText("Blue case");
		dialog.findViewById(R.id.btn_saveName).performClick();
		assertEquals("Blue case", TagDao.findFirstTag(MAC).name);
		assertEquals("Blue case", text(R.id.tv_tag_name));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void ringStopsAfter15sOrAtOnceAndPowerOffCloses() {
		store("Case", 10.0);
		BleDevice device = connected();
		open("Case");
		// Ringing sends Alert=True and turns the button red; 15 s later Alert=False is sent and
		// the button goes back to normal.
		click(R.id.btn_call_devices);
		assertEquals(List.of("Alert=True"), queued("Alert"));
		assertEquals(R.drawable.ring_tracker_red, background(R.id.btn_call_devices));
		idle(15);
		assertEquals(List.of("Alert=True", "Alert=False"), queued("Alert"));
		assertEquals(R.drawable.ring_tracker, background(R.id.btn_call_devices));
		// A second click stops the ringing at once with Alert=False and cancels the timed stop, so
		// idling 15 s adds nothing: there are four Alert texts in all.
		click(R.id.btn_call_devices);
		click(R.id.btn_call_devices);
		idle(15);
		assertEquals(4, queued("Alert").size());
		assertEquals("Alert=False", queued("Alert").get(3));

		// Ringing a disconnected tag only shows a toast.
		device.setState(ConnectionState.Disconnected);
		click(R.id.btn_call_devices);
		assertEquals("The tracker is disconnected!", ShadowToast.getTextOfLatestToast());
		device.setState(ConnectionState.Connected);
		click(R.id.btn_power_off);
		// Confirming power-off queues Sleep and leaves a dialog showing; the screen finishes
		// within 7 s.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_msgBtn_OK).performClick();
		assertEquals(List.of("Sleep"), queued("Sleep"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(7);
		assertTrue(a.isFinishing());
	}

	@Test
	public void opensSettingsHistoryAndDisconnectDialog() {
		store("Case", 10.0);
		open("Case");
		click(R.id.imgbtn_tagDetail_setting);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_settings.class.getName(), settings.getComponent().getClassName());
		// The settings intent carries the MAC under EXTRA_TAG_MAC, along with the tag name.
		assertEquals(MAC, settings.getStringExtra(AppConstants.EXTRA_TAG_MAC));
		assertEquals("Case", settings.getStringExtra(AppConstants.EXTRA_TAG_NAME));
		click(R.id.btn_history);
		assertEquals(Activity_googleMap.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The action-bar right area asks for confirmation first; only OK in that dialog closes the
		// screen.
		click(R.id.actionbar_right_layout);
		assertFalse(a.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_ok).performClick();
		assertTrue(a.isFinishing());
	}
}
