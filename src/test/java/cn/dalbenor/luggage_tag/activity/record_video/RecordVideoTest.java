/*
 * Drives the video recording screen under Robolectric. setUp registers two cameras and a created
 * MainService with a started alert player that listens for BLE events, and open() puts preview
 * sizes on camera 0, launches the screen from the tag detail page and makes its surface appear.
 * Each test then clicks buttons or feeds BLE alerts, and reads the outcome from the shadow
 * recorder, the cameras and the broadcasts sent. The recorder sits in a static field of the
 * activity and the service is a static singleton, so tearDown clears both, the FullDisk flag and
 * the timer to keep tests apart.
 */
package cn.dalbenor.luggage_tag.activity.record_video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import cn.dalbenor.ble.BleService;
import cn.dalbenor.ble.BleTestState;
import cn.dalbenor.luggage_tag.AlertPlayer;
import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.activity.TagDetailTest;
import cn.dalbenor.util.StorageUtil;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = RecordVideoTest.FullDisk.class)
public class RecordVideoTest {
	/** Robolectric's recorder, but prepare fails while the disk is full, as on a device. */
	@org.robolectric.annotation.Implements(android.media.MediaRecorder.class)
	public static class FullDisk extends ShadowMediaRecorder {
		/**
		 * Static because the test never holds the recorder instance the activity creates; tearDown
		 * sets it back to false so one test's full disk cannot reach the next.
		 */
		static boolean full;

		@org.robolectric.annotation.Implementation
		protected void prepare() {
			// Throwing before super.prepare means the shadow never reaches its prepared state.
			if (full) throw new IllegalStateException("No space left on device");
			super.prepare();
		}
	}

	static final String MAC = "AA:BB:CC:DD:EE:17";
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<Activity_recordVideo> ctl;
	Activity_recordVideo a;

