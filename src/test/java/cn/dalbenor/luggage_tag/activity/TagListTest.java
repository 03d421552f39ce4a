/*
 * Robolectric tests for the tag list screen (Activity_tagList), run against the fake BLE state and
 * the DAOs. setUp clears and licenses the BLE test state, stops sync, creates MainService with a
 * started AlertPlayer, and stores tags A, B and C. Each test then calls start(), so the activity
 * reads those rows on creation. The helpers render adapter rows fresh, read label texts and
 * resolve which drawable resource a view shows. tearDown cancels the list's timer and the
 * service's alert player before resetting BLE state, so no callback from one test fires into the
 * next.
 */
package cn.dalbenor.luggage_tag.activity;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalbenor.ble.BleService;
import cn.dalbenor.ble.BleTestState;
import cn.dalbenor.ble.ConnectionState;
import cn.dalbenor.luggage_tag.AlertPlayer;
import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.LostRecord;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.model.Tag;
import cn.dalbenor.luggage_tag.storage.LostDao;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.storage.TagDao;
import cn.dalbenor.luggage_tag.widget.MessageBoxDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TagListTest {
	/**
	 * Rows follow insertion order: setUp stores A, B and C, and only the first test adds D, so row
	 * 0 is A ("Bag"), row 1 is B ("Case") and row 3 is D.
	 */
	private static final String A = "AA:00:00:00:00:01", B = "AA:00:00:00:00:02", C = "AA:00:00:00:00:03", D = "AA:00:00:00:00:04";
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity_tagList list;
	private org.robolectric.android.controller.ActivityController<Activity_tagList> controller;

	@Before
	public void setUp() throws Exception {
		BleTestState.reset();
		BleTestState.passLicence(app);
		BleTestState.stopSync();
		// The service exists before the activity because tearDown reaches its alert player through
		// MainService.getInstance(). The player is started here so that cancelling it there stops
		// a running player.
		MainService service = Robolectric.buildService(MainService.class).create().get();
		service.alertPlayer = new AlertPlayer();
		service.alertPlayer.start(service);
		for (String[] t : new String[][] {{A, "Bag"}, {B, "Case"}, {C, "Box"}}) {
			TagDao.insertTag(new Tag(t[0], t[1]));
		}
	}

	@After
	public void tearDown() throws Exception {
		// The timer is null when start() never ran, as in no test here, or when the activity made
		// none; cancelling it keeps its tasks from touching a torn-down environment.
		if (list != null && list.timer != null) list.timer.cancel();
		MainService.getInstance().alertPlayer.cancel();
		BleTestState.reset();
	}

	private void start() {
		// ActivityController.setup() drives the activity through create, start, resume and
		// visible, so the list and adapter are filled when this returns.
		controller = Robolectric.buildActivity(Activity_tagList.class).setup();
		list = controller.get();
	}

	private View row(int i) {
		// Passing null as convertView makes the adapter inflate a new row on every call, so each
		// row shows the adapter's data at that moment rather than a recycled view.
		return list.adapter.getView(i, null, list.listView);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int res(android.graphics.drawable.Drawable d) {
		// Robolectric remembers the resource id a drawable was loaded from, so tests compare icons
		// by id instead of by pixels.
		return shadowOf(d).getCreatedFromResId();
	}

	private void back() {
		// Calls onKeyDown directly with a BACK down event, so the activity's own back handling
		// runs: leaving edit mode, or the press-twice-to-exit check.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void listShowsTagsAndRowOpensDetail() {
		// B is reported connected at RSSI -85; the test expects its row to say "Connected" and its
		// third and fourth signal bars to use wuxianlianjie_06 and wuxianlianjie_07.
		BleTestState.addDevice(B, ConnectionState.Connected, -85);
		// D is stored under the name BleService.getName() returns. The screen must show and also
		// store "Luggage Tag 1" for it, and row 3 still renders after D's record is deleted, so
		// the adapter keeps the rows it loaded at start.
		TagDao.insertTag(new Tag(D, BleService.getName()));
		start();
		assertEquals(4, list.listView.getAdapter().getCount());
		assertEquals("Luggage Tag 1", text(row(3), R.id.tv_tag_name));
		assertEquals("Luggage Tag 1", TagDao.findFirstTag(D).name);
		TagDao.deleteTagsByMac(D);
		assertNotNull(row(3));
		View a = row(0), b = row(1);
		assertEquals("Bag", text(a, R.id.tv_tag_name));
		assertEquals(A, text(a, R.id.tv_tag_mac));
		assertEquals("Not connected", text(a, R.id.tv_tag_connection_state));
		assertEquals("Connected", text(b, R.id.tv_tag_connection_state));
		assertEquals(R.drawable.wuxianlianjie_06, res(((ImageView) b.findViewById(R.id.iv_signalNumber_03)).getDrawable()));
		assertEquals(R.drawable.wuxianlianjie_07, res(((ImageView) b.findViewById(R.id.iv_signalNumber_04)).getDrawable()));

		// A click on row 1 must start Activity_tagDetail with B's mac and stored name as extras.
		list.listView.performItemClick(b, 1, 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(Activity_tagDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(B, detail.getStringExtra(AppConstants.EXTRA_TAG_MAC));
		assertEquals("Case", detail.getStringExtra(AppConstants.EXTRA_TAG_NAME));
	}

	@Test
	public void editMarksAndDeletesMarkedTags() {
		// A has a lost record and A, B and C each have settings. After A and B are deleted, the
		// test expects the lost record and their settings gone and C's settings kept, so deletion
		// works per mac. A is also connected, so its BLE device must be dropped too.
		LostRecord lost = new LostRecord();
		lost.mac = A;
		LostDao.insertLostRecord(lost);
		for (String mac : new String[] {A, B, C}) {
			Settings2 s = new Settings2();
			s.mac = mac;
			SettingsDao.insertSettings(s);
		}
		BleTestState.addDevice(A, ConnectionState.Connected, -60);
		start();
		// In edit mode every row shows a delete sign. Clicking the row body or the sign flips
		// markedForDelete in TagDao, with the delete or delete_circle background showing the
		// state. Here A is marked, unmarked and marked again, and then B is marked, so the confirm
		// box names "Bag" and "Case".
		list.findViewById(R.id.imgbtn_edit).performClick();
		View a = row(0);
		View sign = a.findViewById(R.id.ib_delete_sign);
		assertEquals(View.VISIBLE, sign.getVisibility());
		a.findViewById(R.id.rl_tag_list_item).performClick();
		assertTrue(TagDao.findFirstTag(A).markedForDelete);
		assertEquals(R.drawable.delete, res(sign.getBackground()));
		sign.performClick();
		assertFalse(TagDao.findFirstTag(A).markedForDelete);
		assertEquals(R.drawable.delete_circle, res(sign.getBackground()));
		sign.performClick();
		row(1).findViewById(R.id.ib_delete_sign).performClick();

		// Done with marks opens a message box, and only its OK button deletes. Afterwards edit
		// mode is off and the done bar is hidden.
		list.findViewById(R.id.rl_right_done).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Delete", text(dialog.findViewById(android.R.id.content), R.id.tv_msgBox_mainMsg));
		assertEquals("Are you sure you want to delete \n\"Bag\"\n\"Case\"?",
				text(dialog.findViewById(android.R.id.content), R.id.tv_msgBox_detailedMsg));
		dialog.findViewById(R.id.btn_msgBtn_OK).performClick();

		assertNull(BleService.getDevice(A));
		assertEquals(1, TagDao.getAllTags().size());
		assertFalse(TagDao.findFirstTag(C).markedForDelete);
		assertTrue(LostDao.getAllLostRecords().isEmpty());
		assertFalse(SettingsDao.hasSettings(A) || SettingsDao.hasSettings(B));
		assertTrue(SettingsDao.hasSettings(C));
		assertFalse(list.adapter.editMode);
		assertEquals(View.INVISIBLE, list.doneLayout.getVisibility());
	}

	@Test
	public void doneWithoutMarksStaysCancelAndBackLeaveBackTwiceCloses() {
		start();
		list.findViewById(R.id.imgbtn_edit).performClick();
		list.findViewById(R.id.rl_right_done).performClick();
		assertFalse(ShadowDialog.getLatestDialog() instanceof MessageBoxDialog);
		assertTrue(list.adapter.editMode);

		row(0).findViewById(R.id.ib_delete_sign).performClick();
		list.findViewById(R.id.rl_left_cancel).performClick();
		assertFalse(list.adapter.editMode);
		assertFalse(TagDao.findFirstTag(A).markedForDelete);

		list.findViewById(R.id.imgbtn_edit).performClick();
		row(0).findViewById(R.id.ib_delete_sign).performClick();
		back();
		assertFalse(list.adapter.editMode);
		assertFalse(TagDao.findFirstTag(A).markedForDelete);
		assertEquals(View.VISIBLE, list.bottomLayout.getVisibility());
		list.findViewById(R.id.imgbtn_edit).performClick();
		// After pause and resume while editing, the bottom bar must be visible again, and the next
		// Back is treated as the first exit press rather than as leaving edit mode.
		controller.pause().resume();
		assertEquals(View.VISIBLE, list.bottomLayout.getVisibility());

		back();
		assertEquals("Press exit again", ShadowToast.getTextOfLatestToast());
		// Exit needs two Back presses; the first only shows the toast.
		assertFalse(list.isFinishing());
		back();
		assertTrue(list.isFinishing());
	}

	@Test
	public void startRequestsDeniedPermissionsAndRefusalShowsDialogs() {
		// Only coarse location is granted, so the request made at start must list just the missing
		// permissions (fine location, Bluetooth, Bluetooth admin) with code 16.
		shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
		start();
		PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
		assertEquals(16, request.requestCode);
		assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, BLUETOOTH, BLUETOOTH_ADMIN), Arrays.asList(request.requestedPermissions));

		String[] asked = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH};
		int[] refused = {PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED};
		// While the platform would still show a rationale for fine location, a refusal gives the
		// short "No location permission" box.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
		list.onRequestPermissionsResult(16, asked, refused);
		View box = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		assertEquals("No permissions", text(box, R.id.tv_msgBox_mainMsg));
		assertEquals("No location permission", text(box, R.id.tv_msgBox_detailedMsg));

		// With no rationale to show, the refusal box lists the missing permission groups, and OK
		// opens this package's application details settings page.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
		list.onRequestPermissionsResult(16, asked, refused);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("* Location permission\n* Bluetooth permission\n\n"
				+ "The device will not connect !\nWhether to go to the Settings page to set?",
				text(dialog.findViewById(android.R.id.content), R.id.tv_msgBox_detailedMsg));
		dialog.findViewById(R.id.btn_msgBtn_OK).performClick();
		Intent settings = shadowOf(list).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
	}
}