	@Before
	public void setUp() throws Exception {
		BleTestState.reset();
		BleTestState.passLicence(app);
		// Camera ids 0 and 1 with facing equal to the id (0 is back, 1 is front in
		// Camera.CameraInfo), both at 90 degrees; the switch test expects camera 1 to be opened
		// next.
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(i, info);
		}
		// The service must exist before the screen opens, since alert() sends BLE events to it and
		// tearDown reaches its player through MainService.getInstance().
		MainService s = Robolectric.buildService(MainService.class).create().get();
		s.alertPlayer = new AlertPlayer();
		s.alertPlayer.start(s);
		BleService.registerListener(s, true);
	}

	@After
	public void tearDown() throws Exception {
		// Static, so without this the next test's recorder() would see this test's recorder.
		Activity_recordVideo.recorder = null;
		FullDisk.full = false;
		// a is null when a test failed before open() finished.
		if (a != null) a.stopTimer();
		MainService.getInstance().alertPlayer.cancel();
		// The singleton is a private static field, so it is cleared by reflection and the next
		// test's service becomes the instance.
		Field f = MainService.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		BleTestState.reset();
	}

	/** Opens the screen on a camera 0 with these preview sizes (w, h pairs), then the surface appears. */
	void open(int... sizes) {
		// initSupportedPreviewSizes starts a new list before the pairs go in, so only the given
		// sizes are offered; sizes is read in (width, height) pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		ShadowCamera.ShadowParameters p = Shadow.extract(Camera.open(0).getParameters());
		p.initSupportedPreviewSizes();
		for (int i = 0; i < sizes.length; i += 2) p.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		Intent intent = TagDetailTest.startFromDetail(MAC, "Bag", R.id.btn_record_video);
		ctl = Robolectric.buildActivity(Activity_recordVideo.class, intent).setup();
		a = ctl.get();
		// Checks that the extras built by TagDetailTest.startFromDetail reached the screen as its
		// MAC and name.
		assertEquals(MAC + " Bag", a.targetId + " " + a.deviceName);
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(a.surfaceView).getFakeSurfaceHolder();
		// The callback list is copied so a callback that adds or removes callbacks cannot break
		// the loop; surfaceCreated then surfaceChanged imitates the surface appearing.
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
		h.emitSurfaceChanged(1, a.surfaceView.getWidth(), a.surfaceView.getHeight());
	}

	ShadowMediaRecorder recorder() {
		// Null means the activity holds no recorder, which is how tests see that a stop or a
		// failed prepare let it go.
		return Activity_recordVideo.recorder == null ? null : shadowOf(Activity_recordVideo.recorder);
	}

	/** Alerts arriving together, handled in one pass of the main looper. */
	void alert(String... macs) {
		for (String mac : macs) BleTestState.receive(mac, "Alert=True");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The media scanner was told about the recorder's output file. */
	void assertAnnounced(String path) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast is checked, so the scan request must be the last thing sent.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(new File(path)), scan.getData());
	}

	@Test
	public void recordToggleWritesMp4AndCloses() {
		// The qualifiers give a 1080x1920 px screen (360x640 dp at xxhdpi, 3x), a 16:9 shape;
		// 1280x720 and 1920x1080 match it, and the test expects 1920x1080.
		open(640, 480, 1440, 1080, 1280, 720, 1920, 1080);
		Camera preview = a.camera;
		assertTrue(shadowOf(preview).isPreviewing());
		// Starting a recording must let the preview camera go; the recorder works on the camera
		// read just after the click.
		a.recordButton.performClick();
		assertTrue(shadowOf(preview).isReleased());
		ShadowMediaRecorder r = recorder();
		Camera c = a.camera;
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
		assertSame(c, r.getCamera());
		assertEquals("1920x1080", r.getVideoWidth() + "x" + r.getVideoHeight());
		String path = r.getOutputPath();
		assertTrue(path.matches(Pattern.quote(StorageUtil.getVideoDirPath()) + "/\\d+\\.mp4"));
		assertEquals(View.VISIBLE, a.timerView.getVisibility());
		a.recordButton.performClick();
		// The second click stops: recorder and camera released, the file announced, the screen
		// finishing.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, r.getState());
		assertNull(recorder());
		assertTrue(shadowOf(c).isReleased());
		assertAnnounced(path);
		assertTrue(a.isFinishing());
	}

	@Test
	public void switchWhileRecordingSavesAndSurfaceComesBack() {
		open(1280, 720);
		a.recordButton.performClick();
		ShadowMediaRecorder r = recorder();
		Camera c = a.camera;
		// Switching mid-recording must save the file as a stop would and open camera 1.
		a.switchCameraButton.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, r.getState());
		assertTrue(shadowOf(c).isReleased());
		assertAnnounced(r.getOutputPath());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(a.surfaceView).getFakeSurfaceHolder();
		// The surface is torn down and rebuilt, and the preview and a new recording must work on
		// the new camera; 100x100 is any size.
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceDestroyed(h);
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
		h.emitSurfaceChanged(1, 100, 100);
		assertTrue(shadowOf(a.camera).isPreviewing());
		a.recordButton.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
	}

	@Test
	public void failedPrepareLeavesNoRecorderAndFreesTheCamera() {
		open(1280, 720);
		// The next prepare fails: no recorder may be kept, the camera must be let go and the timer
		// stays hidden.
		FullDisk.full = true;
		a.recordButton.performClick();
		assertNull(recorder());
		assertNull(a.camera);
		assertEquals(View.INVISIBLE, a.timerView.getVisibility());
		// Space back: a second click must record, so the failure left nothing blocking it.
		FullDisk.full = false;
		a.recordButton.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
	}

	@Test
	public void videoSizeMatchesAspectElseNearestHeight() {
		// 1440x1080 is 4:3 and 1280x720 is 16:9; on this 16:9 screen the aspect match wins.
		open(1440, 1080, 1280, 720);
		a.recordButton.performClick();
		assertEquals("1280x720", recorder().getVideoWidth() + "x" + recorder().getVideoHeight());
		// Stopping finishes this screen, so open() builds a new one.
		a.recordButton.performClick();
		// Neither size is 16:9, so the nearest height decides and 1440x1080 is expected.
		open(640, 480, 1440, 1080);
		a.recordButton.performClick();
		assertEquals("1440x1080", recorder().getVideoWidth() + "x" + recorder().getVideoHeight());
	}

	@Test
	public void tagAlertStartsRecordingAndLeavingStopsIt() {
		open(1280, 720);
		// An alert from another tag must not start recording.
		alert("11:22:33:44:55:66");
		assertNull(recorder());
		// The screen's MAC in lower case and as given arrive in one pass; a recording must run
		// and, unlike a button stop, the screen stays open.
		alert(MAC.toLowerCase(), MAC);
		ShadowMediaRecorder r = recorder();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
		assertFalse(a.isFinishing());
		// Pausing the screen must stop and release the recorder and announce its file.
		ctl.pause();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, r.getState());
		assertNull(recorder());
		assertAnnounced(r.getOutputPath());
	}
}
